/*
 * Runs the media backup scan for a BackupListener. start builds a scan configuration with fresh
 * stats and derives the scan roots from the backup-type setting. It then hands those roots to a
 * FileScanner, or asks the listener for the next scanner at once when the setting is empty. Scan
 * callbacks come back through the BackupView methods: a finished scan is reported to the listener,
 * ready counts move the listener on to the next scanner, and progress updates the shared scan
 * state.
 */
package com.telteno.mobile.sync.backup.cache;

import android.content.Context;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.backup.BackupLifecycle;
import com.telteno.mobile.sync.backup.BackupListener;
import com.telteno.mobile.sync.backup.BackupScannerService;
import com.telteno.mobile.sync.notification.SyncState;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.List;

/**
 * Class to control the image and video backup scan.
 * This can be used to start and stop the scan process,
 * whose progress is forwarded to the listener.
 * 
 * Internally this class is using FileScanner to scan the backup folders.
 * 
 *
 */

public final class MediaScanController implements BackupView, BackupLifecycle {

	private FileScanner scanner;
	private ScanConfig scanJob;
	private BackupListener listener;

	@Override
	public final boolean isRunning() {

		return SyncSettings.isBackupEnabled(ContentType.MEDIA_VIDEO) || SyncSettings.isBackupEnabled(ContentType.MEDIA_IMAGE);
	}

	@Override
	public final void start(Context context, BackupListener listener) {
		this.listener = listener;
		this.scanner = new FileScanner();
		
		scanJob = new ScanConfig(this);

		// Stats must be set here because startScan, unlike startScanAsync, does not create them.
		BackupStats stats = new BackupStats(scanJob);
		scanJob.setStats(stats);

		List roots = FileScanner.getScanRootsForSettings();
		String setting = SyncSettings.getBackupTypes();
		if (setting != null && setting.length() > 0) {

			BackupFolder[] rootsArr = new BackupFolder[roots.size()];
			roots.toArray(rootsArr);
			scanJob.setRoots(rootsArr);
			this.scanner.startScan(scanJob);
		} else {
			// Clearing the scanner turns a later stop into a no-op, since no scan was started.
			scanner = null;
			listener.onRequestNextScanner();
		}
	}

	@Override
	public final void stop() {
		if (scanner != null) {
			scanner.stopScan();
		} 
	}

	@Override
	public final void onScanDone() {
		this.listener.onScanFinished();
	}

	@Override
	public final void onScanStopped() {
		BackupListener listener = this.listener;
	}

	@Override
	public final void onCountsReady(BackupStats stats) {
		this.listener.onRequestNextScanner();
	}

	@Override
	public final void onProgress(int among) {
		BackupListener listener = this.listener;

		BackupScannerService.getScanState().setState(SyncState.SCANNING_FILES, among);
	}
}
