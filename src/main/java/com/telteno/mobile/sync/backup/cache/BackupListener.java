package com.telteno.mobile.sync.backup.cache;

import java.util.HashMap;

/**
 * Receives the folder observers that BackupFolderObserverRegistrationTask has started.
 */
public interface BackupListener {
	/**
	 * @param folders the started BackupFolderObservers, keyed by their BackupFolder
	 */
	public abstract void setBackupFolderObservers(HashMap folders);
}
