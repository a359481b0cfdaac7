/*
 * Closes the license view by finishing its activity when the attached view is clicked.
 */
package com.telteno.mobile.sync;

import android.view.View;

final class LicenseCloseListener implements View.OnClickListener {
	final LicenseViewActivity activity;

	LicenseCloseListener(final LicenseViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		this.activity.finish();
	}
}
