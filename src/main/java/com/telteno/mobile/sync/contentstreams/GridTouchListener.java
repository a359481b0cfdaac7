/*
 * Turns raw touches on a StreamGridView's table into taps, long presses and two-finger range
 * selections. The gesture state lives in the grid's fields: pressedIndex, pressTimer, downEvent,
 * moved, longPressed and multiSelecting. A DOWN on an item while the actions menu is hidden starts
 * a timer, and its LongPressTimerTask later enters selection mode; a MOVE beyond the touch slop,
 * an UP or a CANCEL stops that timer. On UP, a plain tap toggles the item's selection while the
 * menu is shown, and otherwise opens the item in FullScreenActivity. A second pointer while the
 * menu is shown toggles the whole index range between the two touched items.
 */
package com.telteno.mobile.sync.contentstreams;

import android.content.Intent;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.ActionsMenuController;
import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SquareRelativeLayout;
import com.telteno.mobile.sync.fullscreen.FullScreenActivity;
import com.telteno.mobile.sync.util.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

final class GridTouchListener implements View.OnTouchListener {
	
	final StreamGridView grid;
	
	GridTouchListener(StreamGridView grid) {
		this.grid = grid;
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event) {

		final int action = MotionEventCompat.getActionMasked(event);
		// This stays true except when a DOWN with the menu hidden lands on no item. Returning
		// false then lets the event pass on. POINTER_DOWN with the menu hidden returns false
		// directly instead.
		boolean consumed = true;

		if (action == MotionEvent.ACTION_UP) {
			
			// Any UP ends a pending press, clearing the index and stopping the timer so the
			// long-press task cannot fire after the finger lifts.
			this.grid.pressedIndex = -1;
			
			if (this.grid.pressTimer != null) {
				
				this.grid.pressTimer.cancel();
				this.grid.pressTimer = null;
			}

			if (this.grid.downEvent != null) {
				this.grid.downEvent.recycle();
			}

			// An UP that ends a two-finger selection only resets the flags and is never treated as
			// a tap.
			if (this.grid.multiSelecting) {
				this.grid.multiSelecting = false;
				this.grid.longPressed = false;
			} else if (!this.grid.longPressed && !this.grid.moved) {

				// Item views test containment in screen coordinates, but event x and y are
				// relative to the table, so the table's screen position is added. Example: a table
				// at (0, 300) touched at (50, 40) gives the screen point (50, 340).
				int[] loc = new int[2];
				this.grid.table.getLocationOnScreen(loc);

				int finalX = loc[0] + (int) event.getX(0);
				int finalY = loc[1] + (int) event.getY(0);

				int eventIndex = -1;

				// itemViews is sparse and keyed by item index. i walks its storage slots, keyAt(i)
				// yields the item index, and the first view that contains the point wins.
				for (int i = 0; i < this.grid.itemViews.size(); ++i) {

					SquareRelativeLayout rl = (SquareRelativeLayout) this.grid.itemViews.get(i);

					if (rl.containsScreenPoint(finalX, finalY)) {
						eventIndex = this.grid.itemViews.keyAt(i);
						break;
					}
				}

				if (eventIndex != -1) {
					
					ActionsMenuController helper = MainActivity.getStateHelper();

					// The holders are tagged with their item index in rebuildGrid, so
					// findViewWithTag finds the cell for this index.
					if (helper.isActionsMenuShown()) {

						View selectedView = this.grid.table.findViewWithTag(eventIndex);

						if (selectedView == null) {
							Logger.debug("ContentStreamGrid", "view not found in event position");
							this.grid.longPressed = false;
						} else {

							ImageView checkboxHelper = (ImageView) selectedView.findViewById(R.id.gridColumnImageSelectedCheckbox);
							ImageView imageSelectedOverlay = (ImageView) selectedView.findViewById(R.id.gridColumnImageSelectedOverlay);

							// The checkbox's selected state is taken as the current state. The
							// selection model, the checkbox and the overlay are flipped together
							// so they stay in step.
							if (checkboxHelper.isSelected()) {
								this.grid.selection.setItemSelected(eventIndex, false);
								checkboxHelper.setSelected(false);
								imageSelectedOverlay.setVisibility(View.GONE);
							} else {
								this.grid.selection.setItemSelected(eventIndex, true);
								checkboxHelper.setSelected(true);
								imageSelectedOverlay.setVisibility(View.VISIBLE);
							}
							this.grid.activity.updateButtonStates();
						}
					} else {
						
						// With the menu hidden, a tap opens the item in full screen. consumed
						// keeps onPause's release from cancelling the query that the full-screen
						// activity now reads. The activity is started with request code 1.
						ContentMedia media = this.grid.selection.getItemAt(eventIndex);
						this.grid.consumed = true;
						this.grid.selection.addItem(media);
						this.grid.adapter.setSizeLimit(0);
						this.grid.adapter.scheduleUpdateNow();
						FullScreenActivity.setDataSource(this.grid.adapter);
						final Intent i = new Intent(this.grid.activity, FullScreenActivity.class);
						this.grid.activity.startActivityForResult(i, 1);
					}
				}
			} else
				this.grid.longPressed = false;
		}

		if (action == MotionEvent.ACTION_DOWN) {
			
			// obtain copies the event because the system reuses the object it passes in. The copy
			// is the origin for measuring MOVE distance.
			this.grid.downEvent = MotionEvent.obtain(event);
			this.grid.moved = false;
			
			ActionsMenuController helper = MainActivity.getStateHelper();
			
			// While the menu is shown, DOWN starts no long-press timer, so presses there only act
			// as taps on UP.
			if (!helper.isActionsMenuShown()) {
				
				int[] loc = new int[2];
				this.grid.table.getLocationOnScreen(loc);
				int finalX = loc[0] + (int) event.getX(0);
				int finalY = loc[1] + (int) event.getY(0);
				this.grid.pressedIndex = -1;
				
				for (int i = 0; i < this.grid.itemViews.size(); ++i) {
					
					SquareRelativeLayout rl = (SquareRelativeLayout) this.grid.itemViews.get(i);
					
					if (rl.containsScreenPoint(finalX, finalY)) {
						this.grid.pressedIndex = this.grid.itemViews.keyAt(i);
						break;
					}
				}
				
				if (this.grid.pressedIndex == -1)
					consumed = false;
				else {
					
					// Each press gets a new Timer. The task fires after longPressDelay
					// milliseconds (the grid sets 750) on the timer's own thread.
					this.grid.pressTimer = new Timer();
					this.grid.pressTimer.schedule(new LongPressTimerTask(this), this.grid.longPressDelay);
				}
			}
		}

		if (action == MotionEvent.ACTION_POINTER_DOWN) {

			// Pointer 0 and pointer 1 mark the two ends of the range.
			if (event.getPointerCount() > 1) {
				
				ActionsMenuController helper = MainActivity.getStateHelper();
				
				// Range selection works only in selection mode; otherwise the event is not
				// consumed.
				if (!helper.isActionsMenuShown())
					return false;

				this.grid.multiSelecting = true;

				int[] loc = new int[2];
				this.grid.table.getLocationOnScreen(loc);

				int finalX0 = loc[0] + (int) event.getX(0);
				int finalY0 = loc[1] + (int) event.getY(0);

				int finalX1 = loc[0] + (int) event.getX(1);
				int finalY1 = loc[1] + (int) event.getY(1);

				Set selectable = new HashSet();
				int firstSelectableIndex = -1;

				for (int i = 0; i < this.grid.itemViews.size(); ++i) {

					SquareRelativeLayout rl = (SquareRelativeLayout) this.grid.itemViews.get(i);

					if (rl.containsScreenPoint(finalX0, finalY0)) {
						firstSelectableIndex = this.grid.itemViews.keyAt(i);
						break;
					}
				}

				int lastSelectableIndex = -1;

				for (int i = 0; i < this.grid.itemViews.size(); ++i) {
					
					SquareRelativeLayout rl = (SquareRelativeLayout) this.grid.itemViews.get(i);

					if (rl.containsScreenPoint(finalX1, finalY1)) {
						lastSelectableIndex = this.grid.itemViews.keyAt(i);
						break;
					}
				}

				// Both pointers must be on items. Otherwise multiSelecting is still set but
				// nothing is selected.
				if (firstSelectableIndex >= 0 && lastSelectableIndex >= 0) {

					int startIndex = Math.min(firstSelectableIndex, lastSelectableIndex);
					int endIndex = Math.max(firstSelectableIndex, lastSelectableIndex);

					// The range is inclusive in either direction. Example: pointers on items 7 and
					// 3 give indices 3 to 7, which is five items.
					for (int i = startIndex; i <= endIndex; ++i)
						selectable.add(i);

					boolean selectedState;

					// If both end items are already selected, the whole range is deselected;
					// otherwise the whole range is selected. Example: with 3 selected and 7 not,
					// all of 3 to 7 become selected.
					if (this.grid.selection.isSelected(this.grid.selection.getItemAt(firstSelectableIndex))
							&& this.grid.selection.isSelected(this.grid.selection.getItemAt(lastSelectableIndex))) {
						selectedState = true;
					} else {
						selectedState = false;
					}

					for (Integer position : (Set<Integer>) selectable) {

						if (selectedState) {
							this.grid.selection.setItemSelected(position, false);
						} else {
							this.grid.selection.setItemSelected(position, true);
						}

						// Only indices that have a holder in the table get their checkbox and
						// overlay updated. Other indices change in the model only.
						View selectedView = this.grid.table.findViewWithTag(position);

						if (selectedView != null) {

							ImageView checkboxHelper = (ImageView) selectedView.findViewById(R.id.gridColumnImageSelectedCheckbox);
							ImageView imageSelectedOverlay = (ImageView) selectedView.findViewById(R.id.gridColumnImageSelectedOverlay);

							if (!selectedState) {
								checkboxHelper.setSelected(true);
								imageSelectedOverlay.setVisibility(View.VISIBLE);
							} else {
								checkboxHelper.setSelected(false);
								imageSelectedOverlay.setVisibility(View.GONE);
							}
						}
					}

					this.grid.table.invalidate();
					this.grid.activity.updateButtonStates();
				}
			}
		}

		if (action == MotionEvent.ACTION_MOVE) {

			int dX = (int) (event.getX() - this.grid.downEvent.getX());
			int dY = (int) (event.getY() - this.grid.downEvent.getY());

			// Comparing squared lengths avoids a square root. Example: at density 2 the squared
			// slop is 400, and a move of (12, 16) gives 144 + 256 = 400, which is not greater, so
			// it still counts as a tap.
			if (dX * dX + dY * dY > this.grid.touchSlopSquared) {
				
				this.grid.pressedIndex = -1;
				
				if (this.grid.pressTimer != null) {
					
					this.grid.pressTimer.cancel();
					this.grid.pressTimer = null;
				}
				this.grid.moved = true;
			}
		}

		if (action == MotionEvent.ACTION_CANCEL) {
			
			Logger.debug("ContentStreamGrid", "ACTION_CANCEL");
			// CANCEL stops a pending long press but leaves the moved and longPressed flags as they
			// are.
			this.grid.pressedIndex = -1;
			
			if (this.grid.pressTimer != null) {
				this.grid.pressTimer.cancel();
				this.grid.pressTimer = null;
			}
		}
		return consumed;
	}
}
