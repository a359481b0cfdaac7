/*
 * Drives the signed-in main screen through its views and checks what it shows, against an account
 * seeded on the stub server. newUserWithContent builds the account and stores its name in preset.
 * newUserName then hands that name to the inherited sign-in, so the seeded account is the one that
 * opens. Helpers read or tap the grid, drawer, path bar and status cloud, and pump the driver
 * after each tap so the app handles it before the next check. Checks poll with waitFor because the
 * app loads from the server asynchronously. Later steps change the server account or the simulated
 * network and expect the open screen to follow.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telteno.mobile.sync.contentstreams.ContentStreamsFragment;
import com.telteno.mobile.sync.dialogs.QuotaStatusDialogFragment;
import com.telteno.mobile.sync.drawer.DrawerItem;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.ContentAccount;

/**
 * The main screen, from the program's start against the stub server: content streams, the
 * drawer, browsing the devices' folders, filters, search, the status cloud and the changes that
 * reach the open screen.
 */
public class MainScreenTest extends AppTestCase {

	/**
	 * Name chosen by newUserWithContent before sign-in; while null, newUserName falls back to the
	 * base class.
	 */
	private String preset;
	private MainActivity main;

	@Override
	protected String newUserName() {
		// Returning the preset name makes signIn() open the account that was seeded on the server,
		// not a fresh empty one.
		return preset != null ? preset : super.newUserName();
	}

	/**
	 * A new user whose other device "Laptop" holds a file of each category in folders, and who has
	 * a collection "Trip"; signIn() takes this user.
	 */
	private ContentAccount newUserWithContent() {
		// Stored in preset before any sign-in, so the next signIn() uses exactly this account.
		preset = super.newUserName();
		ContentAccount server = AppTestCase.server.account(preset);
		server.addDevice("Laptop", "pc", "windows");
		server.addFolder("/devices/Laptop/Photos/Summer");
		// The values addFile returns for the photo and the clip are passed to addCollection, so
		// "Trip" holds exactly those two files.
		String photo = server.addFile("/devices/Laptop/Photos/a.jpg", new byte[] { 1, 2, 3 });
		server.addFile("/devices/Laptop/Photos/Summer/b.jpg", new byte[] { 4, 5 });
		String clip = server.addFile("/devices/Laptop/Videos/clip.mp4", new byte[] { 6 });
		server.addFile("/devices/Laptop/Music/song.mp3", new byte[] { 7 });
		server.addFile("/devices/Laptop/Docs/report.pdf", new byte[] { 8 });
		// data.xyz lies directly under the device folder, so it appears both in the "other" stream
		// and among the device's top-level grid items.
		server.addFile("/devices/Laptop/data.xyz", new byte[] { 9 });
		server.addCollection("Trip", photo, clip);
		return server;
	}

	/** Signs in to the main screen and waits for the home streams. */
	private void openMain() {
		main = signIn();
		// The photo stream reads "Show all (2)" because Photos holds a.jpg and Summer/b.jpg;
		// seeing it marks the home streams as loaded.
		waitFor("streams", () -> screenTexts().contains("Show all (2)"));
	}

	private void signInWithContent() {
		newUserWithContent();
		openMain();
	}

	/** The names of the items the grid of the main fragment shows, in order. */
	private List<String> gridItems() {
		List<String> names = new ArrayList<String>();
		View fragment = main.getMainFragment().getView();
		// Each lookup tolerates a missing view, grid or adapter, and the result is then an empty
		// list, so a waitFor on it keeps polling instead of throwing.
		GridView grid = fragment == null ? null : (GridView) fragment.findViewById(R.id.grid);
		ListAdapter adapter = grid == null ? null : grid.getAdapter();
		// A hidden grid also counts as empty, so a grid left behind another screen cannot satisfy
		// a wait.
		for (int i = 0; adapter != null && grid.getVisibility() == View.VISIBLE && i < adapter.getCount(); i++) {
			// Reading the name requires the FileGridAdapter cast; any other adapter type would
			// throw ClassCastException.
			names.add(((FileGridAdapter) adapter).getItemAt(i).name);
		}
		return names;
	}

