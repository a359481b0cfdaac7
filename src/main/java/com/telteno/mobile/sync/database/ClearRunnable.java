/*
 * Broadcasts the pending starred file IDs as changed, then empties that shared collection.
 */
package com.telteno.mobile.sync.database;

final class ClearRunnable implements Runnable {
	@Override
	public final void run() {
		SyncDatabase.broadcastFilesChanged(SyncDatabase.starredPendingIds);
		SyncDatabase.starredPendingIds.clear();
	}
}
