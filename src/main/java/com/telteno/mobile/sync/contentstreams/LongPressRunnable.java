/*
 * Runs on the main thread once the long-press delay has passed. If a press is still pending
 * (pressedIndex is not −1, because UP, a MOVE past the slop and CANCEL reset it), it marks the
 * grid long-pressed so the following UP is not taken as a tap. It then clears the selection,
 * toggles the actions menu, and marks the pressed item's checkbox and overlay only when
 * setItemSelected returns true. Whether or not that happens, it afterwards clears the pressed
 * index and stops the timer, so each press fires at most once.
 */
package com.telteno.mobile.sync.contentstreams;

import android.view.View;
import android.widget.ImageView;

import com.telteno.mobile.sync.ActionsMenuController;
import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.R;

final class LongPressRunnable implements Runnable {
	
	final LongPressTimerTask timerTask;
	
	LongPressRunnable(LongPressTimerTask timerTask) {
		this.timerTask = timerTask;
	}
	
	@Override
	public final void run() {
		if (this.timerTask.touchListener.grid.pressedIndex != -1) {
			
			this.timerTask.touchListener.grid.longPressed = true;

			View selectedView = this.timerTask.touchListener.grid.table.findViewWithTag(this.timerTask.touchListener.grid.pressedIndex);

			if (selectedView != null) {

				ImageView checkboxHelper = (ImageView) selectedView.findViewById(R.id.gridColumnImageSelectedCheckbox);
				ImageView imageSelectedOverlay = (ImageView) selectedView.findViewById(R.id.gridColumnImageSelectedOverlay);

				this.timerTask.touchListener.grid.selection.clearSelection();

				ActionsMenuController helper = MainActivity.getStateHelper();
				
				helper.toggleActionsMenu();

				if (this.timerTask.touchListener.grid.selection.setItemSelected(this.timerTask.touchListener.grid.pressedIndex, true)) {

					checkboxHelper.setSelected(true);
					imageSelectedOverlay.setVisibility(View.VISIBLE);

					this.timerTask.touchListener.grid.activity.updateButtonStates();
				}
			}
		}
		
		this.timerTask.touchListener.grid.pressedIndex = -1;

		if (this.timerTask.touchListener.grid.pressTimer != null) {
			this.timerTask.touchListener.grid.pressTimer.cancel();
			this.timerTask.touchListener.grid.pressTimer = null;
		}
	}
}
