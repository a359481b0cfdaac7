package com.telteno.mobile.sync.backup.cache;

/**
 * Optional observer of a BackupFolderObserver's file events; none is attached at present.
 */
public interface ObserverCallback {
}
