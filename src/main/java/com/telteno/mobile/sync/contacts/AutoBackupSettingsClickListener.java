/*
 * Opens the auto-backup settings screen when a view is clicked. It builds the intent from the
 * wrapped fragment's current activity and starts it through that fragment.
 */
package com.telteno.mobile.sync.contacts;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.telteno.mobile.sync.AutoBackupSettingsActivity;

final class AutoBackupSettingsClickListener implements View.OnClickListener {
	final ContactsFragment fragment;

	AutoBackupSettingsClickListener(ContactsFragment toWrap) {
		this.fragment = toWrap;
	}
	@Override
	public final void onClick(View view) {
		FragmentActivity activity = fragment.getActivity();
		Intent autoBackupSettingsIntent = new Intent(activity, AutoBackupSettingsActivity.class);
		fragment.startActivity(autoBackupSettingsIntent);
	}
}
