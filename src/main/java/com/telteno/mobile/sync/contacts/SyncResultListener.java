package com.telteno.mobile.sync.contacts;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;

/**
 * SyncResultListener reloads the device list when a delete request succeeds,
 * otherwise shows the delete error and hides the progress bar.
 */
final class SyncResultListener implements RequestListener {
	
	final ContactsFragment fragment;
	
	SyncResultListener(ContactsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onRequestDone(BackendRequest request) {
		if (request.isSuccessful()) {
			// Any pending device list load is cancelled before a new one starts. A failed request
			// keeps the list.
			ContactsFragment.cancelDeviceListLoad();
			this.fragment.loadDeviceList();
		} else {
			this.fragment.showDeleteFailedError();
			this.fragment.hideProgressBar();
		}
	}
}
