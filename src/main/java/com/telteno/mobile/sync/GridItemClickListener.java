/*
 * Handles taps on grid items in one of two modes. While the actions menu is shown, a tap toggles
 * the item's selection in the adapter and on its checkbox and overlay, then refreshes the
 * activity's buttons. Otherwise the tap records a selection on the activity and opens the item:
 * folders through openFolder, FSIO_LIST items through openItemDetail, and anything else full
 * screen.
 */
package com.telteno.mobile.sync;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.util.Logger;

final class GridItemClickListener implements AdapterView.OnItemClickListener {
	final GridFragment fragment;
	final MainActivity activity;

	GridItemClickListener(final GridFragment fragment, final MainActivity activity) {
		this.fragment = fragment;
		this.activity = activity;
	}

	/** Callback when item in the grid is clicked. In content selection mode the selection is modified accordingly; otherwise the folder, collection or file is opened. */
	@Override
	public final void onItemClick(final AdapterView parent, final View v, final int position, final long id) {
		MainActivity act = this.activity;

		if (act.getStateHelper().isActionsMenuShown()) {
			final Integer selectedIndex = Integer.valueOf(position);
			final ImageView checkbox = (ImageView) v.findViewById(R.id.gridColumnImageSelectedCheckbox);
			final ImageView overlay = (ImageView) v.findViewById(R.id.gridColumnImageSelectedOverlay);
			// Deselecting always updates the views. Selecting updates them only when
			// setItemSelected returns true, so a refused selection leaves the item unchecked.
			if (checkbox.isSelected()) { // Deselect
				this.fragment.adapter.setItemSelected(selectedIndex, false);
				checkbox.setSelected(false);
				overlay.setVisibility(View.GONE);
			} else if (this.fragment.adapter.setItemSelected(selectedIndex, true)) {
				checkbox.setSelected(true);
				overlay.setVisibility(View.VISIBLE);
			}
			this.activity.updateButtonStates();
		} else {
			final boolean filtersOpened = SearchFilters.hasWebFilter();

			final ContentMedia media = this.fragment.adapter.getItemAt(position);
			// A null item at this position counts as neither folder nor FSIO_LIST, so it falls
			// through to the full-screen branch.
			final boolean isFolder = media != null && media.type.equals(ContentType.FOLDER);
			final boolean isSuite = media != null && media.type.equals(ContentType.FSIO_LIST);
			// While a web filter is active, the activity's selection is reset to 0 instead of the
			// tapped position.
			if(filtersOpened)
				this.activity.setSelection(0);
			else
				this.activity.setSelection(position);

			if (isFolder) {
				Logger.debug("GridFragment", "folder clicked");
				// The second openFolder argument is true only when the grid is showing search
				// results.
				if (this.fragment.isSearchResults()) {
					((MainActivity) this.fragment.getActivity()).openFolder(media, true);
				} else {
					((MainActivity) this.fragment.getActivity()).openFolder(media, false);
				}
			} else if (isSuite){
				Logger.debug("GridFragment", "collection clicked");
				this.fragment.openItemDetail(media);
			} else {
				Logger.debug("GridFragment", "file clicked");

				GridFragment.openFullScreen(this.fragment, position, media);
			}
		}
	}
}
