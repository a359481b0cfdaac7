/*
 * Shows the visible items of a shared CacheWindow as swipeable full-screen pages, with a title bar
 * and a footer bar of item actions. The static data source must be set through setDataSource
 * before the activity is created. The activity observes it only between onResume and onPause, and
 * onChanged either re-syncs the pager at once or, during a swipe, defers until onPageActivated.
 * Page selection, page activation, action-button clicks and pager re-syncs all end in
 * refreshActionButtons, which recomputes the buttons from the active item and the offline state.
 * Open-with downloads run in a tagged fragment whose progress, success and failure callbacks drive
 * a progress dialog.
 */
package com.telteno.mobile.sync.fullscreen;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.ActionsMenuController;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.database.CacheWindow;
import com.telteno.mobile.sync.database.RefreshListener;
import com.telteno.mobile.sync.dialogs.OpenWithProvider;
import com.telteno.mobile.sync.externalsources.OpenWithCallbacks;
import com.telteno.mobile.sync.externalsources.OpenWithDownloader;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.FileUtil;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import junit.framework.Assert;

public class FullScreenActivity
	extends FragmentActivity
	implements ViewPager.OnPageChangeListener, View.OnClickListener, RefreshListener, OpenWithProvider, OpenWithCallbacks, FullScreenPageListener {

	// Statics
	static private final String TAG = FullScreenActivity.class.getSimpleName();

	/**
	 * Action string built from the class's simple name plus a fixed suffix.
	 */
	static public final String STREAMING_STATE_CHANGED_ACTION =
			TAG + "_STREAMING_STATE_CHANGED";

	// Members

	// UI members
	private FullScreenPagerAdapter pagerAdapter;
	private FullScreenViewPager    viewPager;

	private View offlineButton;
	private View shareButton;
	private View starButton;
	private View moreActionsButton;

	private ViewGroup titlebar;
	private ViewGroup footerbar;

	private ProgressDialog progressDialog;

	// Modelling
	private FullScreenViewBinder stateHelper;
	private ActionsMenuController itemActionHandler;

	private boolean launchingMedia;
	/**
	 * Starts true so that data changes arriving before any swipe re-sync the pager at once instead
	 * of waiting for onPageActivated.
	 */
	private boolean pageSettled = true;
	private boolean pendingRefresh;

    /**
     * Static, so it is shared by every instance and outlives any single activity; it must be
     * non-null before onCreate, onResume and onPause run.
     */
    static CacheWindow dataSource;

	/** Receiver for offline state, error, audio and cache change broadcasts. */
	private FullScreenActivityReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		stateHelper = new FullScreenViewBinder(savedInstanceState, this);

		setContentView(R.layout.fullscreen);

        // Allocate and handover adapter for viewpager
		viewPager = (FullScreenViewPager)findViewById(R.id.fullscreenPager);
		pagerAdapter = new FullScreenPagerAdapter(this, dataSource, this);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOffscreenPageLimit(1);
		viewPager.setOnPageChangeListener(this);

		// Handover Action Modeller to handle action menu events
		itemActionHandler = new ActionsMenuController(savedInstanceState, this);

		offlineButton = findViewById(R.id.mainOfflineButton);
		offlineButton.setOnClickListener(this);

		shareButton = findViewById(R.id.mainShareButton);
		shareButton.setOnClickListener(this);

		starButton = findViewById(R.id.mainStarButton);
		starButton.setOnClickListener(this);

		moreActionsButton = findViewById(R.id.mainMoreActionsButton);
		moreActionsButton.setOnClickListener(this);

		findViewById(R.id.upButton).setOnClickListener(this);

		titlebar = (ViewGroup)findViewById(R.id.fullscreenTitlebar);
		footerbar = (ViewGroup)findViewById(R.id.fullscreenFooterbar);

		// Bars start hidden only when a saved state recorded them hidden; with no saved state they
		// start visible. getBoolean returns false for a missing key, so a bundle without the flag
		// also hides them.
		if (savedInstanceState != null && !savedInstanceState.getBoolean("STATE_TITLEBAR_VISIBILITY")) {
			setChromeVisible(false, false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		} else {
			setChromeVisible(true, false);
		}

		// Register Content Change Observers -related receiver
		receiver = new FullScreenActivityReceiver(this);
		IntentFilter filter = new IntentFilter("com.telteno.mobile.sync.offline.OfflineState.OFFLINE_STATE_CHANGED");
		filter.addAction("com.telteno.mobile.sync.ERROR_BROADCAST");
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		filter.addAction("sync.action.cache.changed");
		registerReceiver(receiver, filter);

	}

	@Override
	protected void onPause() {

		// Paired with setObserver in onResume, so data changes reach this activity only while it
		// is in the foreground.
		dataSource.removeObserver(this);
		super.onPause();

	}

	@Override
	protected void onDestroy() {

		// External cache files are cleared before the receiver registered in onCreate is
		// unregistered.
		FileUtil.clearExternalCache(this);

		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {

		super.onResume();

		// When the source has no visible items, the activity finishes and registers no observer.
		if (!finishIfNothingToShow()) {

			// Register for change notifications from the data source
			dataSource.setObserver(this);

			restorePagePosition();

			int lastPosition = dataSource.getTotalVisibleCount();
			viewPager.setCurrentItem(lastPosition);
		}
	}

	private boolean finishIfNothingToShow() {
		// A count of zero or below finishes the activity.
		boolean finished = dataSource.getVisibleCount() <= 0;

		if (finished) {
			Logger.log(TAG, "Nothing to show.");
			finish();
		}

		return finished;
	}

	public static void setDataSource(CacheWindow dataSource) {
		FullScreenActivity.dataSource = dataSource;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {

		// Save titlebar state
		outState.putBoolean("STATE_TITLEBAR_VISIBILITY", (titlebar.getVisibility() == View.VISIBLE ? true : false));

		super.onSaveInstanceState(stateHelper.saveState(outState));
	}

	@Override
	public final void onPageScrollStateChanged(final int state) { }

	@Override
	public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
		// Only the middle of a swipe counts as unsettled. For example, an offset of 0.5 disables
		// pages and marks the pager unsettled, while 0.1 changes nothing. Pages are re-enabled
		// only at an offset of exactly 0; pageSettled is restored only in onPageActivated.
		if (positionOffset > 0.2f && positionOffset < 0.8f) {
			pageSettled = false;
			pagerAdapter.setPageEnabled(false);
		} else if (positionOffset == 0) {
			pagerAdapter.setPageEnabled(true);
		}
	}

	@Override
	public final void onPageSelected(final int position) {

		Logger.log(TAG, "onPageSelected " + position);

		pagerAdapter.setCurrentPage(position);
		refreshActionButtons();

	}

	final void refreshActionButtons() {

		ContentMedia item = pagerAdapter.getActiveFile();

		stateHelper.updateViews(item);

        ((TextView)findViewById(R.id.fullscreenPosition))
                .setText(String.format(getString(R.string.BROWSE_POSITION), viewPager.getCurrentItem() + 1, dataSource.getVisibleCount()));
		boolean isOffline = OfflineState.isOffline();

		// While offline, only a container keeps the more-actions button enabled; share and star
		// are disabled for every item.
		moreActionsButton.setEnabled(item.isContainer() || !isOffline);
		shareButton.setEnabled(!isOffline);
		starButton.setEnabled(!isOffline);
		// With the availability check on, the offline button is also disabled for items already
		// stored offline.
		if (SyncSettings.isOfflineAvailabilityChecked()) {
			offlineButton.setEnabled(!isOffline && !FileUtil.isAvailableOffline(item));
		} else {
			offlineButton.setEnabled(!isOffline);
		}

        SyncApplication.getRegistry().clearSelections();
        SyncApplication.getRegistry().setSelected(dataSource.getLastItem(), true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upButton:
			finish();
			break;
		case R.id.mainOfflineButton:
		case R.id.mainShareButton:
		case R.id.mainStarButton:
		case R.id.mainMoreActionsButton:
			// Each of the four action buttons is passed to the actions controller with the current
			// folder. If the controller reports the action unhandled, the JUnit assertion throws;
			// so does a click from any view id not listed here.
			if (!itemActionHandler.handleMenuAction(v.getId(), this, dataSource.getFolder(), false)) {
				Assert.assertTrue(false);
			}
            refreshActionButtons();
			break;
		default:
			Assert.assertTrue(false);
			break;
		}
	}

	@Override
	public final void onPageActivated(final int position) {

		pageSettled = true;
		refreshActionButtons();

		Logger.log(TAG, "onPageCreated " + position);
		// Consumes a refresh that onChanged deferred while the pager was mid-swipe.
		if (pendingRefresh) {
			pendingRefresh = false;
			restorePagePosition();
		}
	}

	@Override
	public final void onActiveFile(final ContentMedia file) {
		// Disallow launching media in offline state,
		// unless it is a container
		if (!OfflineState.isOffline() || file.isContainer()) {
			launchingMedia = true;
			Intent i = new Intent(this, FullScreenMediaActivity.class);
			i.putExtra(FullScreenMediaActivity.mediaExtra, file);
            startActivity(i);
		}
	}

	@Override
	public final void onChanged() {

		// If all containers are pulled away, finish Activity
		if (!finishIfNothingToShow()) {

			// Refresh pages, which recalculates pager size and readjusts active
			// page
			if (pageSettled) {
				// While unsettled, the re-sync waits for onPageActivated, so the pager is not
				// rebuilt under a swipe in progress.
				restorePagePosition();
			} else {
				pendingRefresh = true;
			}
		}
	}

	private void restorePagePosition() {
		// notifyDataSetChanged runs before setCurrentItem so that the pager knows the new page
		// count before it moves to the active position.
		int activePosition = pagerAdapter.getActivePosition();
		// A negative active position falls back to the page taken from viewPager.getCurrentItem(), without
		// moving the pager.
		if (activePosition >= 0) {
			pagerAdapter.setCurrentPage(activePosition);

			pagerAdapter.notifyDataSetChanged();
			viewPager.setCurrentItem(activePosition);
			refreshActionButtons();
		} else {
			pagerAdapter.setCurrentPage(viewPager.getCurrentItem());
			pagerAdapter.notifyDataSetChanged();
			refreshActionButtons();
		}
	}

	public final void toggleChromeVisibility() {

		// The flag is cleared even when the toggle is skipped, so only one toggle is skipped per
		// launch.
		if (!launchingMedia && !isFinishing()) {
			if (titlebar.getVisibility() == View.VISIBLE) {
				setChromeVisible(false, true);
			} else {
				setChromeVisible(true, true);
			}
		}
		launchingMedia = false;
	}

	private void setChromeVisible(final boolean visible, boolean animated) {

		// The title bar's visibility is the source of truth. A request matching the current state
		// does nothing, which keeps repeated calls from replaying the animation.
		if (visible && titlebar.getVisibility() != View.VISIBLE) {
			titlebar.setVisibility(View.VISIBLE);
			footerbar.setVisibility(View.VISIBLE);
			setSystemUiVisible(visible);

			if (animated) {
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.fullscreen_actions_in_anim);
				titlebar.startAnimation(anim);
				footerbar.startAnimation(anim);
			}
		} else if (!visible && titlebar.getVisibility() == View.VISIBLE) {
			titlebar.setVisibility(View.GONE);
			footerbar.setVisibility(View.GONE);
			setSystemUiVisible(visible);

			if (animated) {
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.fullscreen_actions_out_anim);
				titlebar.startAnimation(anim);
				footerbar.startAnimation(anim);
			}
		}
	}

	// Dim and restore the system UI on Ice Cream Sandwich and upwards.
	private void setSystemUiVisible(final boolean visible) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (visible) {
				getWindow().getDecorView()
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			} else {
				getWindow().getDecorView()
						.setSystemUiVisibility(
								View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		}
	}

	///////////////////////////
    // OpenWith support
    ///////////////////////////

    final void dismissOpenWithDialog() {

    	// Dismissing and nulling the dialog lets the next onOpenWithProgress call build a fresh
    	// one.
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}

        OpenWithDownloader fragment =
        		(OpenWithDownloader)getSupportFragmentManager().findFragmentByTag("openWithFullscreen");
        if (fragment != null) {
            // commitAllowingStateLoss allows the removal even after the state has been saved.
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public final OpenWithDownloader getOpenWithDownloader() {

        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();

        OpenWithDownloader openWithFragment =
        		(OpenWithDownloader)fm.findFragmentByTag("openWithFullscreen");

        // The fragment is looked up by tag first, so repeated calls, or a fragment that outlived
        // recreation, reuse one downloader instead of adding a second.
        if (openWithFragment == null) {
        	openWithFragment = new OpenWithDownloader(this, this);

            fm.beginTransaction().add(openWithFragment, "openWithFullscreen").commit();
        }

        return openWithFragment;
    }

    @Override
    public final void onOpenIntentReady(final Intent i) {
    	
    	// The progress dialog and fragment are removed before the launch. If no app can handle the
    	// intent, an error dialog is shown.
    	try {
        	dismissOpenWithDialog();
        	startActivity(i);
    	} catch (ActivityNotFoundException e) {
    		SyncDialog.showDialog(this, "FullscreenActivityOpenWithError", getString(R.string.ERROR_NO_SUITABLE_PICKER));
    	}
    }

    @Override
    public final void onOpenWithFailed(String reason) {
    	dismissOpenWithDialog();
    	SyncDialog.showDialog(this, "FullscreenActivityOpenWithError", reason);
    }

	@Override
	public final void onOpenWithProgress(String label, long current, long total) {

		// The dialog is built once per download. It starts indeterminate and, from Honeycomb on,
		// without a number label.
		if (progressDialog == null) {

	        progressDialog = new ProgressDialog(new ContextThemeWrapper(this, R.style.DIALOG_THEME));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

	        progressDialog.setMessage(label);
	        progressDialog.show();

	        progressDialog.setOnCancelListener(
	        		new CancelListener(this));

	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            progressDialog.setProgressNumberFormat(null);
	        }
		}

		// Any current value of 0 or above switches the bar to determinate, shown in kilobytes; a
		// negative value keeps it indeterminate. For example, 1048576 of 5242880 bytes gives
		// progress 1024 of max 5120. Values below 1024 truncate to 0.
		if (-1 < current) {
			progressDialog.setIndeterminate(false);
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            progressDialog.setProgressNumberFormat("%d/%dkB");
	        }
			progressDialog.setMax((int)(total / 1024));
			progressDialog.setProgress((int)(current / 1024));
		}
	}
}
