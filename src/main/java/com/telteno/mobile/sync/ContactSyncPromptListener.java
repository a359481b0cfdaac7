/*
 * Handles the answer to the prompt that contacts backup needs master sync: the positive button
 * turns on device-wide automatic sync, and any other button unchecks the wizard's contacts box.
 */
package com.telteno.mobile.sync;

import android.content.ContentResolver;
import android.content.DialogInterface;

class ContactSyncPromptListener extends SyncDialog.SyncDialogListener {

	final SyncToggleListener toggleListener;

	ContactSyncPromptListener(SyncToggleListener listener) {
		this.toggleListener = listener;
	}

	@Override
	protected final void onDialogResult(int item) {
		if (item == DialogInterface.BUTTON_POSITIVE) {
			// enable master sync
			ContentResolver.setMasterSyncAutomatically(true);
		} else {
			// uncheck contacts backup
			toggleListener.activity.contactsCheckBox
					.setChecked(false);
		}
	}
}
