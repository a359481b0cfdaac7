/*
 * Shows a grid of media items from a CacheWindow, either the default window or the search window
 * depending on the search_results argument, and opens a chosen item in FullScreenActivity. Both
 * windows are static and are set from outside before the fragment is shown. onCreateView copies
 * one of them into the static cacheWindow, and onStart binds that window to a FileGridAdapter and
 * wires the click, touch, scroll and seek bar listeners. Scroll callbacks turn thumbnail loading
 * off during flings and back on after slow scrolling, and keep the vertical seek bar in step with
 * the first visible row. onResume refreshes the adapter and restores the scroll position and the
 * action bar title.
 */
package com.telteno.mobile.sync;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.database.CacheWindow;
import com.telteno.mobile.sync.fullscreen.FullScreenActivity;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.ScreenLayout;

import java.util.List;

/**
 * The fragment class for images in the grid view or the search result view
 */
public class GridFragment extends MainFragment implements OnScrollListener {

	/**
	 * Set through the static setters; every GridFragment instance reads the same pair of windows.
	 */
	private static CacheWindow defaultCacheWindow;
	private static CacheWindow searchCacheWindow;
	/**
	 * The window currently shown. It is shared by all instances and handed to FullScreenActivity
	 * as its data source, so any grid fragment that creates its view replaces what the full screen
	 * view reads.
	 */
	static CacheWindow cacheWindow;
	FileGridAdapter adapter;
	View progressView;
	SyncGridView gridView;
	ContentMedia selectedItem;
	/**
	 * First visible grid position, recorded when scrolling stops. It is saved in
	 * onSaveInstanceState, read back in onCreateView, and applied in onResume when the adapter
	 * reports no positive item total.
	 */
	int lastScrollPosition = 0;
	TextView notificationText;
	private GridSeekBar seekBar;
	/**
	 * Time in milliseconds of the last fling start or the last slow-scroll check; onScroll
	 * measures against it.
	 */
	private long lastScrollTime;
	private FrameLayout seekBarLayout;
	/**
	 * First visible index at the last slow-scroll check, used to measure how far the grid moved
	 * since then.
	 */
	private int previousFirstVisible;
    /**
     * True between onResume and onStop; refresh does nothing while it is false.
     */
    private boolean resumed = false;