	private void waitForGrid(String... names) {
		List<String> expected = Arrays.asList(names);
		// The fragment type check excludes the home streams. Equal size plus containsAll ignores
		// order: expecting [a.jpg, b.jpg] matches a grid of [b.jpg, a.jpg] but not [a.jpg, b.jpg,
		// c.jpg]. With no names the condition waits for an empty grid.
		waitFor("grid " + expected, () -> main.getMainFragment() instanceof GridFragment
				&& gridItems().containsAll(expected) && gridItems().size() == expected.size());
	}

	/** Taps the grid item of the given name. */
	private void tapGridItem(String name) {
		GridView grid = main.getMainFragment().getView().findViewById(R.id.grid);
		int position = gridItems().indexOf(name);
		// A name not in the grid fails here, and the message lists the grid's current items.
		assertTrue(name + " in " + gridItems(), position >= 0);
		grid.performItemClick(null, position, 0);
		driver.pump();
	}

	/** Taps a drawer row: the group of the given title id, or its row of the given title. */
	private void tapDrawer(int groupId, String child) {
		ExpandableListView list = main.drawerList;
		// Maps the group's title string id to its index in the drawer adapter, so tests do not
		// depend on group order.
		int group = main.sidebarAdapter.indexOfId(groupId);
		// With a null child this packed position taps the group header itself.
		long position = ExpandableListView.getPackedPositionForGroup(group);
		if (child != null) {
			// The group is expanded first so its child rows become part of the list's flat
			// positions that performItemClick takes.
			list.expandGroup(group);
			assertTrue(child + " in " + drawerRows(groupId), drawerRows(groupId).contains(child));
			// The child index follows the order of the titles that drawerRows returns.
			position = ExpandableListView.getPackedPositionForChild(group, drawerRows(groupId).indexOf(child));
		}
		list.performItemClick(null, list.getFlatListPosition(position), 0);
		driver.pump();
	}

	private void tapDrawer(int groupId, int childId) {
		// Resolves the child's string resource to its text, because rows are matched by title.
		tapDrawer(groupId, main.getString(childId));
	}

	/** The titles of a drawer group's rows. */
	private List<String> drawerRows(int groupId) {
		int group = main.sidebarAdapter.indexOfId(groupId);
		List<String> titles = new ArrayList<String>();
		for (int c = 0; c < main.sidebarAdapter.getChildrenCount(group); c++) {
			// Each child is cast to DrawerItem to read its title.
			titles.add(((DrawerItem) main.sidebarAdapter.getChild(group, c)).getTitle());
		}
		return titles;
	}

	private List<String> screenTexts() {
		return AppDriver.texts(main.getWindow().getDecorView());
	}

	@Test
	public void homeShowsAStreamPerCategoryAndOpensItsGrid() {
		signInWithContent();
		// Each stream must show its own file next to its title; the photo stream is checked by its
		// item count.
		waitFor("a stream per category with its files", () -> streamShows("Select photos", "Show all (2)")
				&& streamShows("Select videos", "clip") && streamShows("Select music", "song")
				&& streamShows("Select documents", "report") && streamShows("Select other", "data"));

		streamTitle("Select videos").performClick();
		waitForGrid("clip.mp4");
		// Back must return to the home streams before the photo stream's title can be found again.
		driver.back();
		waitFor("home again", () -> main.getMainFragment() instanceof ContentStreamsFragment);
		streamTitle("Select photos").performClick();
		waitForGrid("a.jpg", "b.jpg");
	}

	/** The clickable title row of the home stream of the given title, or null. */
	private View streamTitle(String title) {
		ArrayList<View> found = new ArrayList<View>();
		main.getMainFragment().getView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
		// The clickable row is the parent of the first view whose text matches the title; null
		// when no title matches.
		return found.isEmpty() ? null : (View) found.get(0).getParent();
	}

	/** Whether the home stream of the given title is shown with a text that contains the given one. */
	private boolean streamShows(String title, String text) {
		View titleRow = streamTitle(title);
		ArrayList<View> found = new ArrayList<View>();
		if (titleRow != null) {
			((View) titleRow.getParent()).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		}
		// Requires the first match to be shown, so a text that exists only in a hidden view does
		// not count.
		return !found.isEmpty() && found.get(0).isShown();
	}

