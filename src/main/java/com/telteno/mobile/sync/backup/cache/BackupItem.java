package com.telteno.mobile.sync.backup.cache;

import com.telteno.mobile.sync.filetransfer.FileTransferTask;

/**
 * One entry of a backup round: BackupService uploads it through the task it gives.
 */
public interface BackupItem {
	public abstract FileTransferTask getTransferTask();
}
