package com.telteno.mobile.sync.contacts;

import com.telteno.mobile.sync.notification.ProgressListener;
import com.telteno.mobile.sync.notification.ProgressTracker;
import com.telteno.mobile.sync.notification.SyncState;

/**
 * ContactsStateListener resets the backup and restore options while contacts are scanned
 * and passes the scanning state to the scan indicator.
 */
final class ContactsStateListener implements ProgressListener {
	
	final ContactsFragment fragment;
	
	ContactsStateListener(ContactsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onProgressChanged(ProgressTracker tracker) {
		// Options are reset only in the contacts scanning state. The scan indicator is updated on
		// every state change, so it also turns off when scanning ends.
		boolean scanning = tracker.getState().equals(SyncState.SCANNING_CONTACTS);
		
		if (scanning) {
			// Nothing is reset while the fragment is inactive. Either option may be null, so each
			// one is reset on its own.
			if (this.fragment.active) {
				if (this.fragment.backupOption != null) {
					this.fragment.backupOption.reset();
					this.fragment.turnOffBackupCheckbox();
				}
				
				if (this.fragment.restoreOption != null) {
					this.fragment.restoreOption.reset();
					this.fragment.turnOffRestoreCheckbox();
				}	
			}
		}
		
		this.fragment.scanIndicator.setScanning(scanning);
	}
}
