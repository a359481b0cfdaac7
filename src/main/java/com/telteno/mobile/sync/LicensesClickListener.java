/*
 * Each click starts LicenseViewActivity with an explicit intent and no extras. The About screen
 * stays open beneath it.
 */
package com.telteno.mobile.sync;

import android.content.Intent;
import android.view.View;

/**
 * Opens the licenses screen from the About screen.
 */
final class LicensesClickListener implements View.OnClickListener {
	final AboutActivity activity;

	LicensesClickListener(final AboutActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		this.activity.startActivity(new Intent(this.activity, LicenseViewActivity.class));
	}
}
