/*
 * Base for the main activity's fragments. It gives do-nothing defaults for refresh, cache
 * invalidation, scroll fraction and view invalidation, computes the column width on creation, and
 * syncs the sidebar on resume.
 */
package com.telteno.mobile.sync;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telteno.mobile.sync.util.ScreenLayout;

/**
 * The fragment class for any view of the main activity.
 */
public abstract class MainFragment extends Fragment {

	public void refresh(boolean visible, boolean reload) {}
	
	public void invalidateCacheWindow(long[] ids) {}
	
	public float getScrollFraction() {return 0;}

	public boolean isSearchResults() {return false;}
	
	public void invalidateViews() {}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Computed here so subclasses can read the column count when they set up their views.
	    ScreenLayout.computeColumnWidth(getResources());
	}

    @Override
    public void onResume() {
        super.onResume();
		// Requires the host activity to be a MainActivity.
		final MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.syncSidebarSelection();
    }
}
