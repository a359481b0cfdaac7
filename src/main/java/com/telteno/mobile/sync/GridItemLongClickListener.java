package com.telteno.mobile.sync;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

final class GridItemLongClickListener implements AdapterView.OnItemLongClickListener {
	final GridFragment fragment;
	final MainActivity activity;

	GridItemLongClickListener(final GridFragment fragment, final MainActivity activity) {
		this.fragment = fragment;
		this.activity = activity;
	}

	/** Callback when item in the GridView is clicked for a long time. Enters selection mode and selects the item if selection mode is not enabled. */
	@Override
	public final boolean onItemLongClick(final AdapterView parent, final View v, final int position, final long id) {
		// This only acts outside selection mode. It clears any old selection, enters selection
		// mode and selects the pressed item.
		if (!((MainActivity) this.fragment.getActivity()).getStateHelper().isActionsMenuShown()) {
			final ImageView checkbox = (ImageView) v.findViewById(R.id.gridColumnImageSelectedCheckbox);
			final ImageView overlay = (ImageView) v.findViewById(R.id.gridColumnImageSelectedOverlay);
			this.fragment.adapter.clearSelection();
			((MainActivity) this.fragment.getActivity()).getStateHelper().toggleActionsMenu();
			if (this.fragment.adapter.setItemSelected(Integer.valueOf(position), true)) {
				checkbox.setSelected(true);
				overlay.setVisibility(View.VISIBLE);
				this.activity.updateButtonStates();
			}
		}
		// The long press is always reported as consumed.
		return true;
	}
}
