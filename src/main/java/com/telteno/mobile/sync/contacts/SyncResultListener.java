package com.telteno.mobile.sync.contacts;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;

/**
 * SyncResultListener reloads the device list when a request succeeds,
 * otherwise refreshes the backup and restore timestamps.
 */
final class SyncResultListener implements RequestListener {
	
	final ContactsFragment fragment;
	
	SyncResultListener(ContactsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onRequestFinished(BackendRequest request) {
		if (request.isSuccessful()) {
			// Any pending device list load is cancelled before a new one starts. A failed request
			// keeps the list and only refreshes both timestamps.
			ContactsFragment.cancelDeviceListLoad();
			this.fragment.loadDeviceList();
		} else {
			this.fragment.updateBackupTimestamp();
			this.fragment.updateRestoreTimestamp();
		}
	}
}
