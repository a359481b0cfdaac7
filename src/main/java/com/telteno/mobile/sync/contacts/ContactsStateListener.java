package com.telteno.mobile.sync.contacts;

import com.telteno.mobile.sync.notification.ProgressListener;
import com.telteno.mobile.sync.notification.ProgressTracker;
import com.telteno.mobile.sync.notification.SyncState;

/**
 * ContactsStateListener closes the operation and confirmation dialogs of the own device while its
 * contacts are scanned and passes the scanning state to the own device's status view.
 */
final class ContactsStateListener implements ProgressListener {
	
	final ContactsFragment fragment;
	
	ContactsStateListener(ContactsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onProgressChanged(ProgressTracker tracker) {
		// Dialogs are closed only in the contacts scanning state. The status view is updated on
		// every state change, so it also turns off when scanning ends.
		boolean scanning = tracker.getState().equals(SyncState.SCANNING_CONTACTS);
		
		if (scanning) {
			// Nothing is closed unless the own device is selected. Either dialog may be null, so
			// each one is closed on its own.
			if (this.fragment.isOwnDevice) {
				if (this.fragment.operationDialog != null) {
					this.fragment.operationDialog.dismiss();
					this.fragment.operationDialog = null;
				}
				
				if (this.fragment.confirmationDialog != null) {
					this.fragment.confirmationDialog.dismiss();
					this.fragment.confirmationDialog = null;
				}	
			}
		}
		
		this.fragment.ownDeviceStatus.setUpdating(scanning);
	}
}
