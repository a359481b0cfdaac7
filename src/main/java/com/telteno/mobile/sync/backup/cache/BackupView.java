package com.telteno.mobile.sync.backup.cache;

/**
 * Scan callbacks; MediaScanController forwards them to a BackupListener.
 */
public abstract interface BackupView {
	public abstract void onScanDone();

	public abstract void onScanStopped();

	public abstract void onCountsReady(BackupStats counts);

	public abstract void onProgress(int paramInt);
}
