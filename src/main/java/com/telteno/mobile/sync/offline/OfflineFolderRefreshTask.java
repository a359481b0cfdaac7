/*
 * Reconciles the offline folder with the sync database off the UI thread: each folder entry name
 * is looked up as an item id, entries without an item are deleted, and the rest get offline state
 * 1 or 2 from the version check. onPostExecute then notifies the refresher's listener on the UI
 * thread.
 */
package com.telteno.mobile.sync.offline;

import android.os.AsyncTask;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.database.SyncDatabase;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;

final class OfflineFolderRefreshTask extends AsyncTask<Void, Void, Void> {

	final OfflineFolderRefresher refresher;
	
	OfflineFolderRefreshTask(OfflineFolderRefresher pRefresher) {
		super();
		refresher = pRefresher;
	}

	@Override
	protected final Void doInBackground(final Void... pArgument) {
		int deletedCount = 0;
		File offlineFolder = new File(OfflineState.getFolder());
		// list() gives null if the folder is missing or unreadable; the loop is then skipped and
		// only the listener fires.
		String[] fileList = offlineFolder.list();
		if (fileList != null) {
			for (String s : fileList) {
				ContentMedia cloudItem = SyncDatabase.getFileById(s, refresher.database);
				if (cloudItem == null) {
					Logger.debug("OfflineFolderRefresher", "Offline file not found in cache. Remove folder");
					OfflineFolderRefresher.deleteFolder(new File(OfflineState.getFolder(), s));
					deletedCount++;
				} else {
					File versionFolder = new File(OfflineState.getItemPath(cloudItem));
				
					// A state is written only when displayMode differs from it, so items that are
					// already marked cause no database update.
					if (OfflineVersionChecker.isOutdated(versionFolder, cloudItem.versionId)) { 
						if (cloudItem.displayMode != 1) {
							SyncDatabase.setOfflineState(cloudItem.uniqueKey, 1, refresher.database);
						}
					} else if (cloudItem.displayMode != 2) {
						SyncDatabase.setOfflineState(cloudItem.uniqueKey, 2, refresher.database);
					}
				}
			}
			Logger.debug("OfflineFolderRefresher", "refreshOfflineFolder done. Folders deleted: " + deletedCount);
		}
		return null;
	}

	@Override
	protected final void onPostExecute(final Void pResult) {
		super.onPostExecute(pResult);
		refresher.refreshListener.onRefreshComplete();
	}
}
