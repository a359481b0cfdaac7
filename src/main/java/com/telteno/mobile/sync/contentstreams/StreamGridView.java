/*
 * Shows one titled preview grid of media items for a list of filters. It is backed by a
 * CacheWindow query and a FileGridAdapter that builds the item views and holds the selection.
 * CacheWindows are kept in a static map by title, so grids with the same title, even in different
 * fragment instances, share one window. The grid lays out rowCount by columnCount cells, hides
 * itself when there are no items, and rebuilds when onCountChanged reports a new count. Touch and
 * long-press state lives in package fields that GridTouchListener and LongPressRunnable read and
 * write.
 */
package com.telteno.mobile.sync.contentstreams;

import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.telteno.mobile.sync.CountListener;
import com.telteno.mobile.sync.FileGridAdapter;
import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.database.CacheWindow;
import com.telteno.mobile.sync.database.Summarizable;
import com.telteno.mobile.sync.util.ScreenLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public final class StreamGridView extends RelativeLayout implements CountListener {
	
	/**
	 * Keyed by title. Entries are never removed in this class, so a cached window keeps the
	 * filters of the first grid built with that title.
	 */
	private static final Map adapterCache = new HashMap();
	
	/**
	 * Previous is available only while the actions menu is shown; hasNext always reports false.
	 */
	@Override
	public final boolean hasPrevious() {
		return MainActivity.getStateHelper().isActionsMenuShown();
	}

	@Override
	public final boolean hasNext() {
		return false;
	}

	final List items;
	final MainActivity activity;
    /**
     * Maps each item index to the last view built for it. rebuildGrid reuses that view as
     * convertView, and GridTouchListener hit-tests against these views.
     */
    final SparseArray itemViews;
    final FileGridAdapter selection;
    CacheWindow adapter;
    final TableLayout table;
    final SQLiteDatabase database;
    private final TextView titleView;
    private final String title;
    private final TextView showAllView;
    
    private int columnCount;
    private final int rowCount;
    
    private 
    final ArrayList selectedFlags;
    
    boolean moved = false;
    boolean multiSelecting = false;
    /**
     * Set when the window has been handed to another screen. release then skips cancelling the
     * query and clears the flag.
     */
    boolean consumed;
    /**
     * −1 means no press is pending.
     */
    int pressedIndex = -1;
    boolean longPressed = false;
    int longPressDelay = 0;
    final int touchSlopSquared;
    MotionEvent downEvent;
    Timer pressTimer;
       
    public final void applySelection(long[] rowIds){
    	this.adapter.setRowIds(rowIds);
    }
    
    private final OnTouchListener touchListener = new GridTouchListener(this);
        
    public StreamGridView(final MainActivity activity, List items, SQLiteDatabase database){
    	
    	super(activity);
    	this.database = database;
    	this.items = items;
    	this.activity = activity;
    	    	    	    	
    	inflate(activity, R.layout.content_stream_grid, this);

    	{
    		
    		this.columnCount = ScreenLayout.getColumnCount();
    	}
    	
    	this.rowCount = activity.getResources().getInteger(R.integer.STREAMS_ROW_COUNT);
    	this.titleView = (TextView) findViewById(R.id.stream_title);
    	this.table = (TableLayout) findViewById(R.id.stream_table);
    	this.selectedFlags = new ArrayList();
    	// The title is the first item's summary, so items must not be empty. The title also
    	// selects the shared window below.
    	this.title = ((Summarizable) items.get(0)).getSummary(activity);
    	this.titleView.setText(this.title);
    	
    	this.adapter = (CacheWindow) StreamGridView.adapterCache.get(this.title);
    	
    	if(this.adapter == null){
    		
    		this.adapter = new CacheWindow(database);
    		this.adapter.setFilters(items);
    		StreamGridView.adapterCache.put(this.title, this.adapter);
    	}
    	this.selection = new FileGridAdapter(this.adapter, activity, this);
    	this.itemViews = new SparseArray();
    	this.showAllView = (TextView) findViewById(R.id.stream_show_all);
    	
    	final OnClickListener listener = new GridTitleClickListener(this);
    	
    	View title = findViewById(R.id.stream_title_layout);
    	title.setOnClickListener(listener);
 		// rebuildGrid runs before touchSlopSquared is assigned; it does not use that field.
 		rebuildGrid();
 		
 		{
 			
 			final float density = activity.getResources().getDisplayMetrics().density;
 	        // The slop is 10 dp, squared once so it can be compared with squared movement.
 	        // Example: at density 3 it is 30 px, giving 900.
 	        final float touchSlop = 10 * density;
 	        this.touchSlopSquared = (int)(touchSlop * touchSlop);
 		}
 		
 		this.longPressDelay = 750;        
 		this.table.setOnTouchListener(this.touchListener);
    }
    
    @Override
	public final void onCountChanged(int count){
    	this.updateShowAllText(count);
    	this.rebuildGrid();
    }
    
	/**
	 * The size limit is set back to 100 and the observer reattached on every call, because opening
	 * the grid elsewhere sets the limit to 0. A forced refresh drops the row ids and queries now.
	 * Otherwise the grid is rebuilt from the current data unless a query is still running.
	 */
	public final void refresh(boolean force){
    	    	
    	this.adapter.setSizeLimit(100);
    	this.adapter.setObserver(this.selection);
    	
    	if(force){
    		
    		this.adapter.setRowIds(null);
    		this.adapter.scheduleUpdateNow();
    		
    	}else if(!this.adapter.isQueryRunning()){
    		
    		this.rebuildGrid();
    	}
    	this.updateShowAllText(this.adapter.getCount());
    }
    
    private void updateShowAllText(long count){
    	// Example: a count of 42 shows the show-all string followed by " (42)".
    	this.showAllView.setText(this.getResources().getString(R.string.COLLECTIONS_SHOW_ALL) + " (" + count + ")");    	
    }
    
	private void rebuildGrid(){
    	
    	this.table.removeAllViews();
    	this.selectedFlags.clear();
    	
    	if(this.selection.getCount() == 0)
    		this.setVisibility(GONE);
    	else{
    		this.setVisibility(VISIBLE);
    		
    		int index = 0;
    		
    		for (int i = 0; i < this.rowCount; ++i) {
    			
    			TableRow row = new TableRow(this.getContext());
    			
				// Every cell gets a holder, even past the item count, and width 0 with weight 1
				// keeps the columns equal. Example: with 2 rows, 4 columns and 5 items, indices 0
				// to 4 get views and 5 to 7 stay empty.
				for (int j = 0; j < this.columnCount; ++j) {

					LinearLayout holder = new LinearLayout(this.getContext());

					TableRow.LayoutParams p = new TableRow.LayoutParams(0, android.widget.TableRow.LayoutParams.WRAP_CONTENT, 1f);
					int margin = this.getContext().getResources().getDimensionPixelSize(R.dimen.PADDING_DIM_GRID_ITEM_HALF);
					p.setMargins(margin, 0, margin, 0);
					holder.setLayoutParams(p);
					
					if (index >= this.selection.getCount())
						attachView(holder, null);
					else {
						View convertView = (View) this.itemViews.get(index);
						View viewAt = selection.getView(index, convertView, null);
						this.itemViews.put(index, viewAt);
						attachView(holder, viewAt);
					}

					// The tag is the item index, the key that findViewWithTag uses in the touch
					// handlers.
					holder.setTag(index);
					row.addView(holder);
					this.selectedFlags.add(false);
					index += 1;
				}
				
				this.table.addView(row);
			}
    	}
    }
    
    /**
     * A view can have only one parent, so a reused view is detached from its previous holder
     * first. The cast assumes that holder is a LinearLayout.
     */
    private static void attachView(LinearLayout holder, View view) {
		
		if (view != null) {
			
			LinearLayout parent = (LinearLayout) view.getParent(); 
			
			if (parent != null)
				parent.removeAllViews();

			holder.addView(view);
		}
	}

    /**
     * The query is cancelled unless the window was consumed by another screen, and the flag is
     * cleared on every call.
     */
    public final void release(){

    	if (this.adapter != null && !this.consumed)
    		this.adapter.cancelQuery();
    	
    	this.consumed = false;
    }
}
