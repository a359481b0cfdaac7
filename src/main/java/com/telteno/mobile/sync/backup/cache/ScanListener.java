package com.telteno.mobile.sync.backup.cache;

/**
 * Told by BackupWriteTask once the files queued to it are written to the backup database.
 */
public interface ScanListener {
	public abstract void onWriteFinished();
}
