/*
 * Dialog handler that wipes the local cache and then reloads the content store, whatever button
 * was pressed.
 */
package com.telteno.mobile.sync;

final class OutOfSyncResetListener extends SyncDialog.SyncDialogListener {
	@Override
	public final void onDialogResult(int which) {
		SyncApplication application = ((SyncApplication) SyncApplication.getAppContext());
		application.resetLocalCache();
		application.getContentStore().refresh();
	}
}