	/**
	 * Opens the full screen view for the given item of the grid.
	 */
	static void openFullScreen(final GridFragment fragment, final int position, final ContentMedia item) {
		// An item with an empty name (a row not loaded yet) only logs the position and opens
		// nothing.
		if (item.name.equals("")) {
			Logger.debug("GridFragment", "No contentMedia found for grid index: " + Integer.toString(position));
		} else {
			fragment.adapter.addItem(item);
			// The shared window becomes the full screen data source before the activity starts, so
			// the full screen view reads the same window the grid shows.
			FullScreenActivity.setDataSource(cacheWindow);
			// Request code 1; the result comes back in onActivityResult.
			fragment.startActivityForResult(new Intent(fragment.getActivity(), FullScreenActivity.class), 1);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	public static void setDefaultCacheWindow(CacheWindow defaultCw) {
		defaultCacheWindow = defaultCw;
	}

	public static void setSearchCacheWindow(CacheWindow searchCw) {
		searchCacheWindow = searchCw;
	}

	public static CacheWindow getCacheWindow() {

		return cacheWindow;
	}

	@Override
	public final boolean isSearchResults() {
		// Assumes the fragment was created with an arguments bundle; a bundle without the key
		// means a normal grid.
		final Bundle args = getArguments();
		boolean result = false;
		if (args.containsKey("search_results")) {
			result = args.getBoolean("search_results");
		}
		return result;
	}

	@Override
	public final float getScrollFraction() {
		return gridView.getFirstRowOffset();
	}

	@Override
	public final void invalidateCacheWindow(long[] ids) {
		Logger.debug("GridFragment", "invalidate CacheWindow for grid");
		adapter.removeItems(ids);
	}

	/**
	 * This is called when the scroll begins and ends.
	 * 
	 * @param view the list view that scrolls
	 * @param state {@link OnScrollListener#SCROLL_STATE_IDLE}
	 */
	@Override
	public void onScrollStateChanged(final AbsListView view, final int state) {
		adapter.noOp();
		switch (state) {
		// Scrolling stopped, so remember the position for state saving and restoring.
		case OnScrollListener.SCROLL_STATE_IDLE:
			lastScrollPosition = gridView.getFirstVisiblePosition();
			break;
		// A fling turns thumbnail loading off and starts the timer that onScroll checks before
		// turning it back on.
		case OnScrollListener.SCROLL_STATE_FLING:

			lastScrollTime = System.currentTimeMillis();
			adapter.setLoadThumbnails(false);
			break;
		default:
			break;
		}
	}

	@Override
	public final void onSaveInstanceState(final Bundle outState) {
		outState.putInt("GridFragment.lastScrollPosition", lastScrollPosition);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Called when the user scrolls the list view. If we are flinging, thumbnails are not loaded.
	 * 
	 * @param view the list view that scrolls
	 * @param firstVisibleItem index of the first visible item
	 * @param visibleItemCount number of visible items
	 * @param totalItemCount number of items in the grid
	 */
	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
	        final int totalItemCount) {

		final long currentTime = System.currentTimeMillis();
		final long timeDifference = currentTime - lastScrollTime;
		// The check runs only while thumbnails are off, and only when more than 50 ms have passed
		// since the last check or fling start.
		final boolean scrolledSlowly = timeDifference > 50;
		if (scrolledSlowly && !adapter.isLoadThumbnails()) { 
			// use of timers is slow here. just record time and the distance scrolled.
			final int screenVisibilities = Math.abs(previousFirstVisible - firstVisibleItem);
			previousFirstVisible = firstVisibleItem;
			lastScrollTime = currentTime;
			// Moving less than one row since the last check counts as slow. For example, with 3
			// columns, a move from index 12 to 14 is 2 < 3, so thumbnails load again and the views
			// are redrawn to fetch them.
			if (screenVisibilities < ScreenLayout.getColumnCount()) {
				// slow scroll always shows thumbnails
				adapter.setLoadThumbnails(true);
				gridView.invalidateViews();
			}
		}
		// The seek bar range is the number of items that can scroll out of view: 100 items with 12
		// visible give a maximum of 88, and the progress is the first visible index.
		final int maximum = totalItemCount - visibleItemCount;
		final MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			if (seekBar != null) {
				// Hide the seek bar when the whole data set fits on screen.
				if (visibleItemCount == totalItemCount) {
					seekBarLayout.setVisibility(View.GONE);
				} else {
					seekBarLayout.setVisibility(View.VISIBLE);
				}

				// Skipped when nothing can scroll, so the bar never gets a zero or negative
				// maximum.
				if (maximum > 0) {
					seekBar.setMax(maximum);
					seekBar.setProgress(firstVisibleItem);
				}
			}
		}
	}

	/**
	 * Puts the window's title and item count into the action bar; does nothing before a window
	 * exists or while the fragment is detached.
	 */
	final void updateActionBar() {

		if (cacheWindow != null && isAdded()) {
			final MainActivity mainActivity = (MainActivity) getActivity();
			final ActionsMenuController stateHelper = mainActivity.getStateHelper();
			if (stateHelper != null) {
				final String cwTitle = cacheWindow.getTitle(getActivity());
				// An empty window passes -1 rather than 0 as the count.
				if (cacheWindow.getCount() > 0) {
					stateHelper.setTitle(cwTitle, cacheWindow.getCount());
				} else {
					stateHelper.setTitle(cwTitle, -1);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration configuration) {
		super.onConfigurationChanged(configuration);
		final int screenOrientation = configuration.orientation;
	}

	/**
	 * Clears the window's filters, then updates the main activity's bars for the item, or for none
	 * when it is null, before adjusting padding.
	 */
	public final void selectItem(final ContentMedia item) {
		adapter.noOp();
		cacheWindow.setFilters((List) null);
		if (item == null) {
			adapter.removeItem((ContentMedia) null);
		} else {
			adapter.removeItem(item);
		}
		// Opened in full screen by GridFragmentCallback once the window lists it.
		selectedItem = item;
		final MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.updateBarsForFolder(item);
		adjustPadding();
	}

	public final void openItemDetail(final ContentMedia item) {
		final MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.openFilter(item, false);
	}

	/**
	 * Empties the adapter's items; refresh calls this in both of its branches.
	 */
	private void reloadCache() {
		adapter.noOp();
		adapter.clearItems();
	}

	/**
	 * Pads the seek bar and the grid through the main activity, skipping views that onStart has
	 * not looked up yet.
	 */
	private void adjustPadding() {
		final MainActivity mainActivity = (MainActivity) getActivity();
		if (seekBarLayout != null) {
			mainActivity.adjustPaddingForView(seekBarLayout);
		}
		if (gridView != null) {
			mainActivity.adjustPaddingForView(gridView);
		}
	}

	public final int getFirstVisiblePosition() {
		return gridView.getFirstVisiblePosition();
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
		// The default window is chosen first and replaced by the search window when the arguments
		// ask for search results. This runs each time the view is created, so it overwrites the
		// shared field.
		cacheWindow = defaultCacheWindow;
		if (bundle != null && bundle.containsKey("GridFragment.lastScrollPosition")) {
			lastScrollPosition = bundle.getInt("GridFragment.lastScrollPosition");
		}
		if (isSearchResults()) {
			cacheWindow = searchCacheWindow;
		}

		final View gridFragment = inflater.inflate(R.layout.grid, container, false);
		return gridFragment;
	}

	@Override
	public final void onStart() {
		super.onStart();

		final MainActivity mainActivity = (MainActivity) getActivity();
		// Views are looked up from the activity, not from the inflated fragment view, so the grid
		// ids must already be in the activity's view tree.
		progressView = mainActivity.findViewById(R.id.grid_progress);
		gridView = (SyncGridView) mainActivity.findViewById(R.id.grid);
		// The column count comes from ScreenLayout, which MainFragment.onCreate computes.
		gridView.setNumColumns(ScreenLayout.getColumnCount());
		notificationText = (TextView) getActivity().findViewById(R.id.text_view_notification_text);

		seekBar = (GridSeekBar) getActivity().findViewById(R.id.grid_seekbar);
		seekBarLayout = (FrameLayout) getActivity().findViewById(R.id.seekbar_layout);
		seekBar.setListener(new GridNavigationCallback(this));
		final int screenOrientation = getResources().getConfiguration().orientation;
		if (cacheWindow == null) { // cache window may not be inited
			cacheWindow = defaultCacheWindow;
		}
		if (cacheWindow == null) { // no cache window: return to the home view if possible, else create one
			Logger.debug("GridFragment", "No CacheWindow declared. Return to home view.");
			final MainActivity homeActivity = (MainActivity) getActivity();
			// Returning here leaves the adapter unset; onResume and refresh check for a null
			// adapter.
			if (homeActivity != null) {
				homeActivity.showContentStreams();
				return;
			}
			Logger.warning("GridFragment", "Creating new CacheWindow");
			cacheWindow = new CacheWindow(((SyncApplication) SyncApplication.getAppContext()).getPrimaryDatabase());
		}
		Logger.debug("GridFragment", "init with window: " + cacheWindow.getTitle(SyncApplication.getAppContext()));
		// An empty window hides the grid and leaves the progress view showing; otherwise the
		// progress view is hidden.
		if (cacheWindow.getCount() == 0) {
			gridView.setVisibility(View.GONE);
		} else {
			progressView.setVisibility(View.GONE);
		}
		adapter = new FileGridAdapter(cacheWindow, mainActivity, new GridFragmentCallback(this, mainActivity));
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new GridItemClickListener(this, mainActivity));
		gridView.setOnItemLongClickListener(new GridItemLongClickListener(this, mainActivity));
		gridView.setOnTouchListener(new GridTouchSelectionListener(this, mainActivity));
		// The scroll listener is set after the adapter, so onScroll never runs without an adapter
		// in place.
		gridView.setOnScrollListener(this);
	}

	@Override
	public final void onResume() {
		super.onResume();
		final MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.updateButtonStates();
		ActionsMenuController stateHelper = MainActivity.getStateHelper();
		stateHelper.isActionsMenuShown();
		invalidateViews();
		resumed = true;
		if (adapter != null) {
			adapter.markDirty();
		}
		// Runs after resumed is set, because refresh ignores calls while the fragment is not
		// resumed.
		refresh(true, true);

		// A positive item total from the adapter wins as the selection. Otherwise the position
		// saved from the last idle scroll is restored, and position 0 needs no call.
		int selection = adapter != null ? adapter.getItemTotal() : 0;
		if ( selection > 0 ) {
			gridView.setSelection(selection);
		}
		else if (lastScrollPosition > 0) {
			gridView.setSelection(lastScrollPosition);
		}

		//Update the title
		stateHelper = MainActivity.getStateHelper();
		// Without a window, the title is cleared with count -1 and no current path is set.
		if (stateHelper != null) {
			if (cacheWindow != null) {
				updateActionBar();
				stateHelper.updateMenuState();
				stateHelper.setCurrentPath(cacheWindow.getFolder());
			}
			else {
				stateHelper.setTitle(null, -1);
				stateHelper.setCurrentPath(null);
			}
		}
		adjustPadding();
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Cleared on pause, so a selection never carries over into the next resume.
		this.selectedItem = null;
	}

	@Override
	public final void onStop() {
		super.onStop();
        resumed = false;
	}

	@Override
	public final void refresh(boolean visible, boolean reload) {
		if (adapter != null && visible) {
			Logger.debug("GridFragment", "refresh");
			if (resumed) {
				// With reload the adapter is only cleared; without it, the adapter is first
				// notified of a change and then cleared as well.
				if (reload) {
					reloadCache();
				} else {
					adapter.notifyDataSetChanged();
					reloadCache();
				}
			} else {
				Logger.debug("GridFragment", "Not active. Do not refresh");
			}
		}
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// RESULT_OK is -1 and is skipped; RESULT_CANCELED (0) and higher codes are passed on as a
		// selection index.
		if (resultCode >= 0) {
			((MainActivity) getActivity()).setSelection(resultCode);
		}
	}

	@Override
	public final void invalidateViews() {
		if (gridView != null) { 
			gridView.invalidateViews();
		}
	}
}
