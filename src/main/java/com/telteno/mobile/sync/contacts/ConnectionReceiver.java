/*
 * Reads each broadcast intent as a SyncError, and only when its error class reports an established
 * connection does it reload the fragment's device list and hide the notification text.
 */
package com.telteno.mobile.sync.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.SyncError;

final class ConnectionReceiver extends BroadcastReceiver {
	
	final ContactsFragment fragment;
	
	ConnectionReceiver(ContactsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		SyncError error = new SyncError(intent);
		
		if (ErrorClass.ERROR_CLASS_CONNECTION_ESTABLISHED == error.getErrorClass()) {
			this.fragment.loadDeviceList();
			this.fragment.hideNotificationText();
		}
	}
}
