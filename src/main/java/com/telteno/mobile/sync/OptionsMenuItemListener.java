package com.telteno.mobile.sync;

import android.view.MenuItem;

final class OptionsMenuItemListener implements MenuItem.OnMenuItemClickListener {

	OptionsMenuItemListener(final MainActivity activity) {
		this.activity = activity;
	}

	final MainActivity activity;

	/**
	 * Any item closes the action menu, and the click is reported as handled.
	 */
	@Override
	public final boolean onMenuItemClick(final MenuItem item) {
		MainActivity.sendCloseActionMenu(this.activity);
		return true;
	}
}
