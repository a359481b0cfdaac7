/*
 * Reacts to a change in the grid's item count. On the first change it swaps the progress view for
 * the grid with a fade-in, then restores the scroll position, reopens a pending full-screen item,
 * shows or hides the empty-state text and refreshes the action bar. It reads and writes
 * GridFragment's fields directly, so the fragment's views and adapter must already exist.
 * hasPrevious reports whether the actions menu is shown, and hasNext is always false.
 */
package com.telteno.mobile.sync;

import android.view.View;
import android.view.animation.AnimationUtils;

final class GridFragmentCallback implements CountListener {
	GridFragmentCallback(final GridFragment fragment, final MainActivity activity) {
		this.fragment = fragment;
		this.activity = activity;
	}

	final GridFragment fragment;
	final MainActivity activity;

	@Override
	public final void onCountChanged(final int totalCount) {
		// The fade-in runs only while the grid is not yet visible, so later count changes don't
		// replay it.
		if (this.fragment.gridView.getVisibility() != View.VISIBLE && this.activity != null) {
			this.fragment.gridView.setVisibility(View.VISIBLE);
			this.fragment.gridView.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.gridview_in_anim));
			this.fragment.progressView.setVisibility(View.GONE);
		}

		/* Restore the scroll position reported by the adapter, or fall back to the last known one. */
		this.fragment.adapter.noOp();
		int resetToIndex = this.fragment.adapter.getItemTotal();
		// A negative value from getItemTotal is not used as a scroll target, and nothing is
		// posted.
		if (resetToIndex < 0) {
			resetToIndex = this.fragment.lastScrollPosition;
		} else {
			this.fragment.lastScrollPosition = resetToIndex;
			this.fragment.adapter.addItem(null);
			this.fragment.gridView.clearFocus();
			// The scroll is posted to the grid's message queue through ScrollToPositionTask, so it
			// runs later rather than during this callback.
			this.fragment.gridView.post(new ScrollToPositionTask(this, resetToIndex));
		}

		// A pending selected item opens full screen only if the adapter still holds it. It is
		// cleared either way, so it opens at most once.
		if (this.fragment.selectedItem != null) {
			final int position = this.fragment.adapter.indexOfItem(this.fragment.selectedItem);
			if (position >= 0) {
				GridFragment.openFullScreen(this.fragment, position, this.fragment.selectedItem);
			}
			this.fragment.selectedItem = null;
		}

		if (totalCount == 0) {
			this.fragment.notificationText.setVisibility(View.VISIBLE);

			// With no items, the text says whether an app filter hid them or whether there is
			// simply nothing to show.
			if(GridFragment.cacheWindow.hasAppFilter())
				this.fragment.notificationText.setText(R.string.FILTER_NO_FILES_MATCH_FILTERS_LABEL);
			else
				this.fragment.notificationText.setText(R.string.NO_ITEMS_TO_SHOW_TITLE_ANDROID);
		} else {
			this.fragment.notificationText.setVisibility(View.GONE);
		}

		this.fragment.updateActionBar();
	}

	@Override
	public final boolean hasPrevious() {
		return this.activity.getStateHelper().isActionsMenuShown();
	}

	@Override
	public final boolean hasNext() {
		return false;
	}
}
