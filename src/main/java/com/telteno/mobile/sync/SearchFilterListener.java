/*
 * Connects search filter results to MainActivity. A non-null cache window is opened in the grid, a
 * null one is ignored after logging, and clear closes the search results.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.database.CacheWindow;
import com.telteno.mobile.sync.util.Logger;

final class SearchFilterListener implements SearchCallback {
	final MainActivity activity;

	SearchFilterListener(final MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void showResult(final CacheWindow cacheWindow) {
		Logger.debug("MainActivity", "onSearchFilterChanged");
		if (cacheWindow != null) {
			this.activity.openGrid(cacheWindow, false);
		}
	}

	@Override
	public final void clear() {
		this.activity.closeSearchResults();
	}

}
