/*
 * Hosts the add-to-collection screen: a ViewPager of AddToFragment pages, an add button that opens
 * the new-collection dialog, and an up button that closes the screen. A broadcast receiver
 * registered in onCreate and unregistered in onDestroy forwards cache-change rows to the current
 * page. Back presses first let the current page climb one folder level, and finishing through
 * onItemsAdded returns result code 3 to the caller.
 */
package com.telteno.mobile.sync.addto;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AddToActivity extends FragmentActivity implements AddCompletionCallback {

	ViewPager viewPager;
	
	FragmentPagerAdapter pagerAdapter;
	
	private CacheChangedReceiver cacheReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_to_activity);
		
		viewPager = (ViewPager) findViewById(R.id.addToViewPager);
		pagerAdapter = new CollectionPagerAdapter(this.getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
				
		cacheReceiver = new CacheChangedReceiver(this);
		IntentFilter cacheFilter = new IntentFilter("sync.action.cache.changed");
		registerReceiver(cacheReceiver, cacheFilter);
		
		View button = (View) findViewById(R.id.addToAddButton);
		AddClickListener addClick = new AddClickListener(this);
		button.setOnClickListener(addClick);
		button = (View) findViewById(R.id.addToUpButton);
		UpClickListener upClick = new UpClickListener(this);
		button.setOnClickListener(upClick);
		
		// finish only schedules the close, so the title below is still set when nothing is
		// selected.
		if (SyncApplication.getRegistry().getSelectionCount() == 0) {
			Logger.d("AddToActivity", "No items to add");
			finish();
		}
		
		final String title = getString(R.string.ACTION_ADD_TO_COLLECTION);
		TextView titleView = (TextView) findViewById(R.id.addToTitle);
		titleView.setText(title);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(cacheReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {		
		// Wrapping instantiateItem in startUpdate and finishUpdate returns the existing fragment
		// for the current page, creating it only if needed.
		pagerAdapter.startUpdate(viewPager);
		AddToFragment fragment = (AddToFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
		pagerAdapter.finishUpdate(viewPager);
		if (!fragment.navigateUp()) {
			super.onBackPressed();
		}
	}
	
	/**
	 * Maps the registry's selected items to their paths; an empty selection gives an empty list.
	 */
	public static List collectItems() {
		List<String> paths = new ArrayList<String>();
		Set<ContentMedia> items = SyncApplication.getRegistry().getSelectedItems(
			((SyncApplication) SyncApplication.getAppContext()).getPrimaryDatabase());
		for (ContentMedia cm : items) {
			paths.add(cm.path);
		}
		return paths;
	}
	
	@Override
	public final void onItemsAdded(FragmentActivity activity) {
		setResult(3);
		finish();
	}
	
}
