/*
 * Marks the own-device row as updating while contacts are being backed up. When a backup
 * completes, it restarts the device list download and redraws the list.
 */
package com.telteno.mobile.sync.contacts;

import com.telteno.mobile.sync.notification.ProgressListener;
import com.telteno.mobile.sync.notification.ProgressTracker;
import com.telteno.mobile.sync.notification.SyncState;

final class BackupStateListener implements ProgressListener {
	final ContactsFragment fragment;

	BackupStateListener(ContactsFragment contactsFragment) {
		this.fragment = contactsFragment;
	}
	@Override
	public final void onProgressChanged(ProgressTracker tracker) {
		SyncState state = tracker.getState();
		boolean backupInProgress = state.equals(SyncState.BACKING_UP_CONTACTS);
		// Dialogs opened for the own device are closed as soon as its backup starts, because
		// operations on it are refused during a backup.
		if (backupInProgress && fragment.isOwnDevice) {
			if (fragment.operationDialog != null) {
				fragment.operationDialog.dismiss();
				fragment.operationDialog = null;
			}
			if (fragment.confirmationDialog != null) {
				fragment.confirmationDialog.dismiss();
				fragment.confirmationDialog = null;
			}
		}
		fragment.ownDeviceStatus.setUpdating(backupInProgress);
		if (tracker.getState().equals(SyncState.COMPLETED)) {
			ContactsFragment.cancelDeviceListLoad();
			fragment.loadDeviceList();
			fragment.refresh(false, false);
		}
	}
}
