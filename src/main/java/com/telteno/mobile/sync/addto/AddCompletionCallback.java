/*
 * Callback invoked once an add-to flow has handed its items off.
 */
package com.telteno.mobile.sync.addto;

import android.support.v4.app.FragmentActivity;

public interface AddCompletionCallback {
	
	public void onItemsAdded(FragmentActivity activity);

}
