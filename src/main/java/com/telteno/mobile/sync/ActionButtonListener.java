/*
 * Opens the main activity's navigation drawer on a click by handing the drawer list to the
 * activity's drawer layout.
 */
package com.telteno.mobile.sync;

import android.view.View;

final class ActionButtonListener implements View.OnClickListener {
	final MainActivity activity;

	ActionButtonListener(final MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View button) {
		this.activity.drawerLayout.openDrawer(this.activity.drawerList);
	}
}