	@Test
	public void drawerListsItsRowsAndOpensTheirScreens() {
		signInWithContent();
		tapDrawer(R.string.SIDEBAR_HOME_TITLE, R.string.FILTERS_SELECT_PHOTOS_TITLE);
		waitForGrid("a.jpg", "b.jpg");
		tapDrawer(R.string.SIDEBAR_HOME_TITLE, R.string.FILTERS_SELECT_VIDEOS_TITLE);
		waitForGrid("clip.mp4");
		tapDrawer(R.string.SIDEBAR_HOME_TITLE, R.string.FILTERS_SELECT_MUSIC_TITLE);
		waitForGrid("song.mp3");
		tapDrawer(R.string.SIDEBAR_HOME_TITLE, R.string.FILTERS_SELECT_DOCUMENTS_TITLE);
		waitForGrid("report.pdf");
		tapDrawer(R.string.SIDEBAR_HOME_TITLE, R.string.FILTERS_SELECT_OTHER_TITLE);
		waitForGrid("data.xyz");
		// Sources lists the other device and this phone, in that order.
		assertEquals(Arrays.asList("Laptop", "My phone"), drawerRows(R.string.SIDEBAR_SOURCES_TITLE));
		tapDrawer(R.string.SIDEBAR_SOURCES_TITLE, "Laptop");
		waitForGrid("Photos", "Videos", "Music", "Docs", "data.xyz");
		// A null child taps the group header, which opens the sources grid with both devices.
		tapDrawer(R.string.SIDEBAR_SOURCES_TITLE, (String) null);
		waitForGrid("Laptop", "My phone");
		tapDrawer(R.string.COLLECTIONS, "Trip");
		waitForGrid("a.jpg", "clip.mp4");

		tapDrawer(R.string.SIDEBAR_SYNC_TITLE, (String) null);
		// The sync row opens an empty grid, and the current path shows which folder it opened.
		waitForGrid();
		assertEquals("/me/files/devices/Web", main.getCurrentPath());

		// About, Help and Account are drawer rows only when no feedback address is configured;
		// with one they open from the settings.
		tapDrawer(R.string.SIDEBAR_SETTINGS_TITLE, (String) null);
		driver.waitForActivity(SettingsActivity.class);
		driver.back();
		// Back from settings must return to the main activity, since settings open as a separate
		// activity.
		driver.waitForActivity(MainActivity.class);
	}

	/** The texts of the path bar. */
	private List<String> pathBar() {
		return AppDriver.texts(main.findViewById(R.id.view_path));
	}

	private void tapPath(String name) {
		ArrayList<View> found = new ArrayList<View>();
		main.findViewById(R.id.view_path).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		driver.pump();
	}

	@Test
	public void browsesFoldersWithThePathBarAndTheBackKey() {
		signInWithContent();
		// The path bar's root label is read from resources, so the checks hold in any locale.
		String sources = main.getString(R.string.GRIDVIEW_SOURCES_TITLE);
		tapDrawer(R.string.SIDEBAR_SOURCES_TITLE, (String) null);
		waitForGrid("Laptop", "My phone");
		tapGridItem("Laptop");
		waitForGrid("Photos", "Videos", "Music", "Docs", "data.xyz");
		tapGridItem("Photos");
		waitForGrid("Summer", "a.jpg");
		tapGridItem("Summer");
		waitForGrid("b.jpg");
		// Segments alternate with " > " separators, with the sources root first.
		assertEquals(Arrays.asList(sources, " > ", "Laptop", " > ", "Photos", " > ", "Summer"), pathBar());

		// Tapping a middle segment jumps straight to that folder and drops the deeper segments.
		tapPath("Laptop");
		waitForGrid("Photos", "Videos", "Music", "Docs", "data.xyz");
		assertEquals(Arrays.asList(sources, " > ", "Laptop"), pathBar());
		tapGridItem("Photos");
		waitForGrid("Summer", "a.jpg");
		tapGridItem("Summer");
		waitForGrid("b.jpg");

		// Each back press climbs one folder; after the sources grid, back leads to the home
		// streams.
		driver.back();
		waitForGrid("Summer", "a.jpg");
		driver.back();
		waitForGrid("Photos", "Videos", "Music", "Docs", "data.xyz");
		driver.back();
		waitForGrid("Laptop", "My phone");
		driver.back();
		waitFor("home", () -> main.getMainFragment() instanceof ContentStreamsFragment);
	}

