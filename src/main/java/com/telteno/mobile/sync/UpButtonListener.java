package com.telteno.mobile.sync;

import android.view.View;

/**
 * Closes the About screen on any click.
 */
final class UpButtonListener implements View.OnClickListener {
	final AboutActivity activity;

	UpButtonListener(final AboutActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		this.activity.finish();
	}
}
