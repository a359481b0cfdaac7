package com.telteno.mobile.sync.backup.cache;

import com.telteno.mobile.sync.util.AsyncTaskBase;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * AsyncTask that is used to write files to backup db.
 * The actual database manipulation is done by {@link BackupCacheManager}
 *
 */
class BackupWriteTask extends AsyncTaskBase {

	private final ScanListener callback;
	private final boolean skipBackedUp;
	/**
	 * Set to null once drained. After that, enqueue refuses files and the caller starts a new
	 * task.
	 */
	private Collection pendingFiles;

	public BackupWriteTask(ScanListener callback, boolean skipBackedUp) {
		this.pendingFiles = new ConcurrentLinkedQueue();
		this.callback = callback;
		this.skipBackedUp = skipBackedUp;
	}

	// add new file collection to be saved to backup db
	public final boolean enqueue(Collection fileCollection) {
		boolean ret = false;

		// The class lock is shared with the drain loop's empty check. This keeps files from being
		// added after the queue has been found empty and set to null.
		synchronized(BackupWriteTask.class) {

			if (pendingFiles != null) {
				pendingFiles.addAll(fileCollection);
				ret = true;
			}
		}
		return ret;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Methods calls the actual BackupCacheManager to write files to db.
		return drainPendingFiles();
	}

	@Override
	protected void onPostExecute(Object result) {
		// Runs only after every file queued before the final empty check has been written.
		callback.onWriteFinished();
		super.onPostExecute(result);
	}

	//write files to db
	private Void drainPendingFiles() {

		while (pendingFiles != null) {

			// The snapshot is copied and then removed, so files enqueued meanwhile wait for the
			// next round.
			Collection files = new ArrayList();
			files.addAll(pendingFiles);
			pendingFiles.removeAll(files);

			Logger.debug("BackupCacheManager", "Writing files to backup DB: " + files.size());

			BackupCacheManager.addScannedFiles(files, skipBackedUp);
			synchronized(BackupWriteTask.class) {

				if(pendingFiles.isEmpty()) {
					pendingFiles = null;
				}
			}
		}
		return null;
	}
}
