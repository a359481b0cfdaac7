package com.telteno.mobile.sync.backup.cache;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.backup.BackupFile;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;

/**
 * Scan task that creates backup entries for the found files and buffers them for the cache.
 */
final class FileScanTask extends BaseScanTask
{
	final FileScanner controller;

	private int scannedCount = 0;

	/**
	 * The char and short parameters are never read; both constructors end up in the private
	 * constructor below.
	 */
	FileScanTask(final FileScanner controller, final ScanConfig config, final char ambiguousDummy)
	{
		this(controller, config);
	}

	FileScanTask(final FileScanner controller, final ScanConfig config, final short ambiguousDummy2)
	{
		this(controller, config);
	}

	private FileScanTask(final FileScanner controller, final ScanConfig config)
	{
		super(controller, config);
		this.controller = controller;
	}

	@Override
	protected final void onFileFound(final File foundFile)
	{
		// create backup file for found file
		final String path = foundFile.getPath();
		final ContentType type = currentRequest.getCategory(foundFile);
		final String target = currentRequest.buildTargetPath(foundFile, type);
		final String lastModified = Long.toString(foundFile.lastModified());
		final BackupFile backpFile = new BackupFile(path, target, type, lastModified, foundFile.length());
		// Files that the cache already holds are skipped entirely: they are not buffered, not
		// counted in progress and not passed to the base class.
		final boolean alreadyBackedUp = BackupCacheManager.isAlreadyBackedUp(backpFile);

		// only files that are not backed up yet are handled
		if (!alreadyBackedUp)
		{
			if (currentRequest.isAppendExtMarker())
			{
				Logger.debug("FileScanner", "PATH: " + target);
			}

			// if cache-mode, store results to file-root
			if (config.isCacheEnabled())
			{
				// keep roots buffer limited, and store to DB
				controller.roots.add(backpFile);
				resultSink.recordFile(type, foundFile);

				// The buffer is written to the DB once it passes 500 entries, so it holds at most
				// 501. Whatever remains at the end of the scan is written in onPostExecute.
				if (controller.roots.size() > 500)
				{
					BackupCacheManager.addScannedFiles(controller.roots, false);
					controller.roots.clear();
				}
			}

			// update view
			final BackupView view = config.getView();
			// Counts only files that were not backed up yet, so the view shows new files rather
			// than all files visited.
			scannedCount += 1;
			if (view != null)
			{
				view.onProgress(scannedCount);
			}

			super.onFileFound(foundFile);
		}
	}

}
