/*
 * Closes the add screen from the up button without setting a result, unlike onItemsAdded, which
 * returns 3.
 */
package com.telteno.mobile.sync.addto;

import android.view.View;
import android.view.View.OnClickListener;

final class UpClickListener implements OnClickListener {

	final AddToActivity activity;
	
	UpClickListener(AddToActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		activity.finish();
	}

}
