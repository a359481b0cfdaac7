/*
 * Routes each toolbar click to the activity's state helper by view id, passing the current folder
 * and whether it is null. The JUnit asserts throw if the helper is missing or the action is not
 * handled.
 */
package com.telteno.mobile.sync;

import android.view.View;

import junit.framework.Assert;

final class ToolbarClickListener implements View.OnClickListener {



	@Override
	public final void onClick(View view) {

		Assert.assertNotNull(this.activity.stateHelper);
		if(!this.activity.stateHelper.handleMenuAction(view.getId(), this.activity, this.activity.getCurrentFolder(), this.activity.getCurrentFolder() == null)) {
			Assert.fail();
		}
	}

	final MainActivity activity;

	ToolbarClickListener(final MainActivity activity) {
		this.activity = activity;
	}
}
