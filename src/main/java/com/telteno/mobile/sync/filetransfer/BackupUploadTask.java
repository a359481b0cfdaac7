/*
 * Uploads one file tracked by the backup cache and reports into the backup service's shared
 * progress tracker. forBackupFile builds a task from a cache entry and carries over its stored
 * upload id. startTransfer then does one of two things. For a missing or unreadable file it
 * deletes the cache row and moves the queue on. Otherwise it starts a FileUploader, whose
 * BackupUploadCallback handles the outcome and BackupProgressListener the progress. An IOException
 * while starting is reported as a failed item.
 */
package com.telteno.mobile.sync.filetransfer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.telteno.mobile.backend.media.FileUploader;
import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.backup.cache.BackupCacheManager;
import com.telteno.mobile.sync.backup.cache.PendingFile;
import com.telteno.mobile.sync.notification.ProgressTracker;
import com.telteno.mobile.sync.notification.SyncState;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Class for uploading backup files.
 */
public final class BackupUploadTask extends FileUploadTask {

	
	final PendingFile pendingFile;
	
	/**
	 * Number of retries already scheduled by BackupUploadCallback, which allows another retry only
	 * while this is below 2.
	 */
	int retryCount;
	
	
	/**
	 * Creates an upload task for a file that is under backup cache database management.
	 * @param pendingFile
	 * @return the upload task
	 */
	public static BackupUploadTask forBackupFile(PendingFile pendingFile) {
		File file = new File(pendingFile.getPath());
		BackupUploadTask result = new BackupUploadTask(
				file, pendingFile);
		// The cached id, possibly null, is passed on to FileUploader.start in startTransfer.
		result.uploadId = pendingFile.getUploadId();
		return result;
	}
	
	private BackupUploadTask(File file, PendingFile pendingFile) {
		
		// The file's parent directory serves as the task folder.
		super(Uri.fromFile(file), file.getParent());
		this.pendingFile = pendingFile;
		this.retryCount = 0;
	}

	@Override
	protected final ProgressTracker getStatusCallbacks() {
		return BackupService.getProgress();
	}

	@Override
	protected final SyncState getTransferType() {
		return SyncState.BACKING_UP_FILES;
	}
	
	public final PendingFile getBackupFile() {
		return pendingFile;
	}

	@Override
	public final void startTransfer(final FsioSessionWrapper client,
			final Context context) {
		BackupService.getProgress().setCurrentItem(SyncState.BACKING_UP_FILES, getName2(),
				0);
		try {
			String path = pendingFile.getPath();
			File file = new File(path);
			// A file that vanished or lost read permission is never uploaded: its row is deleted
			// from the backup table inside a transaction and the task goes to failTask without any
			// network call.
			if (!file.exists() || !file.canRead()) {
				// cancel if file is not present or accessible
				Logger.debug("BackupCacheManager", "removeWaitingFile: " + path);
				SQLiteDatabase db = BackupCacheManager.getDatabase();
				
				db.beginTransaction();
				try {
					db.delete("backup", "local_path = ? ",
							new String[] { path });
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				
				// A false result from failTask means nothing is left to run, so the final counts
				// go to the listener.
				boolean done = !notifier.failTask(this);
				if (done) {
					int success = BackupService.getProgress().getCount(SyncState.BACKING_UP_FILES);
					int failed = BackupService.getProgress().getFailedCount(SyncState.BACKING_UP_FILES);
					listener.onQueueFinished(this, success, failed);
				}
				return;
			}

			FileUploader uploadCmd = new FileUploader(client,
					new BackupUploadCallback(this));

			String targetPath = pendingFile.getBackupPath();
			Date lastModifiedDate = new Date(file.lastModified());

			uploadCmd.start(targetPath,
					Uri.fromFile(file), file.length(),
					uploadId, new BackupProgressListener(this, file, uploadCmd));

			// The uploader is kept on the task so BackupUploadCallback can read its upload id
			// after a failure.
			request = uploadCmd;
		} catch (IOException e1) {
			// An IOException while starting shows its message and counts one failed item before
			// the queue moves on.
			BackupService.getProgress().addItemName(SyncState.BACKING_UP_FILES, 
					ErrorMessages.getErrorMessage(listener.getContext(),
							e1));
			listener.onTransferFailed(this);
			BackupService.getProgress().addProgress(SyncState.BACKING_UP_FILES, 0, 1);

			boolean done = !notifier.finishTask(this);
			if (done) {
				int failed = BackupService.getProgress().getFailedCount(SyncState.BACKING_UP_FILES);
				int success = BackupService.getProgress().getCount(SyncState.BACKING_UP_FILES);
				listener.onQueueFinished(this, success, failed);
			}
		}
	}
}
