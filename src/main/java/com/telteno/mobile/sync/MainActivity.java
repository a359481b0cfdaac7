/*
 * Runs the main screen: a side drawer, a toolbar of selection buttons, a search bar, a path bar, a
 * status cloud, and a main fragment slot that shows a grid, content streams, messages or contacts.
 * Navigation methods such as openFolder, openFilter and openDevice each build a fresh CacheWindow
 * and register it on GridFragment's static slots before openGrid shows it. Journal progress JSON
 * arrives through handleJournalProgress, which picks dialogs, migration, logout or backup by
 * status code. Updates that arrive while the activity is paused are queued and applied in
 * onResume. The top bars slide with touch scrolling through a static offset.
 */
package com.telteno.mobile.sync;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telteno.mobile.backend.login.ResultCallback;
import com.telteno.mobile.backend.media.AccountDetails;
import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.SyncError;
import com.telteno.mobile.sync.contacts.ContactsFragment;
import com.telteno.mobile.sync.contentstreams.ContentStreamsFragment;
import com.telteno.mobile.sync.database.CacheSelections;
import com.telteno.mobile.sync.database.CacheWindow;
import com.telteno.mobile.sync.database.SyncDatabase;
import com.telteno.mobile.sync.dialogs.MoreOptionsDialogFragment;
import com.telteno.mobile.sync.dialogs.OpenWithProvider;
import com.telteno.mobile.sync.drawer.SideDrawerAdapter;
import com.telteno.mobile.sync.externalsources.OpenWithCallbacks;
import com.telteno.mobile.sync.externalsources.OpenWithDownloader;
import com.telteno.mobile.sync.journal.JournalRetryRunnable;
import com.telteno.mobile.sync.journal.JournalProgressPreference;
import com.telteno.mobile.sync.messages.ChangeDefaultSmsAppActivity;
import com.telteno.mobile.sync.messages.MessagesFragment;
import com.telteno.mobile.sync.notification2.NotificationPreference;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.FileUtil;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.ScreenLayout;
import com.telteno.mobile.sync.util.StringUtils;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import org.json.JSONObject;

/**
 * The main activity with sidebar and drawer pane navigation.
 */