	@Test
	public void starredSharedAndLocalListsNarrowTheFiles() throws Exception {
		ContentAccount server = newUserWithContent();
		// One starred photo and one shared song are set on the server before sign-in, so the
		// favorites and shared lists each expect exactly one file.
		server.setUserMetadata("/devices/Laptop/Photos/a.jpg", new JSONObject().put("starred", "true"));
		server.shareFiles("/devices/Laptop/Music/song.mp3");
		openMain();
		tapDrawer(R.string.COLLECTIONS, R.string.FILTERS_SELECT_FAVORITES_TITLE);
		waitForGrid("a.jpg");
		tapDrawer(R.string.COLLECTIONS, R.string.FILTERS_SELECT_SHARED_TITLE);
		waitForGrid("song.mp3");

		// report.pdf is made available offline: long press, the offline button, OK.
		tapDrawer(R.string.SIDEBAR_HOME_TITLE, R.string.FILTERS_SELECT_DOCUMENTS_TITLE);
		waitForGrid("report.pdf");
		GridView grid = main.getMainFragment().getView().findViewById(R.id.grid);
		// The long-click listener is invoked directly on position 0, the only item, report.pdf,
		// which selects it for the action buttons.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		driver.pump();
		main.findViewById(R.id.mainOfflineButton).performClick();
		clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
		// The local list then holds only the file just made available offline.
		tapDrawer(R.string.COLLECTIONS, R.string.FILTERS_SELECT_LOCALS_TITLE);
		waitForGrid("report.pdf");
	}

	@Test
	public void searchShowsMatchingFilesAddsThemToHomeAndAnEmptyQueryClearsIt() {
		signInWithContent();
		SearchField field = main.findViewById(R.id.search_field);
		// Setting the text alone starts the search; "rep" matches only report.pdf.
		field.setText("rep");
		waitForGrid("report.pdf");
		assertTrue(main.getMainFragment().isSearchResults());
		View add = main.findViewById(R.id.image_button_add_stream);
		assertEquals(View.VISIBLE, add.getVisibility());
		// Adding the search as a stream must survive clearing the query, after which the button
		// hides again.
		add.performClick();
		field.setText("");
		waitFor("home", () -> main.getMainFragment() instanceof ContentStreamsFragment);
		assertEquals(View.GONE, add.getVisibility());
		String results = main.getString(R.string.FILTER_SEARCH_SEARCH_RESULTS_TITLE_ANDROID);
		waitFor("the search as a stream", () -> streamShows(results, "report"));
	}

	/** The text the status cloud shows now. */
	private String statusText() {
		ViewFlipper flipper = main.findViewById(R.id.status_text_flipper);
		// The flipper's current child is read as a TextView; a child of another type would throw
		// ClassCastException.
		return String.valueOf(((TextView) flipper.getCurrentView()).getText());
	}

	/** Taps the status cloud and returns the dialog it opens. */
	private DialogFragment tapStatusCloud() {
		main.findViewById(R.id.status_clickable_layout).performClick();
		driver.pump();
		// The quota dialog and the offline dialog share this tag, so callers check which dialog
		// they got.
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SyncStatusDialog");
		assertTrue(dialog.getDialog().isShowing());
		return dialog;
	}

	/** The phone's network goes or comes back, as Android reports it. */
	private void setNetwork(boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means disconnected; otherwise a connected Wi-Fi network is
		// reported. The broadcast tells the app's receivers.
		shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		AppDriver.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		driver.pump();
	}

