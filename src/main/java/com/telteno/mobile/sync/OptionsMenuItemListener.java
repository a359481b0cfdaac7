package com.telteno.mobile.sync;

import android.view.MenuItem;

final class OptionsMenuItemListener implements MenuItem.OnMenuItemClickListener {

	OptionsMenuItemListener(final MainActivity activity) {
		this.activity = activity;
	}

	final MainActivity activity;

	/**
	 * Toggles the hidden files, and the click is reported as handled.
	 */
	@Override
	public final boolean onMenuItemClick(final MenuItem item) {
		this.activity.toggleHiddenFiles();
		return true;
	}
}