public class MainActivity extends FragmentActivity implements ResultCallback, SyncListener, OpenWithProvider,
		OpenWithCallbacks {
	/**
	 * Fragment tag of the open-with error dialog. onOpenIntentReady and onOpenWithFailed show it
	 * under this tag, and onStop dismisses it.
	 */
	public static final String MAIN_ACTIVITY_OPENWITH = "MainActivityOpenWithError";
	/**
	 * The value to trigger starting the settings activity by the intent
	 */
	public static final String EXTRA_SETTINGS = "com.telteno.sync.MainActivity.extra.settings";
	/**
	 * Boolean extra. When it is true, handleIntent shows the subscription-expired warning, and
	 * confirming that warning logs the user out.
	 */
	public static final String EXTRA_EXPIRED = "com.telteno.sync.MainActivity.extra.expired";
	/**
	 * Boolean extra. When it is true, handleIntent finishes this activity with no transition
	 * animation and starts StartupActivity.
	 */
	public static final String EXTRA_RESTART = "com.telteno.sync.MainActivity.extra.restart";

	/**
	 * The tag of the activity
	 */
	static private final String TAG = "MainActivity";

	/**
	 * Bundle key for the grid's first visible position, written in onSaveInstanceState and read
	 * back in onCreate.
	 */
	private static final String SELECTION = "MainActivity.selection";
	/**
	 * Only the path of this entry is used here: updateBarsForFolder compares folder paths against
	 * it to choose the sources sidebar item.
	 */
	public static final ContentMedia DEVICES_FOLDER = new ContentMedia("/me/files/devices", null, null, null, null,
			null, null, null, null, null, null, 0L, 0L);
	/**
	 * Static so that getStateHelper can hand the actions-menu controller to other classes; each
	 * onCreate replaces it with one bound to the new instance.
	 */
	static ActionsMenuController stateHelper;
	/**
	 * True from onPause until onResume. While it is set, refreshFragment does nothing and
	 * updateFragmentWithIds collects IDs into pendingFileIds instead of applying them.
	 */
	private boolean paused;
	/**
	 * Set by every onActivityResult. The next runBackupIfNeeded then skips one backup and clears
	 * the flag.
	 */
	private boolean skipNextBackup = false;
	FragmentNavigator fragmentNavigator;

	SideDrawerAdapter sidebarAdapter;
	StatusCloudView statusCloudView;
	private PathViewControl pathControl;
	private SearchBarView searchBar;
	private ImageView shareButton;
	private ImageView starButton;
	private ImageView moreActionsButton;
	private ImageView offlineButton;
	DrawerLayout drawerLayout;
	ExpandableListView drawerList;
	private ProgressDialog progressDialog;
	private ImageButton sideBarButton;
	/**
	 * First visible grid position. It is saved across recreation, reset to 0 on back navigation in
	 * the grid, and can be set from outside through setSelection.
	 */
	private int selection = 0;
	/**
	 * Index of the expanded drawer group, or -1 when selectSidebarIndex gets an id that the
	 * adapter does not contain.
	 */
	int sidebarGroupIndex = 0;
	/**
	 * Long file IDs received while paused. Being a set, it keeps each ID once however often it
	 * arrives before onResume drains it.
	 */
	private final Set pendingFileIds = new HashSet();
	private MainBroadcastReceiver broadcastReceiver = null;
	/**
	 * Selection registry of the application; updateButtonStates reads the counts and selected
	 * items from it.
	 */
	private final CacheSelections fileStats = SyncApplication.getRegistry();
	MenuItem hiddenFilesMenuItem;
	View helpOverlay;
	/**
	 * Negated scroll fraction of the main fragment at the previous touch event; dispatchTouchEvent
	 * moves the bars by the difference from it.
	 */
	private float lastTouchY;
	/**
	 * While true, translateBars ignores all offsets. lockBars sets it and the next ACTION_UP in
	 * dispatchTouchEvent clears it.
	 */
	private boolean barsLocked;
	/**
	 * Decided once in onCreate. It switches adjustPaddingForView between padding and margin and
	 * gates all bar animation.
	 */
	private boolean translucentBars;
	/**
	 * Current vertical shift of the top bars. translateBars keeps it between minus
	 * getTopBarOffset() and 0; it is static, so it outlives the instance.
	 */
	private static float barOffset = 0;
	private View actionsButtonLayout;
	private LinearLayout topLayout;

	/**
	 * Opens the grid filtered to the given device.
	 */
	final void openDevice(DeviceFolder device) {
		// The window is registered as the default before sources mode is turned on, then shown
		// with a back stack entry. Afterwards the device's files folder is looked up and selected,
		// but only if the main fragment is a GridFragment.
		FolderFilter filter = new FolderFilter();
		filter.setFolder(device);
		List filters = new ArrayList();
		filters.add(filter);
		CacheWindow window = new CacheWindow(((SyncApplication) getApplicationContext()).getPrimaryDatabase());
		window.setFilters(filters);
		GridFragment.setDefaultCacheWindow(window);
		window.enableSourcesMode();
		openGrid(window, true);
		ContentMedia folder = SyncDatabase.getFileByPath(device.getFilesPath(),
				((SyncApplication) SyncApplication.getAppContext()).getPrimaryDatabase());
		if (getMainFragment() instanceof GridFragment) {
			((GridFragment) getMainFragment()).selectItem(folder);
		} else {
			Logger.debug(TAG, "GridFragment is not active");
		}
	}

	/**
	 * Opens the grid filtered to the given content category.
	 */
	final void openContentType(FilterCategory type) {
		// Same steps as openDevice but with a category filter, and with no sources mode and no
		// item selection.
		CategoryFilter filter = new CategoryFilter();
		filter.selectCategory(type);
		List filters = new ArrayList();
		filters.add(filter);
		CacheWindow window = new CacheWindow(((SyncApplication) getApplicationContext()).getPrimaryDatabase());
		window.setFilters(filters);
		GridFragment.setDefaultCacheWindow(window);
		openGrid(window, true);
	}

	/**
	 * Handles the journal progress reported by the journal updater.
	 *
	 * @param progress the progress json
	 */
	final void handleJournalProgress(JSONObject progress) {
		// Fails with an assertion error on null, so callers must pass a JSON object, even an empty
		// one.
		Assert.assertNotNull("Null journal progress json.", progress);
		// A missing code reads as 0, which falls to the default branch; there it refreshes without
		// activity and is logged as "unhandled reqStatus: 0".
		int status = progress.optInt("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 0);
		boolean updateDone = false;
		boolean showActivity = false;
		switch (status) {
			// Status 1 only marks the update as done, with showActivity false; the shared block
			// after the switch does the refresh.
			case 1:
				updateDone = true;
				showActivity = false;
				break;
			// updateDone stays false for this status, so the journal state, devices and content
			// streams are updated here directly rather than in the shared block below.
			case 2:
				Logger.debug(TAG, "Received broadcast: STATUS_JOURNAL_DONE_NO_UPDATE");
				((SyncApplication) getApplication()).updateJournalState();
				((SyncApplication) getApplication()).updateDevices();
				((SyncApplication) getApplication()).updateContentStreams();
				((SyncApplication) getApplication()).onNoJournalUpdate();
				break;
			case 7:
				Logger.debug(TAG, "Received: STATUS_JOURNAL_PROGRESS");
				// Progress dialogs appear only when backup is disabled. A total of 0 or below
				// shows the preparing spinner; a total such as 120 with 30 downloaded hides the
				// spinner and shows a 30 of 120 progress dialog.
				if (!SyncSettings.isBackupEnabled()) {
					SyncDialog.dismissFragment(getSupportFragmentManager(), "com.telteno.sync.Dialog.journal_error");
					int downloaded = progress.optInt("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_DOWNLOADED", 0);
					int total = progress.optInt("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_TOTAL", 0);
					if (total <= 0) {
						SyncDialog.showSpinner(this, "com.telteno.sync.Dialog.journal.preparing",
								getString(R.string.LOADING_CONTENT));
					} else {
						SyncDialog.hideDialog(getSupportFragmentManager(), "com.telteno.sync.Dialog.journal.preparing");
						SyncDialog.showProgress(this, "com.telteno.sync.Dialog.journal",
								getString(R.string.LOADING_CONTENT), downloaded, total, null);
					}
				}
				break;
			// Device ID migration runs first. If a device name is stored but the stored ID is
			// empty or unknown to the database, the device is looked up by the data folder with
			// one leading slash removed ("/Phone" becomes "Phone"), and on a match its encoded key
			// and name are stored.
			case 8: {
				Logger.debug(TAG, "Received: STATUS_INITIAL_SYNC_COMPLETED");
				((SyncApplication) getApplication()).updateDevices();
				String deviceName = SyncSettings.getDeviceName();
				if (deviceName.length() <= 0) {
					Logger.debug("DeviceAPIMigrationHandler", "No name for device found.");
				} else {
					SQLiteDatabase database = ((SyncApplication) SyncApplication.getAppContext()).getPrimaryDatabase();
					String existingId = SyncSettings.getDeviceId();
					if (existingId.length() > 0 && SyncDatabase.getDeviceById(existingId, database) != null) {
						Logger.debug("DeviceAPIMigrationHandler", "Device found. No need to migrate.");
					} else {
						Logger.debug("DeviceAPIMigrationHandler", "Starting migration for device: " + deviceName);
						String dataFolder = SyncSettings.getDataFolder();
						Logger.debug("DeviceAPIMigrationHandler", "DataFolder: " + dataFolder);
						if (dataFolder.startsWith("/")) {
							dataFolder = dataFolder.substring(1);
						}
						DeviceFolder device = SyncDatabase.getDeviceByDataFolder(dataFolder, database);
						if (device != null) {
							Logger.debug("DeviceAPIMigrationHandler", "Device migration succeeded.");
							SyncSettings.setDeviceId(device.getEncodedKey());
							SyncSettings.setDeviceName(device.getName());
						} else {
							Logger.warn("DeviceAPIMigrationHandler", "No device found for folder: " + dataFolder);
						}
					}
				}
				// The ID is read again because the migration may have just written it. An empty ID
				// or one absent from the database counts as missing and triggers the logout
				// helper. The backup starts in every case.
				String deviceId = SyncSettings.getDeviceId();
				Logger.debug("DeviceDeletion", "Checking device existance for ID: " + deviceId);
				boolean deviceMissing;
				if (deviceId.length() == 0) {
					Logger.debug("DeviceDeletion", "Device ID not found");
					deviceMissing = true;
				} else if (SyncDatabase.getDeviceById(deviceId,
						((SyncApplication) SyncApplication.getAppContext()).getPrimaryDatabase()) == null) {
					Logger.debug("DeviceDeletion", "Device not found in cache.");
					deviceMissing = true;
				} else {
					deviceMissing = false;
				}
				if (deviceMissing) {
					LogoutHelper.logoutIfFolderMissing(this, false);
				}
				((SyncApplication) SyncApplication.getAppContext()).getBackupController()
						.startBackup(SyncApplication.getAppContext());
				// Marks the update done with showActivity true, so the shared block calls
				// refreshFragment(true).
				updateDone = true;
				showActivity = true;
				break;
			}
			case 11:
				Logger.debug(TAG, "Received: STATUS_DEVICE_REMOVED_ERROR");
				// Passes true here, while every other logoutIfFolderMissing call in this class
				// passes false.
				LogoutHelper.logoutIfFolderMissing(this, true);
				break;
			// Every other code first refreshes the fragment without activity and then chooses the
			// error handling. The HTTP error defaults to 0 and is appended to the fatal message;
			// for example, status 6 with HTTP 500 shows the fatal-failure text followed by "
			// (500)".
			default: {
				Logger.debug(TAG, "Journal request failed for MainActivity, code:" + status);
				refreshFragment(false);
				int httpError = progress.optInt("com.telteno.mobile.sync.journalupdater.FILELIST_HTTP_ERROR", 0);
				Logger.debug(TAG, "showFileListErrorDialog, reqStatus: " + status + ", http error: " + httpError);
				switch (status) {
					case 1:
					case 2:
					case 3:
						break;
					case 4:
						// Status 4 does not show a dialog; it starts a retry through
						// JournalRetryRunnable.
						new JournalRetryRunnable().startRetry(this);
						break;
					case 5:
						showJournalNetworkError(this, getString(R.string.STORAGE_FAILED));
						break;
					case 6:
						showJournalNetworkError(this,
								getString(R.string.ERROR_FATAL_FAILURE_AT_SYNC) + " (" + httpError + ")");
						break;
					case 9:
						// OutOfSyncResetListener handles the result of this warning by resetting
						// the local cache and refreshing the content store.
						SyncDialog.showWarningDialog(this, "com.telteno.sync.Dialog.journal_error",
								getString(R.string.ERROR_SERVER_AND_CLIENT_OUT_OF_SYNC), new OutOfSyncResetListener());
						break;
					case 10:
						// Status 10 produces no dialog here; it is reported as a client-side
						// broadcast error of type OUT_OF_DISK_SPACE.
						SyncError.broadcastError(ErrorClass.ERROR_CLASS_CLIENT_SIDE_ERROR,
								new SyncException("Cache write error, not enough memory", SyncErrorType.OUT_OF_DISK_SPACE));
						break;
					default:
						Logger.debug(TAG, "unhandled reqStatus: " + status);
						break;
				}
				break;
			}
		}
		// Reached only for statuses 1 and 8. Both journal dialogs are closed before the fragment
		// and status cloud refresh, and then the application state is updated.
		if (updateDone) {
			SyncApplication.onJournalUpdated();
			SyncDialog.hideDialog(getSupportFragmentManager(), "com.telteno.sync.Dialog.journal.preparing");
			SyncDialog.dismissDialog(getSupportFragmentManager(), "com.telteno.sync.Dialog.journal");
			refreshFragment(showActivity);
			refreshStatusCloud();
			Logger.debug(TAG, "Received: STATUS_JOURNAL_DONE_UPDATE");
			((SyncApplication) getApplication()).updateJournalState();
			((SyncApplication) getApplication()).updateDevices();
			((SyncApplication) getApplication()).updateContentStreams();
		}
		// This runs after every status, including the logout and error branches, so the stored
		// journal progress always ends up as an empty object.
		SyncSettings.setJournalProgress(new JSONObject());
	}

	/**
	 * Returns true only when the grid is the main fragment and its static cache window exists and
	 * has an app filter; any other fragment or a null window gives false.
	 */
	final boolean isGridFiltered() {
		boolean filtered = false;
		if (getMainFragment() instanceof GridFragment) {
			CacheWindow window = GridFragment.getCacheWindow();
			if (window != null) {
				filtered = window.hasAppFilter();
			}
		}
		return filtered;
	}

	final void showCreateFolderDialog() {
		String currentPath = getCurrentPath();
		// The suggested text is the current folder path plus "/", or the devices root when no grid
		// folder is open; CreateFolderQueryListener receives the entered path.
		SyncDialog.showEditTextDialog(this, "createfolder", "Create folder", "Please enter dir to create, starting with \"/\".",
				"ok", currentPath != null ? currentPath + "/" : "/me/files/devices", new CreateFolderQueryListener(this));
	}

	final void toggleHiddenFiles() {
		// The old flag is read before it is flipped, and the title names the action that undoes
		// the new state. For example, if hidden files were shown, they become hidden and the title
		// becomes "Show hidden files". hiddenFilesMenuItem must already have been set by
		// onPrepareOptionsMenu.
		boolean showing = SyncDatabase.isShowHiddenFiles();
		String title = showing ? "Show hidden files" : "Hide hidden files";
		hiddenFilesMenuItem.setTitle(title);
		SyncDatabase.setShowHiddenFiles(!showing);
		refreshFragment(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate");

		// The full setup runs only when the user is logged in, an email and token are stored and
		// the device is registered. Otherwise the intent extras are still handled and the activity
		// finishes. The sync listener and settings-extra steps after the else block run on both
		// paths.
		boolean usernamePasswordAndDeviceIdExists = SyncSettings.isLoggedIn()
				&& SyncSettings.getAccountEmail().length() != 0
				&& SyncSettings.getOneIdToken(this).length() != 0
				&& SyncSettings.isRegistered();

		if (!usernamePasswordAndDeviceIdExists) {
			Logger.error(TAG, "Tried to start MainActivity before all needed preferences were set.");
			handleIntent(getIntent());
			finish();
		} else {
			// Setup of BroadcastReceiver
			broadcastReceiver = new MainBroadcastReceiver(this);
			// A single receiver takes metadata progress and errors, error broadcasts, backup
			// service state, offline changes, cache changes, the close-action-menu broadcast from
			// sendCloseActionMenu, and the delete-selected action.
			IntentFilter updateFilter = new IntentFilter(
					"com.telteno.mobile.sync.METADATA_UPDATE_PROGRESS");
			updateFilter.addAction("com.telteno.mobile.sync.METADATA_UPDATE_ERROR");
			updateFilter.addAction("com.telteno.mobile.sync.ERROR_BROADCAST");
			updateFilter.addAction("sync.broadcast.servicestate.backup");
			updateFilter.addAction("com.telteno.mobile.sync.offline.OfflineState.OFFLINE_STATE_CHANGED");
			updateFilter.addAction("sync.action.cache.changed");
			updateFilter.addAction("com.telteno.sync.ActionMenu.close");
			updateFilter.addAction(MoreOptionsDialogFragment.DELETE_SELECTED_ACTION);
			// Handles the notification currently held by stateListener. statusCloudView is still
			// null at this point, so an "fsio:account" notice changes nothing here because of
			// refreshStatusCloud's null check.
			handleServiceAction(stateListener.getNotification());
			syncListener.register();
			registerReceiver(broadcastReceiver, updateFilter);

			setContentView(R.layout.main);

			try {
				// finish only schedules the close, so the view setup below still runs after a
				// failed navigator construction.
				fragmentNavigator = new FragmentNavigator(savedInstanceState, this);
			} catch (SyncIOException e) {
				Logger.error(TAG, e.getLocalizedMessage());
				finish();
			}

			// SIDE DRAWER
			drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawerList = (ExpandableListView) findViewById(R.id.left_drawer);
			drawerList.setScrollingCacheEnabled(false);
			drawerList.setGroupIndicator(null);

			sidebarAdapter = new SideDrawerAdapter(this);
			drawerList.setAdapter(sidebarAdapter);

			// Setup drawer element click handler
			drawerList.setOnGroupClickListener(new DrawerGroupClickListener(this));
			drawerList.setOnChildClickListener(new DrawerChildClickListener(this));

			sideBarButton = (ImageButton) findViewById(R.id.mainSideBarButton);
			sideBarButton.setOnClickListener(new ActionButtonListener(this));

			// Drawer width is the shorter screen side minus one button size and one padding,
			// capped at 320 dp. For example, at density 2, with a 720 px short side, 96 px button
			// and 16 px padding, the result is 608 px, which is under the 640 px cap.
			ViewGroup.LayoutParams params = drawerList.getLayoutParams();
			Display display = getWindowManager().getDefaultDisplay();
			int width = Math.min(display.getHeight(), display.getWidth());

			Resources resources = getResources();
			width = width
					- (resources.getDimensionPixelSize(R.dimen.BUTTON_SIZE) + resources
							.getDimensionPixelSize(R.dimen.PADDING_DIM));

			int maxWidth = (int) (320 * resources.getDisplayMetrics().density);
			params.width = (width > maxWidth) ? maxWidth : width;
			drawerList.setLayoutParams(params);
			drawerLayout.setFocusableInTouchMode(false);

			// Set the add_button_grid listeners
			actionsButtonLayout = findViewById(R.id.actionsButtonLayoutMain);
			actionsButtonLayout.setOnClickListener(buttonClickListener);
			findViewById(R.id.mainAddButton).setOnClickListener(buttonClickListener);

			offlineButton = (ImageView) findViewById(R.id.mainOfflineButton);
			offlineButton.setOnClickListener(buttonClickListener);

			shareButton = (ImageView) findViewById(R.id.mainShareButton);
			shareButton.setOnClickListener(buttonClickListener);

			starButton = (ImageView) findViewById(R.id.mainStarButton);
			starButton.setEnabled(false);
			starButton.setOnClickListener(buttonClickListener);

			moreActionsButton = (ImageView) findViewById(R.id.mainMoreActionsButton);
			moreActionsButton.setEnabled(false);
			moreActionsButton.setOnClickListener(buttonClickListener);

			View v = findViewById(R.id.mainProductNameImage);
			// Portrait only. The cast requires the product name image to sit in a layout whose
			// params carry margins.
			if (null != v && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				ViewGroup.LayoutParams lParams = v.getLayoutParams();
				ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) lParams;
				marginParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.PRODUCT_NAME_SPACING);
			}

			// No stored device name hands over to the logout helper; onActivityResult does the
			// same for request code 2.
			if (SyncSettings.getDeviceName().length() == 0) {
				LogoutHelper.logoutIfFolderMissing(this, false);
			}

			if (savedInstanceState != null) {
				selection = savedInstanceState.getInt(SELECTION);
			}

			((SyncApplication) getApplication()).getContentStore().refresh();
			// The controller is created before handleIntent and the help overlay, because the
			// expired and settings paths and later navigation use stateHelper.
			stateHelper = new ActionsMenuController(savedInstanceState, this);
			handleIntent(getIntent());
			if (!SyncSettings.hasSeenHelpOverlay()) {
				showHelpOverlay();
			}

			String currentPath = getCurrentPath();
			int headerId;

			// The Web devices folder selects the sync group and every other path selects the
			// devices group. selectSidebarIndex already expands the group; the lookup below
			// repeats it and also stores -1 when the id is absent.
			if (currentPath != null && currentPath.equals("/me/files/devices/Web")) {
				headerId = R.string.SIDEBAR_SYNC_TITLE;
			} else {
				headerId = R.string.SIDEBAR_DEVICES_TITLE;
			}

			selectSidebarIndex(headerId);
			// open appropriate group
			int index = sidebarAdapter.indexOfId(headerId);
			if (index >= 0) {
				drawerList.expandGroup(index);
			}
			sidebarGroupIndex = index;

			// view top row
			topLayout = (LinearLayout) findViewById(R.id.mainTopLayout);

			// status cloud view
			statusCloudView = (StatusCloudView) findViewById(R.id.status_cloud_view_grid);
			statusCloudView.attach(this);

			// search bar
			searchBar = (SearchBarView) findViewById(R.id.view_search_bar);
			searchBar.setListener(new SearchFilterListener(this));

			pathControl = (PathViewControl) findViewById(R.id.view_path_control);
			pathControl.setListener(new MainPathSelectedListener(this));

			// Bars become translucent on API 11 and above whenever the configured alpha percentage
			// string is anything other than "100". The same parsed alpha is then applied to the
			// title row, search bar, actions menu and path bar backgrounds.
			translucentBars = Build.VERSION.SDK_INT >= 11
					&& !"100".equals(getResources().getString(R.string.CONFIG_BAR_ALPHA_PERCENTAGE));
			if (translucentBars) {
				findViewById(R.id.mainTitleLayout).getBackground()
						.setAlpha(
								ScreenLayout.parseAlpha(getResources().getString(
										R.string.CONFIG_BAR_ALPHA_PERCENTAGE)));
				searchBar
						.getBackground()
						.setAlpha(
								ScreenLayout.parseAlpha(getResources().getString(
										R.string.CONFIG_BAR_ALPHA_PERCENTAGE)));
				findViewById(R.id.actionsMenuLayoutMain).getBackground()
						.setAlpha(
								ScreenLayout.parseAlpha(getResources().getString(
										R.string.CONFIG_BAR_ALPHA_PERCENTAGE)));
				pathControl
						.getBackground()
						.setAlpha(
								ScreenLayout.parseAlpha(getResources().getString(
										R.string.CONFIG_BAR_ALPHA_PERCENTAGE)));
			}
		}

		((SyncApplication) getApplication()).addSyncListener(this);

		// This runs even when the login check failed. Request code 1 is not one that
		// onActivityResult singles out, although any result still sets skipNextBackup.
		if (getIntent().hasExtra(EXTRA_SETTINGS)) {
			Intent i = new Intent(this, SettingsActivity.class);
			i.putExtra(EXTRA_SETTINGS, true);
			startActivityForResult(i, 1);
		}
	}

	/**
	 * With translucent bars the view keeps its position and gets a top padding equal to the bar
	 * height; otherwise a top margin is set, which requires MarginLayoutParams. A null view is
	 * ignored.
	 */
	public void adjustPaddingForView(View v) {
		if (v != null) {
			if (translucentBars) {
				v.setPadding(v.getPaddingLeft(), (int) getTopBarOffset(), v.getPaddingRight(), v.getPaddingBottom());
			} else {
				ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
				p.topMargin = (int) getTopBarOffset();
			}
		}
	}

	private float getTopBarOffset() {
		// Two title rows high, plus a third row while the path bar is visible; with 48 dp rows
		// that is 96 dp or 144 dp.
		float offset = 2 * getResources().getDimension(R.dimen.TITLE_ROW_HEIGHT);
		if (pathControl.getVisibility() == View.VISIBLE) {
			offset += getResources().getDimension(R.dimen.TITLE_ROW_HEIGHT);
		}
		return offset;
	}

	public final void closeSearchResults() {
		MainFragment fragment = getMainFragment();
		// Pops exactly one back stack entry, and only when the main fragment reports search
		// results.
		if (fragment != null && fragment.isSearchResults()) {
			Logger.debug(TAG, "closeSearchResultsFragment");
			getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * Shows the help text overlay
	 */
	final void showHelpOverlay() {
		helpOverlay = findViewById(R.id.helpOverlayMain);
		// The overlay view may be absent, but the done button is looked up and used without a null
		// check.
		if (helpOverlay != null) {
			helpOverlay.setVisibility(View.VISIBLE);
		}

		Button button = (Button) findViewById(R.id.helpOverlayDoneButton);
		button.setOnClickListener(new MainDismissClickListener(this));
	}

	/**
	 * Handles incoming intents.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// handleIntent runs before setIntent, so getIntent still returns the previous intent while
		// the new one is handled.
		super.onNewIntent(intent);
		handleIntent(intent);
		setIntent(intent);
	}

	/**
	 * Handles the restart, subscription expiry and settings extras of the intent.
	 */
	private void handleIntent(Intent intent) {
		// The restart path does not return early, so the expiry and settings checks below still
		// run on the finishing activity.
		if (intent.getBooleanExtra(EXTRA_RESTART, false)) {
			Logger.debug(TAG, "Restarting the MainActivity...");
			finish();
			overridePendingTransition(0, 0);
			Intent nextActivity = new Intent(this, StartupActivity.class);
			startActivity(nextActivity);
		}

		if (intent.getBooleanExtra(EXTRA_EXPIRED, false)) {
			Logger.info(TAG, "Validity check told there is no valid subscription, so logout.");
			SyncDialog.showWarningDialog(this, "com.telteno.mobile.sync.MainActivity.SUBCHECKDIALOG",
					getString(R.string.SUBSCRIPTION_EXPIRED_NOTIFICATION),
					new SyncDialog.SyncDialogListener() {
						@Override
						public void onDialogResult(int type) {
							((SyncApplication) SyncApplication.getAppContext()).getBackend().logout();
						}
					});
		}

		if (intent.hasExtra(EXTRA_SETTINGS)) {
			Intent i = new Intent(this, SettingsActivity.class);
			i.putExtra(EXTRA_SETTINGS, true);
			startActivityForResult(i, 1);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug(TAG, "onResume");

		paused = false;
		// Queued IDs are copied into a long array and applied in one call; for example, IDs 5 and
		// 9 queued while paused become invalidateCacheWindow([5, 9]). The set is then cleared.
		if (pendingFileIds.size() > 0) {
			long[] ids = new long[pendingFileIds.size()];
			Iterator iterator = pendingFileIds.iterator();
			for (int i = 0; i < ids.length; i++) {
				ids[i] = (Long) iterator.next();
			}
			updateFragmentWithIds(ids);
			pendingFileIds.clear();
		}
		OfflineState.sendUpdateBroadcast(this);

		List<Uri> contentList = UploadActivity.getPendingFiles();
		// Pending shares from UploadActivity are forwarded: one URI uses ACTION_SEND and several
		// use ACTION_SEND_MULTIPLE, with all URIs in EXTRA_STREAM. The pending list is cleared
		// before the start and this activity finishes, but the rest of onResume still runs.
		if (!contentList.isEmpty()) {
			Toast.makeText(this, R.string.FILE_TRANSFER_UPLOADING_LABEL,
					Toast.LENGTH_SHORT).show();
			Intent launchUpload = new Intent(this, UploadActivity.class);
			if (contentList.size() == 1) {
				launchUpload.setAction(Intent.ACTION_SEND);
			} else if (contentList.size() > 1) {
				launchUpload.setAction(Intent.ACTION_SEND_MULTIPLE);
			}

			ArrayList<Uri> uploadUris = new ArrayList<Uri>();
			uploadUris.addAll(contentList);
			launchUpload.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
					uploadUris);
			UploadActivity.clearPendingFiles();

			startActivity(launchUpload);
			finish();
		}

		// Do a subscription validity check.
		Logger.info(TAG, "We have to do a subscription validity test.");
		// The sync timer is started only when no login is in progress on the backend.
		if (((SyncApplication) SyncApplication.getAppContext()).getBackend().isLoginOngoing()) {
			Logger.warn(TAG, "Login in progress, no need for parallel check, postpone this");
		} else {
			((SyncApplication) getApplication()).startSyncTimer();
		}

		statusCloudView.refresh();

		resetBarsVisibility();
		// On KitKat and above, ChangeDefaultSmsAppActivity is started each time the activity
		// resumes with no backup pending.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !((SyncApplication) SyncApplication.getAppContext()).hasPendingBackup()) {
			ChangeDefaultSmsAppActivity.start(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Set to true on every start but back to false only in onDestroy, not in onStop.
		SyncApplication.debugMode = true;
		runBackupIfNeeded();

		if (!SyncSettings.isBackupEnabled()) {
			SyncApplication applicationContext = (SyncApplication) getApplication();
			applicationContext.getContentStore().refresh();
		}
	}

	private void runBackupIfNeeded() {
		SyncApplication context = (SyncApplication) getApplication();
		// startUebService runs on every call, before the backup decision. The backup starts only
		// if backup is enabled and no skip is pending; a pending skip is consumed here.
		context.startUebService();

		if (!skipNextBackup && SyncSettings.isBackupEnabled()) {
			context.getBackupController()
					.startBackup(getApplicationContext());
		} else {
			Logger.debug(TAG, "Skipping backup.");
			skipNextBackup = false;
		}
	}

	@Override
	protected void onStop() {
		// progressDialog is nulled so onOpenWithProgress builds a new one after a restart.
		SyncDialog.dismissDialog(getSupportFragmentManager(), "com.telteno.sync.Dialog.journal");
		SyncDialog.dismissFragment(getSupportFragmentManager(), "com.telteno.sync.Dialog.journal_error");
		SyncDialog.dismissFragment(getSupportFragmentManager(), MAIN_ACTIVITY_OPENWITH);
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onStop();
	}

	/**
	 * Called to make activity go through teardown procedures.
	 * <p>
	 * Registered broadcastReceivers and listeners are unregistered.
	 */
	@Override
	protected void onDestroy() {
		// The receiver is null when the login check failed in onCreate, so it is unregistered only
		// if it was registered. Both listeners are unregistered unconditionally.
		FileUtil.clearExternalCache(this);
		SyncApplication.debugMode = false;
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}

		stateListener.unregister();
		syncListener.unregister();

		((SyncApplication) getApplication()).removeSyncListener(this);

		super.onDestroy();
	}

	/**
	 * Store all user set values to a bundle when activity goes to background
	 * and can be terminated.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// The controller and navigator state are saved first. If a grid is showing, its first
		// visible position replaces selection before selection is written.
		stateHelper.saveState(outState);
		fragmentNavigator.saveState(outState);
		if (getMainFragment() instanceof GridFragment) {
			selection = ((GridFragment) getMainFragment()).getFirstVisiblePosition();
		}
		outState.putInt(SELECTION, selection);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Adds the "Create folder" and "Show hidden files" items when the test
	 * menu is enabled, otherwise toggles the side drawer.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		boolean handled = false;
		// On the normal path, the menu key opens or closes the drawer, and returning false keeps
		// any options menu from being shown. The test path rebuilds the menu each time with two
		// extra items.
		if (SyncApplication.isTestMenuEnabled()) {
			MenuInflater inflater = getMenuInflater();
			menu.clear();
			inflater.inflate(R.menu.main_menu, menu);

			MenuItem devModeItem = menu.add("Create folder");
			devModeItem.setOnMenuItemClickListener(new MainMenuItemClickListener(this));

			hiddenFilesMenuItem = menu.add(SyncDatabase.isShowHiddenFiles() ? "Hide hidden files" : "Show hidden files");
			hiddenFilesMenuItem.setOnMenuItemClickListener(new OptionsMenuItemListener(this));
			handled = true;
		} else {
			if (drawerLayout.isDrawerOpen(drawerList)) {
				drawerLayout.closeDrawer(drawerList);
			} else {
				drawerLayout.openDrawer(drawerList);
			}
		}

		return handled;
	}

	public final void updateButtonStates() {
		// No selection disables all four buttons. Offline, only more-actions can be enabled, and
		// only for a single container that is not a folder or collection. Online, for example, two
		// plain files enable all four, while any collection disables offline, share and star.
		int selectionCount = fileStats.getSelectionCount();
		if (selectionCount > 0) {
			int folderCount = fileStats.getSelectedFolderCount();
			int collectionCount = fileStats.getSelectedCollectionCount();
			boolean drmRestricted = SyncApplication.isDrmSharingPrevented();
			SyncApplication application = (SyncApplication) SyncApplication.getAppContext();
			int containerCount = 0;
			int cloudFolderCount = 0;
			for (final ContentMedia item : (Set<ContentMedia>) fileStats.getSelectedItems(application.getPrimaryDatabase())) {
				// Cloud-folder items are counted only when DRM sharing is prevented, and they
				// affect only the offline button.
				if (drmRestricted) {
					DeviceFolder fd = SyncDatabase.getDeviceByFolder(item.devicePath);
					if (fd != null && fd.isCloudFolder()) {
						cloudFolderCount++;
					}
				}
				if (item.isContainer()) {
					containerCount++;
				}
			}
			boolean hasFolders = folderCount > 0;
			boolean hasCollections = collectionCount > 0;
			boolean hasCloudFolders = cloudFolderCount > 0;
			boolean containerSingleSelect = 1 == selectionCount && containerCount > 0 && !hasFolders && !hasCollections;
			boolean onlyCollections = hasCollections && collectionCount == selectionCount;
			if (OfflineState.isOffline()) {
				offlineButton.setEnabled(false);
				shareButton.setEnabled(false);
				starButton.setEnabled(false);
				moreActionsButton.setEnabled(containerSingleSelect);
			} else {
				offlineButton.setEnabled(!hasCollections && !hasFolders && !hasCloudFolders);
				shareButton.setEnabled(!hasCollections);
				starButton.setEnabled(!hasCollections && !hasFolders);
				// The && binds tighter than ||, so more-actions is enabled when the selection is
				// only collections, or when it has neither folders nor collections.
				moreActionsButton.setEnabled(onlyCollections || !hasFolders && !hasCollections);
			}
		} else {
			offlineButton.setEnabled(false);
			shareButton.setEnabled(false);
			starButton.setEnabled(false);
			moreActionsButton.setEnabled(false);
		}
	}

	/**
	 * If user tries to return to the previous screen, finish the activity and
	 * return to previous one.
	 */
	@Override
	public void onBackPressed() {
		Logger.debug(TAG, "onBackPressed");

		MainFragment fragment = getMainFragment();
		resetBarsVisibility();
		// Back handling runs in order: close the drawer, then close the actions menu, then
		// navigate within the grid, and otherwise handle messages, contacts or fall back to the
		// default.
		if (drawerLayout.isDrawerVisible(drawerList)) {
			drawerLayout.closeDrawer(drawerList);
		} else if (stateHelper.isActionsMenuShown()) {
			stateHelper.toggleActionsMenu();
		} else if (fragment instanceof GridFragment) {
			selection = 0;
			String currentPath = getCurrentPath();
			if (currentPath != null) {
				// A parent path missing from the database, or the Web devices folder, returns to
				// content streams. At a backup point whose path is the one shown in the path bar,
				// the parent is replaced by the device's files folder, if that device is found.
				ContentMedia directory = SyncDatabase.getFileByPath(StringUtils.getParentPath(currentPath),
						((SyncApplication) SyncApplication.getAppContext()).getPrimaryDatabase());
				if (directory == null
						|| currentPath.equals("/me/files/devices/Web")) {
					showContentStreams();
				} else {
					boolean atPath = getCurrentFolder().getFullPath()
							.equals(pathControl.getPath());
					if (getCurrentFolder().isBackupPoint() && atPath) {
						DeviceFolder fd = SyncDatabase.getDeviceByDataFolder(getCurrentFolder().devicePath,
								((SyncApplication) SyncApplication.getAppContext()).getPrimaryDatabase());
						if (fd != null) {
							directory = SyncDatabase.getFileByPath(fd.getFilesPath(),
									((SyncApplication) SyncApplication.getAppContext()).getPrimaryDatabase());
						}
					}

					openFolder(directory, true);
				}
			} else {
				// With no current folder, the back action uses the first of these that applies: a
				// window with a parent folder returns to all files, search results lose search
				// focus, an empty back stack shows content streams, and otherwise the default back
				// runs.
				boolean atTopLevel = false;
				if (getMainFragment() instanceof GridFragment) {
					CacheWindow window = GridFragment.getCacheWindow();
					atTopLevel = window != null && window.hasParentFolder();
				}

				if (atTopLevel) {
					openAllFilesGrid();
				} else if (getMainFragment().isSearchResults()) { // if search results on top
					searchBar.clearSearchFocus();
				} else if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
					showContentStreams();
				} else {
					super.onBackPressed(); // default behaviour
				}
			}
		} else { // messages etc.
			// Messages and contacts always return to content streams instead of popping the back
			// stack.
			if (fragment instanceof MessagesFragment || fragment instanceof ContactsFragment) {
				showContentStreams();
			} else {
				super.onBackPressed(); // default behaviour
			}
		}
	}

	protected final ContentMedia getCurrentFolder() {
		// Returns null unless a grid is the main fragment and its static cache window exists.
		if (getMainFragment() instanceof GridFragment) {
			CacheWindow window = GridFragment.getCacheWindow();
			if (window != null) {
				return window.getFolder();
			}
		}
		return null;
	}

	final String getCurrentPath() {
		ContentMedia folder = getCurrentFolder();

		return folder != null ? folder.path : null;
	}

	/**
	 * Static, so any FragmentActivity can use it. It closes the journal dialogs before showing the
	 * error, and any dialog result resets and then refreshes the content store.
	 */
	public static void showJournalNetworkError(final FragmentActivity activity, String error) {
		Logger.debug(TAG, "showJournalNetworkErrorDialog: " + error);
		SyncDialog.dismissFragment(activity.getSupportFragmentManager(), "com.telteno.sync.Dialog.journal_error");
		SyncDialog.hideDialog(activity.getSupportFragmentManager(), "com.telteno.sync.Dialog.journal.preparing");
		SyncDialog.dismissFragment(activity.getSupportFragmentManager(), "com.telteno.sync.Dialog.journal");
		SyncDialog.showWarningDialog(activity, "com.telteno.sync.Dialog.journal_error", error,
				new SyncDialog.SyncDialogListener() {
					@Override
					public void onDialogResult(int which) {
						SyncApplication application = ((SyncApplication) SyncApplication.getAppContext());
						application.getContentStore().reset();
						application.getContentStore().refresh();
					}
				});
	}

	final MainFragment getMainFragment() {
		return (MainFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentLayoutMain);
	}

	public static ActionsMenuController getStateHelper() {
		return stateHelper;
	}

	final void refreshFragment(final boolean showActivity) {
		// Unlike updateFragmentWithIds, a refresh requested while paused is dropped, not queued.
		if (!paused) {
			MainFragment fragment = getMainFragment();
			if (fragment != null) {
				((MainFragment) fragment).refresh(showActivity, false);
			}
		}
	}

	final void refreshStatusCloud() {
		if (statusCloudView != null) {
			statusCloudView.update(((SyncApplication) getApplication()).getApiClient());
			statusCloudView.refresh();
		}
	}

	/**
	 * Updates fragment that is currently visible if there is one visible.
	 * While paused, the IDs are kept until the activity is resumed.
	 *
	 * @param multipleFiles multiple file IDs
	 */
	final void updateFragmentWithIds(long[] multipleFiles) {
		if (paused) {
			// A null array is ignored while paused; when not paused it is passed straight to the
			// fragment.
			if (multipleFiles != null) {
				for (long fileId : multipleFiles) {
					pendingFileIds.add(fileId);
				}
			}
		} else {
			MainFragment fragment = getMainFragment();
			if (fragment != null) {
				((MainFragment) fragment).invalidateCacheWindow(multipleFiles);
			}
		}
	}

	public final void refreshMainFragment() {
		MainFragment fragment = getMainFragment();
		// Views are invalidated first, and the toolbar buttons are then re-evaluated against the
		// current selection.
		if (fragment != null) {
			((MainFragment) fragment).invalidateViews();
		}
		updateButtonStates();
	}

	public final void setSelection(final int selection) {
		this.selection = selection;
	}

	/**
	 * This handler is for messages that tell us to refresh the UI.
	 *
	 * @param what the message
	 */
	final void handleServiceAction(String what) {
		// The four fsio file, device, metadata and list notices refresh the content store,
		// "fsio:account" refreshes the status cloud, and null, empty or other values do nothing.
		if (what != null && !what.isEmpty()) {
			if (what.equals("fsio:file")
					|| what.equals("fsio:device")
					|| what.equals("fsio:metadata")
					|| what.equals("fsio:list")) {
				SyncApplication context = (SyncApplication) getApplication();
				context.getContentStore().refresh();
			} else if (what.equals("fsio:account")) {
				refreshStatusCloud();
			}
		}
	}

	@Override
	public final void onResult(boolean valid) {
		// Reached as the subscription validation callback from onAccountInfoUpdated. The warning
		// uses the same tag and logout handler as the expired-intent path in handleIntent.
		if (valid) {
			SyncSettings.setSubscriptionExpired(false);
		} else {
			Logger.info(TAG, "Subscription validity check told there is no valid subscription, we have to logout.");
			SyncDialog.showWarningDialog(this, "com.telteno.mobile.sync.MainActivity.SUBCHECKDIALOG",
					getString(R.string.SUBSCRIPTION_EXPIRED_NOTIFICATION),
					new SyncDialog.SyncDialogListener() {
						@Override
						public void onDialogResult(int type) {
							((SyncApplication) SyncApplication.getAppContext()).getBackend().logout();
						}
					});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Set before the request code check. In the request-code-2 branch this means
		// runBackupIfNeeded only starts the service and clears the flag, without starting a
		// backup.
		skipNextBackup = true;
		if (requestCode == 2) {
			if (SyncSettings.getDeviceName().length() == 0) {
				LogoutHelper.logoutIfFolderMissing(this, false);
			} else {
				runBackupIfNeeded();
				((SyncApplication) getApplication()).getContentStore().refresh();
			}
		}

		// Result code 3 calls showSearchBar(null, false) on the controller, whatever the request
		// code was.
		if (resultCode == 3) {
			stateHelper.showSearchBar(null, false);
		}
	}

	/**
	 * Selects the item of side menu given as string resource id.
	 *
	 * @param id The item's resource id.
	 */
	public final void selectSidebarIndex(final int id) {
		// The id is marked checked even when it is absent from the adapter; only a found id
		// expands a group and becomes sidebarGroupIndex.
		sidebarAdapter.setCheckedId(id);
		int index = sidebarAdapter.indexOfId(id);

		if (index >= 0) {
			drawerList.expandGroup(index);
			sidebarGroupIndex = index;
		} else {
			sidebarGroupIndex = -1;
		}
	}

	/**
	 * Selects the item of side menu given as string.
	 *
	 * @param name The item's name.
	 */
	private void selectSidebarItem(String name) {
		// An id of 0 means the adapter knows no item with that title, and the selection is left
		// unchanged.
		int id = sidebarAdapter.getIdOfTitle(name);
		if (id != 0) {
			selectSidebarIndex(id);
		}
	}

	/**
	 * Builds a filter list with the given filter option.
	 */
	private static List buildFilterList(FilterOption option) {
		// Wraps a single file-type filter in the raw list form that CacheWindow.setFilters takes.
		FileTypeFilter filter = new FileTypeFilter();
		filter.setOption(option);
		List filters = new ArrayList();
		filters.add(filter);
		return filters;
	}

	/**
	 * Opens the grid with collections enabled.
	 */
	final void openAllFilesGrid() {
		// This is the window that back navigation returns to when a grid shows a collection with a
		// parent folder.
		CacheWindow window = new CacheWindow(((SyncApplication) getApplicationContext()).getPrimaryDatabase());
		window.enableCollections(true);
		GridFragment.setDefaultCacheWindow(window);
		openGrid(window, true);
	}

	/**
	 * Starts GridFragment.
	 *
	 * @param collection filtered collection.
	 * @param adding     if true, a backstack entry will be added
	 */
	public final void openFilter(final ContentMedia collection, final boolean adding) {
		CacheWindow window = new CacheWindow(((SyncApplication) getApplicationContext()).getPrimaryDatabase());
		// Only the favorites, shared and offline local lists get a filter (starred, shared or
		// offline). Any other collection gets none but still becomes the window's parent folder,
		// and the drawer highlights its path.
		if (collection.isFilterList()) {
			if (collection.path.equals("/locallist/favorites")) {
				window.setFilters(buildFilterList(FilterOption.FILTER_OPTION_STARRED));
			} else if (collection.path.equals("/locallist/shared")) {
				window.setFilters(buildFilterList(FilterOption.FILTER_OPTION_SHARED));
			} else if (collection.path.equals("/locallist/offline")) {
				window.setFilters(buildFilterList(FilterOption.FILTER_OPTION_OFFLINE));
			}
		}
		window.setParentFolder(collection);
		GridFragment.setDefaultCacheWindow(window);
		openGrid(window, adding);
		sidebarAdapter.selectCollection(collection.path);
	}

	/**
	 * Opens the given folder in the grid.
	 *
	 * @param folder The folder to show.
	 * @param adding if true, a new entry to backstack will be added
	 */
	public final void openFolder(final ContentMedia folder, final boolean adding) {
		// The window is registered as the default before sources mode and the folder are set. The
		// folder is set without refresh, and the folder is selected afterwards only when a
		// GridFragment is the main fragment.
		searchBar.activate();
		updateBarsForFolder(folder);

		CacheWindow window = new CacheWindow(((SyncApplication) getApplicationContext()).getPrimaryDatabase());
		GridFragment.setDefaultCacheWindow(window);
		window.enableSourcesMode();
		window.setFolderWithoutRefresh(folder);
		openGrid(window, adding);

		MainFragment fragment = getMainFragment();
		if (fragment instanceof GridFragment) {
			((GridFragment) fragment).selectItem(folder);
		} else {
			Logger.debug(TAG, "GridFragment is not active");
		}
	}

	/**
	 * Select home section menu item and create ContentStreams fragment to the
	 * FragmentLayout pane.
	 */
	public final void showContentStreams() {
		searchBar.activate();
		stateHelper.showSearchBar(null, false);
		stateHelper.setCurrentPath(null);

		resetBarsVisibility();
		// Does nothing when content streams are already shown, so repeated back presses do not
		// stack copies.
		if (!(getMainFragment() instanceof ContentStreamsFragment)) {
			try {
				fragmentNavigator.showFragmentDefault(ContentStreamsFragment.class.getName(), true, this);
			} catch (SyncIOException e) {
				Logger.debug(TAG, "Could not open ContentStreamsFragment: " + e.getMessage());
			}
		}
	}

	/**
	 * Shows the given cache window in a GridFragment.
	 *
	 * @param window the cache window to show
	 * @param adding if true, a backstack entry will be added
	 */
	public final void openGrid(CacheWindow window, boolean adding) {
		resetBarsVisibility();
		stateHelper.showSearchBar(null, false);
		// A null window only selects the sync sidebar item; otherwise the item whose title matches
		// the window's title is checked.
		if (window == null) {
			selectSidebarIndex(R.string.SIDEBAR_SYNC_TITLE);
		} else {
			String title = window.getTitle(this);
			if (title != null) {
				selectSidebarItem(title);
			} else {
				Logger.debug(TAG, "filter name was null, side panel item was not checked");
			}
		}

		// A window with an app filter is treated as search results: it goes into the search slot,
		// and an existing search-results fragment is popped at once so that only one sits on the
		// stack. Other windows go into the default slot.
		boolean searchResults = window.hasAppFilter();
		Bundle arguments = new Bundle();
		if (searchResults) {
			arguments.putBoolean("search_results", searchResults);
			GridFragment.setSearchCacheWindow(window);
			if (getMainFragment() != null && getMainFragment().isSearchResults()) {
				getSupportFragmentManager().popBackStackImmediate();
			}
		} else {
			GridFragment.setDefaultCacheWindow(window);
		}

		boolean noFolder = window.getFolder() == null;
		try {
			fragmentNavigator.showFragment(GridFragment.class.getName(), arguments, adding, this, noFolder);
		} catch (SyncIOException e) {
			Logger.debug(TAG, "Could not open GridFragment: " + e.getMessage());
		}
	}

	public static void sendCloseActionMenu() {
		// Goes out as a broadcast, so the receiver registered in onCreate picks it up.
		Intent open = new Intent("com.telteno.sync.ActionMenu.close");
		SyncApplication.getAppContext().sendBroadcast(open);
	}

	/**
	 * Closes the actions menu and runs the action once it is closed: after the hide animation when
	 * animate is set and the menu is open, otherwise at once.
	 */
	public final void queueAction(final ActionCallback action, final boolean animate) {
		// With animation requested and the menu open, the controller gets the action to run when
		// the hide ends; otherwise the menu is hidden and the action completes at once.
		if (animate && stateHelper.isActionsMenuShown()) {
			stateHelper.showSearchBar(action, true);
		} else {
			stateHelper.showSearchBar(null, false);
			action.onComplete();
		}
	}

	/**
	 * Shared by all toolbar buttons. Field initializers run before onCreate, so it exists when the
	 * buttons are wired.
	 */
	private final View.OnClickListener buttonClickListener =
			new ToolbarClickListener(this);

	public final void updateBarsForFolder(ContentMedia folder) {
		resetBarsVisibility();
		// The devices root selects the sources item. Device folders select the sidebar id equal to
		// the device name's hash code. A null folder, or a device missing from the database, ends
		// in the caught NullPointerException and only a log line.
		pathControl.setPath(folder);

		if (folder != null &&
				folder.path != null &&
				folder.path.equals(DEVICES_FOLDER.path)) {
			selectSidebarItem(getString(R.string.SIDEBAR_SOURCES_TITLE));
		} else {
			try {
				selectSidebarIndex(SyncDatabase.
						getDeviceByFolder((folder.devicePath)).getName().hashCode());
			} catch (NullPointerException exception) {
				Logger.debug(TAG, "Device was Web folder or did not exist");
			}
		}
	}

	public final void syncSidebarSelection() {
		MainFragment fragment = getMainFragment();
		// Re-checks the drawer item for the main fragment: home for content streams, the window
		// title for a grid, and nothing for other fragments.
		if (fragment instanceof ContentStreamsFragment) {
			selectSidebarIndex(R.string.SIDEBAR_HOME_TITLE);
		} else if (fragment instanceof GridFragment) {
			String title = GridFragment.getCacheWindow().getTitle(this);
			selectSidebarItem(title);
		}
	}

	@Override
	public final void onAccountInfoUpdated(AccountDetails details) {
		((SyncApplication) SyncApplication.getAppContext()).getBackend().validateSubscription(this, details);
	}

	/**
	 * Both are created with the instance; stateListener feeds handleServiceAction in onCreate, and
	 * both are unregistered in onDestroy.
	 */
	private final NotificationPreference stateListener = new SearchQueryListener(this);
	private final JournalProgressPreference syncListener = new JsonResponseCallback(this);

	final void dismissOpenWithDownloader() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// commitAllowingStateLoss lets the removal go through even after instance state was saved.
		OpenWithDownloader downloader = (OpenWithDownloader) getSupportFragmentManager().findFragmentByTag("openWith");
		if (downloader != null) {
			getSupportFragmentManager().beginTransaction().remove(downloader).commitAllowingStateLoss();
		}
	}

	/* ************************************************************************
	 * OpenWithProvider
	 * ***********************************************************************/

	@Override
	public final OpenWithDownloader getOpenWithDownloader() {
		FragmentManager fm = getSupportFragmentManager();
		// Reuses the retained downloader under the "openWith" tag, and adds a new one only when
		// none is attached.
		OpenWithDownloader downloader = (OpenWithDownloader) fm.findFragmentByTag("openWith");

		if (downloader == null) {
			downloader = new OpenWithDownloader(this, this);
			fm.beginTransaction().add(downloader, "openWith").commit();
		}
		return downloader;
	}

	/* ************************************************************************
	 * OpenWithCallbacks
	 * ***********************************************************************/

	@Override
	public final void onOpenIntentReady(final Intent intent) {
		try {
			// The downloader and progress dialog are cleared before the start; if no app can
			// handle the intent, the error dialog is shown instead.
			dismissOpenWithDownloader();
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			SyncDialog.showDialog(this,
					MAIN_ACTIVITY_OPENWITH,
					getString(R.string.ERROR_NO_SUITABLE_PICKER));
		}
	}

	@Override
	public final void onOpenWithFailed(final String message) {
		// The failure message is shown first, and the downloader and progress dialog are then torn
		// down.
		SyncDialog.showDialog(this,
				MAIN_ACTIVITY_OPENWITH, message);
		dismissOpenWithDownloader();
	}

	@Override
	public final void onOpenWithProgress(final String message, final long done, final long total) {
		// The dialog is created once, indeterminate and with no number text. A done value of -1
		// keeps it that way; any value of 0 or more switches to kilobytes with truncation, so
		// 512000 of 2048000 bytes shows 500/2000kB.
		if (progressDialog == null) {
			ContextThemeWrapper contextWithHighContrast = new ContextThemeWrapper(this, R.style.DIALOG_THEME);
			progressDialog = new ProgressDialog(contextWithHighContrast);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setIndeterminate(true);
			progressDialog.setMax(0);
			progressDialog.setProgress(0);
			progressDialog.setMessage(message);
			progressDialog.show();
			progressDialog.setOnCancelListener(new DialogCancelListener(this));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				progressDialog.setProgressNumberFormat(null);
			}
		}

		if (-1 < done) {
			progressDialog.setIndeterminate(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				progressDialog.setProgressNumberFormat("%d/%dkB");
			}
			progressDialog.setMax((int) (total / 1024));
			progressDialog.setProgress((int) (done / 1024));
		}
	}

	private boolean isBarAnimationEnabled() {
		// Requires API 12 or higher, and translucent bars.
		return Build.VERSION.SDK_INT >= 12 && translucentBars;
	}

	private void resetBarsVisibility() {
		Logger.debug(TAG, "resetBarsVisibility");
		// The offset is zeroed first, so translateBars moves the bars fully into view without
		// animation unless they are locked.
		barOffset = 0;
		translateBars(false, 0);
	}

	private void translateBars(boolean animate, float offset) {
		if (isBarAnimationEnabled()) {
			if (!barsLocked) {
				barOffset += offset;
				// The offset accumulates and is clamped. For example, with a 96 px bar height, a
				// current offset of -80 and a move of -40 give -120, which is clamped to -96. The
				// top bars rise by the same amount the status cloud sinks.
				barOffset = Math.max(-getTopBarOffset(), barOffset);
				barOffset = Math.min(0, barOffset);
				topLayout.clearAnimation();
				statusCloudView.clearAnimation();
				topLayout.setTranslationY(barOffset);
				statusCloudView.setTranslationY(-barOffset);
				if (animate) {
					// On release, the bars snap fully shown if the last move was downward or the
					// scroll fraction is under half the bar height, and fully hidden otherwise.
					if (offset >= 0 || getMainFragment().getScrollFraction() < getTopBarOffset()/2) {
						barOffset = 0;
					} else {
						barOffset = -getTopBarOffset();
					}
					topLayout.animate().y(barOffset);
					statusCloudView.animate().y(
							findViewById(R.id.fragmentLayoutMain).getHeight() - statusCloudView.getHeight() - barOffset);
				}
			}
		}
	}

	public final void lockBars() {
		barsLocked = true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The keyboard is hidden on every touch. Down records the position, move and scroll shift
		// the bars by the change, and up snaps them with animation and unlocks them.
		searchBar.hideKeyboard();
		if (isBarAnimationEnabled()) {
			float scrollFraction = -getMainFragment().getScrollFraction();
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				lastTouchY = scrollFraction;
			}
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				translateBars(true, scrollFraction - lastTouchY);
				barsLocked = false;
			}
			if (ev.getActionMasked() == MotionEvent.ACTION_MOVE || ev.getActionMasked() == MotionEvent.ACTION_SCROLL) {
				translateBars(false, scrollFraction - lastTouchY);
				lastTouchY = scrollFraction;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

}
