/*
 * Moves the fragment to a folder chosen in its path bar by calling selectItem, which in the base
 * page reloads the grid for that folder.
 */
package com.telteno.mobile.sync.addto;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.PathItemListener;

final class PathSelectionListener implements PathItemListener {
	
	final AddToFragment fragment;
	
	PathSelectionListener(AddToFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onPathItemSelected(ContentMedia selected) {
		fragment.selectItem(selected);
	}
}
