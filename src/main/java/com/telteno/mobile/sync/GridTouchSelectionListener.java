/*
 * Lets a two-finger touch select or deselect a range of grid items while the actions menu is
 * shown. The two pointers' items mark the ends of the range. If both end items are already
 * selected the range is deselected, otherwise it is selected, and then the activity's buttons are
 * refreshed. The ACTION_UP that ends such a gesture is consumed and other events are passed on.
 * Every touch also reattaches the fragment as the grid's scroll listener.
 */
package com.telteno.mobile.sync;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Set;

import com.telteno.mobile.sync.util.Logger;

final class GridTouchSelectionListener implements View.OnTouchListener {
	final GridFragment fragment;
	final MainActivity activity;
	/**
	 * Set when a two-finger gesture started while the actions menu was shown, so the matching
	 * ACTION_UP can be consumed and the flag cleared.
	 */
	private boolean multiTouchStarted;

	GridTouchSelectionListener(final GridFragment fragment, final MainActivity activity) {
		this.fragment = fragment;
		this.activity = activity;
		this.multiTouchStarted = false;
	}

	@Override
	public final boolean onTouch(final View v, final MotionEvent event) {
		this.fragment.gridView.setOnScrollListener(this.fragment);

		boolean handled;
		if (event.getAction() == MotionEvent.ACTION_UP && this.multiTouchStarted) {
			handled = true;
			this.multiTouchStarted = false;
			/* Consume the ACTION_UP event that ends a multi-touch selection. */
		} else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() > 1) {
			MainActivity act = this.activity;
			if (!act.getStateHelper().isActionsMenuShown()) {
				handled = false;
			} else {
				this.multiTouchStarted = true;
				final int x1 = (int) event.getX(0);
				final int y1 = (int) event.getY(0);
				final int x2 = (int) event.getX(1);
				final int y2 = (int) event.getY(1);

				final java.util.Set<Integer> selected = new HashSet<Integer>();

				final int pos1 = this.fragment.gridView.pointToPosition(x1, y1);
				final int pos2 = this.fragment.gridView.pointToPosition(x2, y2);
				Logger.debug("GridFragment", pos1 + "," + pos2);
				// If either finger is outside every item, pointToPosition returns a negative value
				// and the event is consumed with no change.
				if (pos1 < 0 || pos2 < 0) {
					handled = true;
				} else {
					// Fingers on items 7 and 3 give start 3 and end 7, so items 3 through 7 are
					// covered whichever finger came first.
					int start = Math.min(pos1, pos2);
					int end = Math.max(pos1, pos2);
					for (int i = start; i <= end; i++) {
						selected.add(Integer.valueOf(i));
					}

					final boolean startObj = this.fragment.adapter.isSelected(this.fragment.adapter.getItemAt(pos1));
					final boolean endObj = this.fragment.adapter.isSelected(this.fragment.adapter.getItemAt(pos2));
					// The range is cleared only when both end items are already selected. One
					// unselected end makes the whole range selected.
					final boolean remove = startObj && endObj;
					for (Integer index : selected) {
						if (remove) {
							this.fragment.adapter.setItemSelected(index, false);
						} else {
							this.fragment.adapter.setItemSelected(index, true);
						}
						// When there is no child view at this index, the view update is skipped.
						// invalidateViews below still redraws the visible cells.
						View childAt = this.fragment.gridView.getChildAt(index.intValue());
						if (childAt != null) {
							final ImageView checkbox = (ImageView) childAt.findViewById(R.id.gridColumnImageSelectedCheckbox);
							final ImageView overlay = (ImageView) childAt.findViewById(R.id.gridColumnImageSelectedOverlay);
							if (remove) {
								checkbox.setSelected(true);
								overlay.setVisibility(View.VISIBLE);
							} else {
								checkbox.setSelected(false);
								overlay.setVisibility(View.GONE);
							}
						}
					}

					this.fragment.gridView.invalidateViews();
					this.activity.updateButtonStates();

					handled = true;
				}
			}
		} else {
			handled = false;
		}

		return handled;
	}
}