	@Test
	public void statusCloudShowsQuotaAndOfflineStateAndOpensTheirDialogs() {
		ContentAccount server = newUserWithContent();
		server.setQuota(20);
		openMain();
		// The seeded files hold 3+2+1+1+1+1 = 9 bytes; 9 of 20 is 45%.
		waitFor("quota of 9 bytes used of 20", () -> "45% of storage used".equals(statusText()));
		DialogFragment quota = tapStatusCloud();
		assertTrue(quota instanceof QuotaStatusDialogFragment);
		quota.dismiss();

		// The push for the account brings the new quota after the status cloud's 10 s pause.
		server.setQuota(90);
		waitFor("quota refresh scheduled", () -> {
			// Each poll moves the main looper 10 s ahead so the scheduled refresh can run; 9 of 90
			// bytes is 10%.
			ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
			return "10% of storage used".equals(statusText());
		});

		setNetwork(false);
		waitFor("offline", () -> main.getString(R.string.OFFLINE).equals(statusText()));
		DialogFragment offline = tapStatusCloud();
		assertTrue(AppDriver.texts(offline.getDialog().getWindow().getDecorView())
				.contains(main.getString(R.string.OFFLINE_NOTIFICATION_MESSAGE)));
		offline.dismiss();
		setNetwork(true);
		// After reconnecting, the cloud shows the quota again, with the refreshed value.
		waitFor("online", () -> "10% of storage used".equals(statusText()));
	}

	@Test
	public void serverChangeReachesTheOpenScreen() {
		signInWithContent();
		tapDrawer(R.string.SIDEBAR_SOURCES_TITLE, "Laptop");
		waitForGrid("Photos", "Videos", "Music", "Docs", "data.xyz");
		tapGridItem("Videos");
		waitForGrid("clip.mp4");
		// The file is added on the server while the Videos grid is open, and it must appear
		// without any tap.
		account.addFile("/devices/Laptop/Videos/new.mp4", new byte[] { 10 });
		waitForGrid("clip.mp4", "new.mp4");
		account.delete("/devices/Laptop/Videos/clip.mp4");
		waitForGrid("new.mp4");
	}

	@Test
	public void failedJournalIsRetriedAndAfterFiveFailuresAnErrorOffersAnotherTry() {
		signInWithContent();
		tapDrawer(R.string.SIDEBAR_SOURCES_TITLE, "Laptop");
		waitForGrid("Photos", "Videos", "Music", "Docs", "data.xyz");
		tapGridItem("Videos");
		waitForGrid("clip.mp4");
		// The journal endpoint is made unavailable before the change, so the app cannot fetch the
		// new file.
		server.setUnavailable("/v2/content/me/journal", 1000);
		account.addFile("/devices/Laptop/Videos/new.mp4", new byte[] { 10 });
		waitFor("the error after five tries 5 s apart", () -> {
			// Each poll advances the main looper 5 s so the spaced retries run until the error
			// dialog appears.
			ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
			return main.getString(R.string.ERROR_BAD_SERVER_RESPONSE).equals(dialogMessage());
		});
		// The grid keeps its old contents while the journal fails.
		assertEquals(Arrays.asList("clip.mp4"), gridItems());
		server.setUnavailable("/v2/content/me/journal", 0);
		// With the endpoint available again, the neutral button's new try brings in the new file.
		clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
		waitForGrid("clip.mp4", "new.mp4");
	}

	@Test
	public void expiredSubscriptionWarnsThenLogsOut() {
		signInWithContent();
		// The subscription ends one day ago: 24 × 3600 × 1000 ms. The L keeps the product in long
		// arithmetic.
		account.setSubscriptionEnd(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
		waitFor("warning", () -> main.getString(R.string.SUBSCRIPTION_EXPIRED_NOTIFICATION).equals(dialogMessage()));
		// The user stays signed in while the warning shows; the logout follows only the neutral
		// button.
		assertTrue(SyncSettings.isLoggedIn());
		clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
		driver.waitForActivity(OperatorActivity.class);
		assertFalse(SyncSettings.isLoggedIn());
	}

	@Test
	public void deletedDeviceLogsOut() {
		signInWithContent();
		// The phone's own device entry is found by name and deleted by its "key".
		for (JSONObject device : account.devices()) {
			if ("My phone".equals(device.optString("name"))) {
				account.delete(device.optString("key"));
			}
		}
		driver.waitForActivity(OperatorActivity.class);
		assertFalse(SyncSettings.isLoggedIn());
		// The logout also clears the stored device name.
		assertEquals("", SyncSettings.getDeviceName());
	}
}
