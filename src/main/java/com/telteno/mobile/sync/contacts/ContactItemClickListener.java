package com.telteno.mobile.sync.contacts;

import android.view.View;

import com.telteno.mobile.backend.devicefolder.DeviceFolder;

/**
 * ContactItemClickListener selects the given folder and shows its operations when clicked.
 */
final class ContactItemClickListener implements View.OnClickListener {
	
	final ContactsFragment fragment;
	final DeviceFolder contactItem;
	
	ContactItemClickListener(ContactsFragment fragment, DeviceFolder deviceFolder) {
		this.fragment = fragment;
		this.contactItem = deviceFolder;
	}
	
	@Override
	public final void onClick(View v) {
		// The selection is a static field shared by all fragment instances, so it must be set
		// before the operation dialog opens.
		ContactsFragment.selectedDevice = contactItem;
		fragment.showOperationSelectionDialog();
	}
}
