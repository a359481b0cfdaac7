/*
 * Receives cache-change broadcasts for AddToActivity and passes the changed row ids, or null when
 * the intent carries none, to the current pager page's refreshRows.
 */
package com.telteno.mobile.sync.addto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class CacheChangedReceiver extends BroadcastReceiver {
	
	final AddToActivity activity;

	CacheChangedReceiver(AddToActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		final String intentAction = intent.getAction();
		if (intentAction.equals("sync.action.cache.changed")) {
			final long[] rows;
			if (intent.hasExtra("sync.extra.cache.changed.rows")) {
				rows = intent.getLongArrayExtra("sync.extra.cache.changed.rows");
			} else {
				rows = null;
			}
			// Uses the same start, instantiate and finish sequence as onBackPressed to reach the
			// current page's fragment.
			activity.pagerAdapter.startUpdate(activity.viewPager);
			AddToFragment fragment = (AddToFragment)
				activity.pagerAdapter.instantiateItem(activity.viewPager, activity.viewPager.getCurrentItem());
			activity.pagerAdapter.finishUpdate(activity.viewPager);
			fragment.refreshRows(rows);
		}
	}
	
}
