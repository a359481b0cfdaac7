package com.telteno.mobile.sync.contacts;

import android.view.View;

import com.telteno.mobile.backend.devicefolder.DeviceFolder;

/**
 * ContactTagClickListener shows the operations for the folder stored under the clicked view's tag.
 */
final class ContactTagClickListener implements View.OnClickListener {
	
	final ContactsFragment fragment;
	
	ContactTagClickListener(ContactsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(View v) {
		// The clicked view's tag is the key into deviceViews. The folder it maps to becomes the
		// shared selection read by the operation dialog.
		ContactsFragment.selectedDevice = (DeviceFolder) this.fragment.deviceViews.get(v.getTag());
		this.fragment.showOperationSelectionDialog();
	}
}
