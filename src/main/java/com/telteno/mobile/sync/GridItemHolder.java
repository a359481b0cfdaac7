/*
 * Caches the views of one grid cell, looked up once by id, together with per-cell state such as
 * the shown path and whether its thumbnail has loaded. The four status icon slots are filled in
 * order. clearStatusIcons resets the count and hides every slot, then each addStatusIcon call
 * takes the next free slot.
 */
package com.telteno.mobile.sync;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.mobile.sync.util.IconAnimator;

/** Convenience class for holding various views of the GridView element so that they can be swiftly filled in with data. */
final class GridItemHolder {
	public Object tag = null;
	/**
	 * ThumbnailLoadCallback compares a finished thumbnail's path with this value, so a reused cell
	 * ignores results for a file it no longer shows.
	 */
	public String path = "";
	public long lastModified = 0;
	public boolean thumbnailLoaded = false;
	boolean animateOnLoad = false;

	public int loadState = 0;


	final ImageView overlayImage;
	final View fadeView;
	final ImageView image;
	final TextView fileNameView;
	final ImageView selectedCheckbox;
	final ImageView selectedOverlay;

	private final ImageView[] statusIcons = new ImageView[4];
	/**
	 * Index of the next free slot in statusIcons. It only goes back to 0 in clearStatusIcons.
	 */
	private int statusIconCount = 0;

	public final void clearStatusIcons() {
		this.statusIconCount = 0;
		for (final ImageView v : this.statusIcons) {
			v.clearAnimation();
			v.setImageDrawable(null);
			v.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Call clearStatusIcons for the cell first. A fifth call without clearing indexes past the
	 * four-element array and throws ArrayIndexOutOfBoundsException.
	 */
	public final void addStatusIcon(final int resource, final boolean animate) {
		this.statusIcons[this.statusIconCount].setVisibility(View.VISIBLE);
		this.statusIcons[this.statusIconCount].setImageResource(resource);
		// Animated icons are started through IconAnimator. Otherwise any animation left over from
		// a reused cell is cleared.
		if (animate) {
			IconAnimator.start(this.statusIcons[this.statusIconCount]);
		} else {
			this.statusIcons[this.statusIconCount].clearAnimation();
		}
		this.statusIconCount++;
	}

	/** Access constructor used by the grid adapter. */
	GridItemHolder(final View view, final byte unused) {
		this(view);
	}

	/**
	 * Every view is found in the cell layout once here, so later data binding needs no lookups.
	 */
	private GridItemHolder(final View view) {
		this.overlayImage = (ImageView) view.findViewById(R.id.gridColumnImageOverlay);
		this.fadeView = view.findViewById(R.id.gridColumnFade);
		this.image = (ImageView) view.findViewById(R.id.gridColumnImage);
		this.fileNameView = (TextView) view.findViewById(R.id.gridColumnFileName);
		this.selectedCheckbox = (ImageView) view.findViewById(R.id.gridColumnImageSelectedCheckbox);
		this.selectedOverlay = (ImageView) view.findViewById(R.id.gridColumnImageSelectedOverlay);
		this.statusIcons[0] = (ImageView) view.findViewById(R.id.grid_status_icon_1);
		this.statusIcons[1] = (ImageView) view.findViewById(R.id.grid_status_icon_2);
		this.statusIcons[2] = (ImageView) view.findViewById(R.id.grid_status_icon_3);
		this.statusIcons[3] = (ImageView) view.findViewById(R.id.grid_status_icon_4);
	}
}
