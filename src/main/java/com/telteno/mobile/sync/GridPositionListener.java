package com.telteno.mobile.sync;

/** Used to move the grid to a position and to refresh it. */
public interface GridPositionListener {
	/**
	 * Called when the grid should rebind its visible items.
	 */
	void onDataSetChanged();

	/**
	 * Moves the grid to item i.
	 */
	void onPositionSelected(int i);
}
