/*
 * Moves the fragment's grid to a chosen position and redraws it when the data changes, turning
 * thumbnail loading back on in both cases.
 */
package com.telteno.mobile.sync;

final class GridNavigationCallback implements GridPositionListener {
	final GridFragment fragment;


	GridNavigationCallback(final GridFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onPositionSelected(int i) {
		((MainActivity) this.fragment.getActivity()).lockBars();
		// The scroll listener is detached before the jump. GridTouchSelectionListener reattaches
		// the fragment on the next touch.
		this.fragment.gridView.setOnScrollListener(null);
		this.fragment.gridView.setSelection(i);
		this.fragment.adapter.setLoadThumbnails(true);
		this.fragment.lastScrollPosition = i;
	}

	@Override
	public final void onDataSetChanged() {
		this.fragment.adapter.setLoadThumbnails(true);
		this.fragment.gridView.invalidateViews();
	}
}
