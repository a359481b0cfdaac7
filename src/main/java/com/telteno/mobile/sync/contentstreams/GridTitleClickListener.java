/*
 * Title click: marks the grid consumed so release keeps its query, sets the window's size limit to
 * 0, and opens it.
 */
package com.telteno.mobile.sync.contentstreams;

import android.view.View;

final class GridTitleClickListener implements View.OnClickListener {
	
	final StreamGridView grid;
	
	GridTitleClickListener(StreamGridView grid) {
		this.grid = grid;
	}
	
	@Override
	public final void onClick(View v) {
		this.grid.consumed = true;
		this.grid.adapter.setSizeLimit(0);
		this.grid.activity.openGrid(this.grid.adapter, false);
	}
}
