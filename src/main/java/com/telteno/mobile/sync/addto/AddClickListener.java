/*
 * Opens the new-collection name dialog for the activity's selected item paths, passing the
 * activity as the completion callback.
 */
package com.telteno.mobile.sync.addto;

import android.view.View;
import android.view.View.OnClickListener;

final class AddClickListener implements OnClickListener {
	
	final AddToActivity activity;
	
	AddClickListener(AddToActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {		
		AddToManager.showNewCollectionDialog(activity, AddToActivity.collectItems(), activity);
	}
	
}
