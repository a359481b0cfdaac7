/*
 * Supplies AddToActivity's pages, caching each fragment in a SparseArray by position so repeated
 * getItem calls return the same instance.
 */
package com.telteno.mobile.sync.addto;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;

import junit.framework.Assert;

public final class CollectionPagerAdapter extends FragmentPagerAdapter {
	
	private final String[] titles;
	
	private final SparseArray fragments = new SparseArray();

	public CollectionPagerAdapter(FragmentManager fm) {
		super(fm);
		Context context = SyncApplication.getAppContext();
		String directory = context.getString(R.string.COLLECTIONS);
		// Only one title exists, so getCount returns 1 and the pager shows only the collections
		// page at position 0.
		titles = new String[1];
		titles[0] = directory;
	}

	@Override
	public final Fragment getItem(int position) {
		Fragment fragment;

		if (fragments.get(position) != null) {
			fragment = (Fragment) fragments.get(position);
		} else {
			switch (position) {
				// Position 0 maps to the collections page and 1 to the collaboration page; any
				// other index throws through Assert.fail.
				case 0:
					fragments.put(position, new AddToCollectionFragment());
					break;
				case 1:
					fragments.put(position, new AddToCollaborationFragment());
					break;
				default:
					Assert.fail("Can't resolve page for index " + position);
					break;
			}
			fragment = (Fragment) fragments.get(position);
		}
		return fragment;
	}

	@Override
	public final int getCount() {
		return titles.length;
	}

	@Override
	public final CharSequence getPageTitle(int position) {
		// Indexes titles directly, so only position 0 is valid.
		return titles[position];
	}
}
