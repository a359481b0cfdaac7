package com.telteno.mobile.sync.backup.cache;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.backup.BackupCancelledException;
import com.telteno.mobile.sync.backup.CancelableBackupTask;
import com.telteno.mobile.sync.notification.ProgressListener;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;

/**
 * Scans the requested folders in the background and collects the files that match them.
 */
abstract class BaseScanTask extends CancelableBackupTask
{
	protected final ScanConfig config;
	protected final BackupStats resultSink;
	protected ProgressListener progressListener;
	protected boolean cancelled;

	final FileScanner controller;

	protected BackupFolder currentRequest;

	protected BaseScanTask(final FileScanner controller, final ScanConfig config)
	{
		super();

		this.controller = controller;
		this.config = config;
		final BackupStats stats = config.getStats();
		// A BackupStats instance supplied by the config is shared and filled in place. Only when
		// the config has none does this task make its own.
		resultSink = stats == null ? new BackupStats(config) : stats;
		progressListener = null;
		cancelled = false;
	}

	@Override
	protected Object doInBackground(final Object[] params)
	{
		// The runtime type of params must be BackupFolder[]. A plain Object[] fails this cast with
		// a ClassCastException.
		return runScan((BackupFolder[]) params);
	}

	private Void runScan(final BackupFolder... folders)
	{
		final Thread currentThread = Thread.currentThread();
		Logger.verbose("FileScanner", "Start scan, thread id: " + currentThread.getId());

		// A cancellation raised while scanning one folder ends only that folder's scan, and the
		// loop moves on to the next folder.
		for (final BackupFolder root : folders)
		{
			currentRequest = root;

			final File file = new File(currentRequest.getPath());
			try
			{
				scanDirectory(file);
			}
			catch (final BackupCancelledException err)
			{
				Logger.verbose("FileScanner", "Scanning cancelled, thread id: " + currentThread.getId());
			}
		}

		// A cancelled scan leaves the session as it is, so its saved per-directory progress
		// remains available for a later resume.
		if (!cancelled && FileScanner.currentSession != null)
		{
			FileScanner.currentSession.finish();
			FileScanner.resetSession();
		}

		if (progressListener != null)
		{
			final ProgressListener listener = progressListener;
		}
		return null;
	}

	@Override
	protected void onPostExecute(final Object result)
	{
		// do not write results to cache or anywhere else if request was cancelled
		if (isCancelled() || cancelRequested)
		{
			Logger.warn("FileScanner", "onPostExecute called when request was cancelled");
			return;
		}

		// if cache-mode, start async task to write what scanned
		if (config.isCacheEnabled() && !controller.roots.isEmpty())
		{
			BackupCacheManager.startWriteTask(controller.roots, false, new ScanDoneCallback(this));
		}

		// update view
		else if (config.getView() != null)
		{
			config.getView().onCountsReady(resultSink);
		}
	}

	@Override
	protected void onCancelled()
	{
		// notify the scan view, if set
		if (config.getView() != null)
		{
			config.getView().onScanDone();
		}
	}

	@Override
	protected void onPreExecute()
	{
		if (config.getView() != null)
		{
			config.getView().onProgress(0);
		}
	}

	@Override
	protected void onProgressUpdate(final Object[] valueO)
	{
		final File[] file = (File[]) valueO;

		// do not present results if request was cancelled
		if (isCancelled() || cancelRequested)
		{
			Logger.debug("FileScanner", "onProgressUpdate when cancelled");
			return;
		}

		if (file[0] != null && progressListener != null)
		{
			final ProgressListener listener = progressListener;
		}
	}

	protected void onFileFound(final File foundFile)
	{
		if (progressListener != null)
		{
			final ProgressListener listener = progressListener;
		}
	}

	// scans through the directory and its sub-directories looking
	// for matches with selected folders.
	private void scanDirectory(final File directory) throws BackupCancelledException
	{
		// Directories that the session has already marked as scanned are skipped, together with
		// all their subdirectories.
		if (cancelled || (FileScanner.currentSession != null && FileScanner.currentSession.isScanned(directory)))
		{
			return;
		}

		// access directory's files, check nulls
		final File[] files;
		try
		{
			files = directory.listFiles();
			// listFiles returns null when the path is not a directory or cannot be read. That case
			// and a SecurityException are both treated as an empty directory.
			if (files == null)
			{
				return;
			}
		}
		catch (final SecurityException e)
		{
			return;
		}

		final int count = files.length;
		int resumeFrom = 0;
		if (FileScanner.currentSession != null)
		{
			// Continues at the index saved by saveProgress for this directory. Without a session
			// the scan starts at 0.
			resumeFrom = FileScanner.currentSession.getResumeIndex(directory);
		}

		for (int idx = resumeFrom; idx < count; ++idx)
		{
			final File file = files[idx];

			checkCancelled();
			if (cancelled)
			{
				return;
			}

			// Hidden entries are skipped, and for a hidden directory that includes everything
			// inside it.
			if (file.isHidden())
			{
				continue;
			}

			// Zero-length files are never recorded in either mode.
			if (file.isDirectory())
			{
				scanDirectory(file);
			}
			else if (file.length() > 0)
			{
				// if file is in selected folders, add to list
				// if not, continue and look subfolder
				if (currentRequest.matches(file))
				{
					final ContentType type = currentRequest.getCategory(file);

					// Only cache mode saves per-file progress. Without the cache, a match just
					// adds to the counts.
					if (config.isCacheEnabled())
					{
						onFileFound(file);
						if (FileScanner.currentSession != null)
						{
							FileScanner.currentSession.saveProgress(directory, idx);
						}
					}
					else
					{
						resultSink.recordFile(type, file);
					}
				}
			}
		}

		// mark directory scanned, even if it contained no files we need to save as scanned
		// so that we don't go over it again
		if (FileScanner.currentSession != null)
		{
			// With Integer.MAX_VALUE as the resume index, the file loop runs zero times if this
			// directory is resumed.
			FileScanner.currentSession.saveProgress(directory, Integer.MAX_VALUE);
		}
	}
}
