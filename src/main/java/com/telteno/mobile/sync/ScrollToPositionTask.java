/*
 * Scrolls the fragment's grid to the stored position when run. GridFragmentCallback posts it to
 * the grid, so the scroll happens later.
 */
package com.telteno.mobile.sync;

final class ScrollToPositionTask implements Runnable {
	ScrollToPositionTask(final GridFragmentCallback outer, final int position) {
		this.outer = outer;
		this.position = position;
	}

	final GridFragmentCallback outer;
	final int position;

	@Override
	public final void run() {
		this.outer.fragment.gridView.setSelection(this.position);
	}
}
