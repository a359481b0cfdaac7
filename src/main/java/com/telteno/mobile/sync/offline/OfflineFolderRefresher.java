package com.telteno.mobile.sync.offline;

import android.database.sqlite.SQLiteDatabase;

import com.telteno.mobile.sync.util.Logger;

import java.io.File;

import junit.framework.Assert;

/**
 * Handles updating contents of offline folder when the state or versions of items in downloads change. 
 * 
 * Two tasks:
 * 1. Updates downloaded state to outdated and vice-versa 
 * 2. Removes any folders which there are no item for in cloud
 *
 */
public final class OfflineFolderRefresher {
	
	RefreshListener refreshListener;
	SQLiteDatabase database;

	/**
	 * Listener and database are kept in fields because the background task reads them from this
	 * refresher; a second call replaces them for any task still running.
	 */
	public final void refresh(RefreshListener pListener, SQLiteDatabase pDb) {
		Logger.debug("OfflineFolderRefresher", "refreshOfflineFolder");
		refreshListener = pListener;
		database = pDb;
		
		OfflineFolderRefreshTask refreshTask = new OfflineFolderRefreshTask(this);
		refreshTask.execute();
	}
	
	/**
	 * Deletes only the direct children of the folder; the folder itself goes only if that leaves
	 * it empty, since File.delete does not remove a non-empty directory.
	 */
	static void deleteFolder(File pFolder) {
		if (pFolder.exists()) {
			// Offline item entry must be a folder
			Assert.assertTrue(pFolder.isDirectory() == true);
			
			String[] fileList = pFolder.list();
			// List all files in the folder and delete them
			for (String s : fileList) {
				File f = new File(pFolder, s);
				f.delete();
			}
			// Remove parent folder
			pFolder.delete();

			Logger.debug("OfflineFolderRefresher", "Offline folder pFolder " + pFolder + " no longer valid. Removed " + fileList.length + " files.");
		}
	}
	
	/**
	 * pItemId is the folder name under the offline base folder, the same key getItemPath appends.
	 */
	public static void removeOfflineFolder(String pItemId) {
		File offlineFolder = new File(OfflineState.getFolder(), pItemId);
		deleteFolder(offlineFolder);
	}
	
}
