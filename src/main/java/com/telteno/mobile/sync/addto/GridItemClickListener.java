/*
 * Turns a grid tap into a selection on the owning fragment, resolving the tapped position through
 * the fragment's current CacheWindow.
 */
package com.telteno.mobile.sync.addto;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

final class GridItemClickListener implements OnItemClickListener {
	
	final AddToFragment fragment;

	GridItemClickListener(AddToFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		fragment.selectItemAt(fragment.itemAdapter.getFileForPosition(position), position);
		// Redraws the cells so selection changes show.
		fragment.gridView.invalidateViews();
	}
	
}
