/*
 * Forwards clicks on a page's add-items button to that page's onAddClicked, so each page subclass
 * decides what adding does.
 */
package com.telteno.mobile.sync.addto;

import android.view.View;
import android.view.View.OnClickListener;

final class AddItemsClickListener implements OnClickListener {
	
	final AddToFragment fragment;
	
	AddItemsClickListener(AddToFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(View v) {
		fragment.onAddClicked();		
	}
	
}
