/*
 * Base page of the add-to screen: it builds a grid backed by a CacheWindow over the primary
 * database, a path bar and an add-items button, and leaves to subclasses how the window is filled,
 * how the path is shown and what adding does. Selecting an item swaps in a fresh CacheWindow and
 * hides the grid behind a progress view; GridLoadListener shows the grid again once the adapter
 * reports a count. GridItemClickListener and PathSelectionListener feed selections in, and
 * CacheChangedReceiver calls refreshRows.
 */
package com.telteno.mobile.sync.addto;

import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.FileGridAdapter;
import com.telteno.mobile.sync.PathViewControl;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.SyncGridView;
import com.telteno.mobile.sync.database.CacheWindow;
import com.telteno.mobile.sync.util.ScreenLayout;

abstract public class AddToFragment extends Fragment {
		
	/**
	 * Grid adapter wrapping itemAdapter; it is created in onCreateView, so refreshRows and
	 * onResume depend on the view having been built.
	 */
	private FileGridAdapter adapter;
	
	SyncGridView gridView;
	
	View progressView;
	
	/**
	 * Current data window; replaced on every base selectItem and read by GridItemClickListener to
	 * map a clicked position to its item.
	 */
	CacheWindow itemAdapter;
	
	private PathViewControl pathView;
	
	private ContentMedia selectedItem;
	
	private Button addItemsButton;
	
	public final void refreshRows(long[] trows) {
		adapter.removeItems(trows);
	}
	
	@Override
    public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);                   
        ScreenLayout.setupSplashBackground(getActivity());
    }
	
	@Override
	public final void onResume() {
		super.onResume();
		adapter.markDirty();
		adapter.clearItems();
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		ScreenLayout.setupSplashBackground(getActivity());
		if (gridView != null) {
			gridView.setNumColumns(ScreenLayout.getColumnCount());
		}
    }	
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.add_to_fragment, container, false);
		this.gridView = (SyncGridView) rootView.findViewById(R.id.addToGrid);
		gridView.setNumColumns(ScreenLayout.getColumnCount());
		progressView = rootView.findViewById(R.id.addToProgress);
		
		itemAdapter = new CacheWindow(getDatabase());
		// Passing null asks the subclass for its top-level listing.
		populateAdapter(itemAdapter, null);
		adapter = new FileGridAdapter(itemAdapter, this.getActivity(), new GridLoadListener(this), true);
				
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new GridItemClickListener(this));
		
		addItemsButton = (Button) rootView.findViewById(R.id.addToAddItemsButton);
		addItemsButton.setOnClickListener(new AddItemsClickListener(this));
		
		pathView = (PathViewControl) rootView.findViewById(R.id.addToPath);
		pathView.setListener(new PathSelectionListener(this));
		// updatePath may call updateAddButton, so it runs after addItemsButton is assigned.
		updatePath(pathView, null);
		
		pathView.setVisibility(View.GONE);
		
		return rootView;
	}
	
	protected static SQLiteDatabase getDatabase() {
		SQLiteDatabase database = ((SyncApplication) SyncApplication.getAppContext())
			.getPrimaryDatabase();
			return database;
	}
	
	protected void selectItem(ContentMedia item) {
		selectedItem = item;
		// A new window is created for each selection, and the grid stays hidden behind the
		// progress view until GridLoadListener sees a count.
		itemAdapter = new CacheWindow(getDatabase());
		populateAdapter(itemAdapter, selectedItem);
		adapter.setItemList(itemAdapter);
		adapter.clearItems();
		gridView.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		updatePath(pathView, selectedItem);
	}
	
	protected void selectItemAt(ContentMedia item, int pos) {
		selectItem(item);
	}
	
	protected abstract void populateAdapter(CacheWindow adapter, ContentMedia selected);
	
	protected final ContentMedia getSelectedItem() {
		return selectedItem;
	}
	
	protected final FileGridAdapter getAdapter() {
		return adapter;
	}
	
	abstract protected void onAddClicked();
	
	/**
	 * The default hides the path bar; the collaboration page overrides this to show a path.
	 */
	protected void updatePath(PathViewControl pathView, ContentMedia selected) {
		this.pathView.setVisibility(View.INVISIBLE);
	}
	
	protected final void updateAddButton(boolean val, String selectedTitle) {
		// populateAdapter runs in onCreateView before addItemsButton is looked up, so this null
		// check lets subclasses call updateAddButton that early.
		if (addItemsButton != null) {
			if (val) {
				addItemsButton.setVisibility(View.VISIBLE);
				// ADD_TO_X_BUTTON_LABEL is a format string that takes the selected title.
				addItemsButton.setText(String.format(getString(
					R.string.ADD_TO_X_BUTTON_LABEL), selectedTitle));
			} else {
				addItemsButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Returns true when the page handled back by moving up a level; the base page never does.
	 */
	public boolean navigateUp() {
		return false;
	}
	
}
