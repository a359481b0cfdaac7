/*
 * Shows a vertical stack of StreamGridView previews: one for each of five fixed media categories,
 * plus one for the first entry of the static sources list when that list is not empty.
 * onCreateView builds the grids. onResume and refresh force every grid to query again, and
 * invalidateViews rebuilds only grids with no query running. onPause releases each grid's pending
 * query. invalidateCacheWindow passes changed row ids to every grid's cache window. Because
 * sources is static, setSource must run before the view is created for the source row to appear.
 */
package com.telteno.mobile.sync.contentstreams;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.telteno.mobile.sync.ActionsMenuController;
import com.telteno.mobile.sync.CategoryFilter;
import com.telteno.mobile.sync.FilterCategory;
import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.MainFragment;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.database.Summarizable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContentStreamsFragment extends MainFragment{

	private View rootView;
	private ScrollView scrollView;
	private LinearLayout streamsLayout;
	private int lastScrollPosition;
	/**
	 * Holds the StreamGridViews in display order. It stays null until onCreateView runs, which is
	 * why every loop over it checks for null first.
	 */
	private List streamViews;
	/**
	 * Shared by all instances of this fragment. setSource leaves exactly one entry in it, and
	 * onCreateView reads only index 0.
	 */
	public static List sources = new ArrayList();
	private MainActivity activity;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result of getActivity() is cast to MainActivity, so any other type fails here with a
		// ClassCastException.
		this.activity = (MainActivity) getActivity();
	}
	
	/**
	 * Each grid's applySelection hands these ids to its cache window through setRowIds.
	 */
	@Override
	public final void invalidateCacheWindow(long[] affectedIds) {
		
		if(this.streamViews != null){
			
			Iterator iter = this.streamViews.iterator();
			
			while(iter.hasNext()){
				
				StreamGridView view = (StreamGridView)iter.next();
				view.applySelection(affectedIds);
			}
		}
	}
	
	/**
	 * Clearing first keeps at most one source, so a later call replaces the earlier one rather
	 * than adding a second row.
	 */
	public static void setSource(Summarizable summarizable){
		
		sources.clear();
		sources.add(summarizable);
	}
	
	/**
	 * Returns the scroll view's vertical offset in pixels, widened to float, after the activity
	 * adjusts padding for the scroll view. scrollView is used without a null check, so this needs
	 * onCreateView to have run.
	 */
	@Override
	public final float getScrollFraction(){
		
		this.activity.adjustPaddingForView(this.scrollView);
		int frac = this.scrollView.getScrollY();
		return frac;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState){
		
		// Before the view exists scrollView is null, and then no position is saved.
		if(this.scrollView != null)
			outState.putInt("ContentStreamsFragment.lastScrollPosition", this.scrollView.getScrollY());
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig){
		
        super.onConfigurationChanged(newConfig);
        
        switch(newConfig.orientation){
        
        case Configuration.ORIENTATION_LANDSCAPE: 
            
            break;
            
        case Configuration.ORIENTATION_PORTRAIT:
            
            break;
        }
	} 
    
    @Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

    	// attachToRoot is false because the fragment framework adds the returned view to the
    	// container itself.
    	this.rootView = inflater.inflate(R.layout.content_streams_fragment, container, false);
		
		this.streamViews = new ArrayList();
		
		// The category grids always come first, in this fixed order. The source grid, if any, is
		// appended after them.
		this.streamViews.add(createFilterView(FilterCategory.FILTER_OPTION_IMAGES));
		this.streamViews.add(createFilterView(FilterCategory.FILTER_OPTION_VIDEOS));
		this.streamViews.add(createFilterView(FilterCategory.FILTER_OPTION_AUDIOS));
		this.streamViews.add(createFilterView(FilterCategory.FILTER_OPTION_DOCUMENTS));
		this.streamViews.add(createFilterView(FilterCategory.FILTER_OPTION_OTHER));
		
		StreamGridView view = null;
		
		if(!this.sources.isEmpty()){
			
			// The source is wrapped in a new one-element list, so the grid's filters and its title
			// (the entry's summary) come from that source alone.
			List list = new ArrayList();
			list.add(this.sources.get(0));
			view = new StreamGridView((MainActivity) getActivity(), list, (((SyncApplication)getActivity().getApplication()).getPrimaryDatabase()));
		}
		
		if(view != null)
			this.streamViews.add(view);
		
		this.streamsLayout = (LinearLayout) this.rootView.findViewById(R.id.streams_layout);
		
		Iterator iter = this.streamViews.iterator();
		
		while(iter.hasNext()){
			
			StreamGridView grid = (StreamGridView)iter.next();
			
			if(grid != null)
				this.streamsLayout.addView(grid);
		}
		
		this.scrollView = (ScrollView) this.rootView.findViewById(R.id.streams_scrollview);
		
		// The key is read only when onSaveInstanceState stored it, which happens only if a scroll
		// view existed at save time.
		if(savedInstanceState != null){
			
			if(savedInstanceState.containsKey("ContentStreamsFragment.lastScrollPosition"))
				this.lastScrollPosition = savedInstanceState.getInt("ContentStreamsFragment.lastScrollPosition");
		}
		
   		return this.rootView;
    }
    
    @Override
	public final void onStart() {
    	super.onStart();
    	
    	switch(this.getResources().getConfiguration().orientation){
		
		case Configuration.ORIENTATION_LANDSCAPE:
			
			break;
			
		case Configuration.ORIENTATION_PORTRAIT:
			
			break;
		}
    }
    
    @Override
	public final void onResume() {
    	super.onResume();
    	
    	this.activity.updateButtonStates();
    	// setViewsActive(true) calls refresh(true) on every grid, which clears row ids and starts
    	// a new query each time the fragment resumes.
    	this.setViewsActive(true);
    	
    	ActionsMenuController helper = MainActivity.getStateHelper();
    	
    	// With no state helper, the title, menu state and path are left unchanged.
    	if(helper != null){
    		
    		helper.setTitle(null, -1);
	    	helper.updateMenuState();
	    	helper.setCurrentPath(null);
    	}
    	this.activity.adjustPaddingForView(this.scrollView);
    }
    
    /**
     * Each category grid gets a single CategoryFilter. The grid uses that filter's summary both as
     * its title and as its key into the shared cache of windows.
     */
    private StreamGridView createFilterView(FilterCategory category){
    	
		CategoryFilter filter = new CategoryFilter();
		filter.selectCategory(category);
		
		List list = new ArrayList();
		list.add(filter);
		return new StreamGridView((MainActivity) getActivity(), list, (((SyncApplication)getActivity().getApplication()).getPrimaryDatabase()));
    }
    
    @Override
	public final void onStop() {
    	super.onStop();
    }
    
    /**
     * release cancels a grid's running query unless the grid was marked consumed (opened in the
     * full grid or full screen), and it then clears that mark.
     */
    @Override
	public final void onPause() {
    	super.onPause();
    	
    	if(this.streamViews != null){
    		
    		Iterator iter = this.streamViews.iterator();
    		
	    	while(iter.hasNext()){
	    		
	    		StreamGridView view = (StreamGridView)iter.next();
	    		view.release();
	    	}
    	}
    }
    
    /**
     * Both arguments are ignored. This always forces a new query in every grid, just as onResume
     * does.
     */
    @Override
	public final void refresh(boolean forceHardRefresh, boolean isVisible) {
    	this.setViewsActive(true);
    }
    
    /**
     * refresh(false) rebuilds a grid from its current data only when its query is not running, and
     * it does not reset row ids.
     */
    @Override
	public final void invalidateViews() {
    	this.setViewsActive(false);
    }
    
    private void setViewsActive(boolean active){
    	
    	if(this.streamViews != null){
    		
	    	Iterator iter = this.streamViews.iterator();
	    	
	    	while(iter.hasNext()){
	    		
	    		StreamGridView view = (StreamGridView) iter.next();
	    		view.refresh(active);
			}
    	}
    }
    
    /**
     * A non-negative result code is passed to the activity as its selection. Negative codes, such
     * as RESULT_CANCELED (0 is not negative, −1 is), are ignored. The request code is not checked.
     */
    @Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (resultCode >= 0) {
			((MainActivity) getActivity()).setSelection(resultCode);
		}
	}
}
