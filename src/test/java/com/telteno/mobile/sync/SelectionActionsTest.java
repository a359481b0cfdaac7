/*
 * Signs in a user whose stub-server account already holds a laptop's files and opens the first
 * stream's grid. Items are selected as a user does, with a long press and then taps, and each
 * action is checked both in the server's metadata and in the grid. A test that needs other files
 * or a preset collection sets files or tripOnServer before openStream, because newUserName builds
 * the account from them at sign-in. The grid field is looked up again while polling, and the
 * helpers that read names and status icons use the grid found last.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.mobile.sync.addto.AddToActivity;
import com.telteno.mobile.sync.database.SyncDatabase;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Selection actions on the main screen: items are selected with a long press and the actions bar
 * and the more-options dialog act on them, against the stub server.
 */
public class SelectionActionsTest extends AppTestCase {

	/**
	 * The default file names; each file is stored with the content "data of " plus its name.
	 */
	private static final String[] PHOTOS = { "a.jpg", "b.jpg", "c.jpg" };

	private MainActivity main;
	private GridView grid;
	/**
	 * Files put on the server for the next user. A test may replace them before openStream, and
	 * collection() walks their metadata.
	 */
	private String[] files = PHOTOS;

	/** A collection of all the files, made before the first start when set. */
	private String tripOnServer;

	/** The new user has a laptop's photos on the server before the first start. */
	@Override
	protected String newUserName() {
		// The server returns a key for each added file; the keys are collected in order so that a
		// preset collection can hold all of them.
		String name = super.newUserName();
		server.account(name).addDevice("Laptop", "pc", "windows");
		String[] keys = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			keys[i] = server.account(name).addFile("/devices/Laptop/" + files[i], ("data of " + files[i]).getBytes());
		}
		if (tripOnServer != null) {
			server.account(name).addCollection(tripOnServer, keys);
		}
		return name;
	}

	/** Signs in and opens the full grid of the first content stream that has items. */
	private void openStream() {
		main = signIn();
		ViewGroup streams = main.findViewById(R.id.streams_layout);
		// The streams layout can hold hidden children; the stream opened is the first visible one.
		waitFor("a stream", () -> firstShown(streams) != null);
		firstShown(streams).findViewById(R.id.stream_title_layout).performClick();
		driver.pump();
		showsGrid(files.length);
	}

	/** Waits for the grid on screen to show that many items. */
	private void showsGrid(int count) {
		// The grid is looked up on each poll and kept in the field, so later helpers act on the
		// grid that is actually shown.
		waitFor("grid of " + count, () -> (grid = main.findViewById(R.id.grid)) != null && grid.isShown()
				&& grid.getChildCount() == count);
	}

	/** Taps the side drawer's row with that title (a group, or a child of any group). */
	private void tapDrawer(String title) {
		ExpandableListView drawer = main.findViewById(R.id.left_drawer);
		ExpandableListAdapter rows = drawer.getExpandableListAdapter();
		for (int g = 0; g < rows.getGroupCount(); g++) {
			// c = -1 stands for the group row itself, so a group's title is matched before its
			// children.
			for (int c = -1; c < rows.getChildrenCount(g); c++) {
				View row = c < 0 ? rows.getGroupView(g, false, null, drawer) : rows.getChildView(g, c, false, null, drawer);
				if (AppDriver.texts(row).contains(title)) {
					// The group is expanded before its flat position is computed, because a child
					// of a collapsed group has no flat position.
					drawer.expandGroup(g);
					long packed = c < 0 ? ExpandableListView.getPackedPositionForGroup(g)
							: ExpandableListView.getPackedPositionForChild(g, c);
					drawer.performItemClick(row, drawer.getFlatListPosition(packed), 0);
					driver.pump();
					return;
				}
			}
		}
		throw new AssertionError("no drawer row " + title);
	}

	private static View firstShown(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
				return group.getChildAt(i);
			}
		}
		return null;
	}

	/** The grid's child that shows the item, once the grid on screen has laid it out. */
	private View item(String name) {
		// A one-element array lets the lambda hand back the view; when several children match, the
		// last one wins.
		View[] found = new View[1];
		waitFor("item " + name, () -> {
			grid = main.findViewById(R.id.grid);
			for (int i = 0; i < grid.getChildCount(); i++) {
				if (name.equals(name(i))) {
					found[0] = grid.getChildAt(i);
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private String name(int child) {
		// Child indexes count from the first visible position, so adding it gives the adapter
		// position. For example, child 0 with item 3 first visible is item 3.
		return ((AbstractItemAdapter) grid.getAdapter()).getItemAt(grid.getFirstVisiblePosition() + child).name;
	}

	/** Long-presses the first item and taps the others, as a user selects them. */
	private void select(String... names) {
		for (int i = 0; i < names.length; i++) {
			View child = item(names[i]);
			int position = grid.getPositionForView(child);
			if (i == 0) {
				// The long-click listener is called directly to start the selection, and every
				// later name is a plain item click that adds to it.
				grid.getOnItemLongClickListener().onItemLongClick(grid, child, position, 0);
			} else {
				grid.performItemClick(child, position, 0);
			}
			driver.pump();
		}
	}

	/** The names of the grid items showing the given status icon, settled (not pending), sorted. */
	private String shownWith(int drawable) {
		// A TreeSet sorts the names and drops duplicates, so an item matching in two slots appears
		// once and the result reads "a.jpg b.jpg".
		Set<String> names = new TreeSet<String>();
		int[] slots = { R.id.grid_status_icon_1, R.id.grid_status_icon_2, R.id.grid_status_icon_3, R.id.grid_status_icon_4 };
		for (int i = 0; i < grid.getChildCount(); i++) {
			for (int slot : slots) {
				ImageView icon = grid.getChildAt(i).findViewById(slot);
				// An icon that has an animation is still pending and is skipped. Comparing
				// constant states matches the shown drawable against the given resource, not
				// against the view instance.
				if (icon.getVisibility() == View.VISIBLE && icon.getAnimation() == null && icon.getDrawable() != null
						&& icon.getDrawable().getConstantState() == main.getDrawable(drawable).getConstantState()) {
					names.add(name(i));
				}
			}
		}
		return String.join(" ", names);
	}

	private boolean starredOnServer(String file) {
		// The starred flag is matched as the string "true" inside the metadata's JSON text.
		return account.metadata("/devices/Laptop/" + file).toString().contains("\"starred\":\"true\"");
	}

	/**
	 * Pressing the star again on a starred selection removes the stars both on the server and in
	 * the grid. c.jpg is never selected and stays unstarred.
	 */
	@Test
	public void starsAndUnstarsSelection() {
		openStream();
		select("a.jpg", "b.jpg");
		main.findViewById(R.id.mainStarButton).performClick();
		waitFor("stars shown", () -> starredOnServer("a.jpg") && starredOnServer("b.jpg")
				&& shownWith(R.drawable.filestatus_grid_favorite).equals("a.jpg b.jpg"));
		assertFalse(starredOnServer("c.jpg"));

		select("a.jpg", "b.jpg");
		main.findViewById(R.id.mainStarButton).performClick();
		waitFor("stars gone", () -> !starredOnServer("a.jpg") && !starredOnServer("b.jpg")
				&& shownWith(R.drawable.filestatus_grid_favorite).isEmpty());
	}

	/**
	 * The first offline action shows an info dialog that counts the selection ("2 items"). With
	 * its checkbox ticked, the second action shows no dialog, which the test sees as the same
	 * dialog still latest and no longer showing.
	 */
	@Test
	public void makesSelectionAvailableOfflineWithOneTimeInfo() {
		openStream();
		select("a.jpg", "b.jpg");
		main.findViewById(R.id.mainOfflineButton).performClick();
		driver.pump();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(AppDriver.texts(info.getWindow().getDecorView()).get(0).startsWith("2 items"));
		((CheckBox) info.findViewById(R.id.dialog_checkbox)).setChecked(true);
		clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
		waitFor("offline shown", () -> shownWith(R.drawable.filestatus_grid_offline).equals("a.jpg b.jpg"));

		select("c.jpg");
		main.findViewById(R.id.mainOfflineButton).performClick();
		driver.pump();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == info && !info.isShowing());
		waitFor("third offline", () -> shownWith(R.drawable.filestatus_grid_offline).equals("a.jpg b.jpg c.jpg"));
	}

	/** Shares the selection by the chooser's item: 0 email, 1 Facebook, 2 Twitter, 3 copy link. */
	private void startShare(int choice, String... names) {
		select(names);
		main.findViewById(R.id.mainShareButton).performClick();
		driver.pump();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		driver.pump();
	}

	/** Waits for the link the share made (in the other app's intent or the clipboard): its code. */
	private String sharedCode(int choice, int appsBefore) throws Exception {
		String prefix = main.getString(R.string.HOST_CP_SHARE) + main.getString(R.string.CP_SHARE_LINK_POSTFIX);
		// Choice 3 puts the link on the clipboard. The other choices start another app, and that
		// app's intent is the first one added after appsBefore.
		waitFor("share made", () -> choice == 3 ? clipboard() != null : driver.otherApps.size() > appsBefore);
		// The intent is turned into a URI string and URL-decoded so the link inside it can be
		// matched. The code is the run of word characters right after the host and share postfix.
		String text = URLDecoder.decode(choice == 3 ? clipboard() : driver.otherApps.get(appsBefore).toUri(0), "UTF-8");
		Matcher code = Pattern.compile(Pattern.quote(prefix) + "(\\w+)").matcher(text);
		assertTrue(text, code.find());
		return code.group(1);
	}

	private String share(int choice, String... names) throws Exception {
		int before = driver.otherApps.size();
		startShare(choice, names);
		return sharedCode(choice, before);
	}

	private String clipboard() {
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		// Null while the clipboard holds nothing, so the wait in sharedCode keeps polling.
		return clipboard.hasPrimaryClip() ? String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()) : null;
	}

	/** The server's shared copy of a file, fetched without a ticket as a link's reader does. */
	private String sharedFile(String code, String name) throws Exception {
		// No credentials are attached, so a 200 answer shows that the share code alone gives
		// access to the file.
		URL url = new URL(main.getString(R.string.HOST_FSIO_DATA) + "/v2/data/share:" + code + "/files/" + name);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Any status other than 200 gives null, which is how a file left out of a share shows up.
		if (connection.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes());
		}
	}

	/**
	 * Each share is checked by fetching one of its files through the code. The email choice opens
	 * a mailto: intent, and the second choice opens a feed dialog whose picture URL must answer
	 * 200. The third choice sends ACTION_SEND, and the link choice also marks a.jpg shared on the
	 * server.
	 */
	@Test
	public void sharesSelectionByEmailFacebookTwitterAndLink() throws Exception {
		openStream();
		String mail = share(0, "a.jpg", "b.jpg");
		Intent intent = driver.otherApps.get(driver.otherApps.size() - 1);
		assertEquals("mailto:", intent.getDataString());
		assertEquals("data of b.jpg", sharedFile(mail, "b.jpg"));
		String facebook = share(1, "a.jpg", "c.jpg");
		Uri feed = driver.otherApps.get(driver.otherApps.size() - 1).getData();
		assertEquals("/dialog/feed", feed.getPath());
		assertEquals("data of c.jpg", sharedFile(facebook, "c.jpg"));
		assertEquals(200, ((HttpURLConnection) new URL(feed.getQueryParameter("picture")).openConnection()).getResponseCode());
		String twitter = share(2, "b.jpg", "c.jpg");
		assertEquals(Intent.ACTION_SEND, driver.otherApps.get(driver.otherApps.size() - 1).getAction());
		assertEquals("data of c.jpg", sharedFile(twitter, "c.jpg"));
		String link = share(3, "a.jpg", "b.jpg");
		assertEquals("data of a.jpg", sharedFile(link, "a.jpg"));
		assertTrue(account.metadata("/devices/Laptop/a.jpg").getBoolean("shared"));
	}

	@Test
	public void refusesToShareCopyProtectedFiles() throws Exception {
		// Replaces the default photos before openStream, so the account holds one ordinary file
		// and one .dcf file.
		files = new String[] { "notes.txt", "locked.dcf" };
		openStream();
		startShare(3, "notes.txt", "locked.dcf");
		// With one of the two files protected, the message starts with the 1-of-2 text and the
		// positive button goes on to share the other file. With only the protected file selected,
		// the message is the 1-of-1 text and nothing is marked shared.
		assertTrue(dialogMessage(), dialogMessage().startsWith(main.getString(R.string.ERROR_DRM_FILES_NOT_SHAREABLE, 1, 2)));
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// appsBefore plays no part for the clipboard choice, so 0 is passed.
		String code = sharedCode(3, 0);
		assertEquals("data of notes.txt", sharedFile(code, "notes.txt"));
		assertEquals(null, sharedFile(code, "locked.dcf"));

		startShare(3, "locked.dcf");
		assertEquals(main.getString(R.string.ERROR_DRM_FILES_NOT_SHAREABLE, 1, 1), dialogMessage());
		assertFalse(account.metadata("/devices/Laptop/locked.dcf").getBoolean("shared"));
	}

	/** Opens the more-options dialog on the selection and taps the option with the given label. */
	private void moreOption(int label, String... names) {
		select(names);
		main.findViewById(R.id.mainMoreActionsButton).performClick();
		driver.pump();
		tapText(main.getString(label));
	}

	/** Taps the view showing the text in the dialog on top. */
	private void tapText(String text) {
		View root = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view must carry the text; on failure the message lists every text in the
		// dialog.
		assertEquals(text + " in " + AppDriver.texts(root), 1, found.size());
		found.get(0).performClick();
		driver.pump();
	}

	/** Types the name into the name dialog on top and confirms it. */
	private void enterName(String name) {
		// The name field is polled because the name dialog may appear only after the pump.
		waitFor("name dialog", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.createContainerName) != null);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.createContainerName)).setText(name);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	/** The files in the server's collection of that name, e.g. "a.jpg b.jpg"; null when it does not exist. */
	private String collection(String name) throws Exception {
		// If several collections share the name, the last one listed wins.
		String key = null;
		for (JSONObject list : account.collections()) {
			if (list.getString("name").equals(name)) {
				key = list.getString("key");
			}
		}
		if (key == null) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		// The result follows the order of files, not of the collection. A file belongs when any of
		// its list_relations has the collection's key. An existing empty collection gives "",
		// unlike the null for a missing one.
		for (String file : files) {
			JSONArray relations = account.metadata("/devices/Laptop/" + file).optJSONArray("list_relations");
			for (int i = 0; relations != null && i < relations.length(); i++) {
				if (relations.getJSONObject(i).getString("key").equals(key)) {
					out.append(file).append(' ');
				}
			}
		}
		return out.toString().trim();
	}

	/**
	 * The selection makes a new collection. The test then waits until the local database lists
	 * collections, so the add-to screen can show the one collection to add c.jpg to. Finally the
	 * add button makes an empty collection.
	 */
	@Test
	public void addsSelectionToNewAndExistingCollectionsAndCreatesOne() throws Exception {
		openStream();
		moreOption(R.string.ACTION_ADD_TO_COLLECTION, "a.jpg", "b.jpg");
		enterName("Trip");
		waitFor("collection made", () -> "a.jpg b.jpg".equals(collection("Trip")));

		waitFor("collection known", () -> SyncDatabase.getListRowIds(
				((SyncApplication) main.getApplication()).getPrimaryDatabase(), false) != null);
		moreOption(R.string.ACTION_ADD_TO_COLLECTION, "c.jpg");
		AddToActivity addTo = driver.waitForActivity(AddToActivity.class);
		GridView collections = addTo.findViewById(R.id.addToGrid);
		waitFor("collections listed", () -> collections.getChildCount() == 1);
		// Only one collection is listed, so child 0 is Trip.
		collections.performItemClick(collections.getChildAt(0), 0, 0);
		addTo.findViewById(R.id.addToAddItemsButton).performClick();
		driver.waitForActivity(MainActivity.class);
		waitFor("added to collection", () -> "a.jpg b.jpg c.jpg".equals(collection("Trip")));

		main.findViewById(R.id.mainAddButton).performClick();
		driver.pump();
		tapText(main.getString(R.string.ACTION_CREATE_COLLECTION));
		enterName("Empty");
		waitFor("empty collection made", () -> "".equals(collection("Empty")));
	}

	@Test
	public void removesFromCollectionAndRemovesCollection() throws Exception {
		// Set before openStream so that newUserName makes the Trip collection of all three files
		// on the server.
		tripOnServer = "Trip";
		openStream();
		tapDrawer("Trip");
		showsGrid(3);
		moreOption(R.string.ACTION_REMOVE_FROM_THIS_COLLECTION, "a.jpg", "b.jpg");
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitFor("removed from collection", () -> "c.jpg".equals(collection("Trip")));
		showsGrid(1);

		// The collections view shows 4 items while Trip exists and 3 once it is removed.
		tapDrawer(main.getString(R.string.COLLECTIONS));
		showsGrid(4);
		moreOption(R.string.ACTION_REMOVE_COLLECTION_ANDROID, "Trip");
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitFor("collection removed", () -> collection("Trip") == null);
		showsGrid(3);
	}

	/**
	 * Deleting a and b leaves only c on the server and in the grid. c is then deleted on the
	 * server while selected, which empties the grid. After that, the delete option closes the
	 * options dialog without opening another.
	 */
	@Test
	public void deletesSelectionOnServer() throws Exception {
		openStream();
		moreOption(R.string.ACTION_DELETE_TITLE_ANDROID, "a.jpg", "b.jpg");
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitFor("deleted on server", () -> account.metadata("/devices/Laptop/a.jpg") == null
				&& account.metadata("/devices/Laptop/b.jpg") == null);
		showsGrid(1);
		assertEquals("c.jpg", name(0));
		assertTrue(account.metadata("/devices/Laptop/c.jpg") != null);

		select("c.jpg");
		account.delete("/devices/Laptop/c.jpg");
		showsGrid(0);
		main.findViewById(R.id.mainMoreActionsButton).performClick();
		driver.pump();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		tapText(main.getString(R.string.ACTION_DELETE_TITLE_ANDROID));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == options && !options.isShowing());
	}

	@Test
	public void downloadsSelection() throws Exception {
		openStream();
		moreOption(R.string.ACTION_DOWNLOAD_TITLE, "a.jpg", "c.jpg");
		assertEquals(main.getString(R.string.NOTIFICATION_DOWNLOAD_STARTED), ShadowToast.getTextOfLatestToast());
		// The copies are looked for in the public Downloads folder, where b.jpg, which was not
		// selected, must not appear.
		File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
		waitFor("downloaded", () -> "data of a.jpg".equals(read(new File(downloads, "a.jpg")))
				&& "data of c.jpg".equals(read(new File(downloads, "c.jpg"))));
		assertFalse(new File(downloads, "b.jpg").exists());
	}

	/**
	 * The view intent carries the image type and points to a local file path whose bytes must
	 * match the server's content.
	 */
	@Test
	public void opensFileWithAnotherApp() throws Exception {
		openStream();
		moreOption(R.string.OPEN_WITH, "b.jpg");
		waitFor("offered to another app", () -> !driver.otherApps.isEmpty());
		Intent view = driver.otherApps.get(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/jpeg", view.getType());
		assertEquals("data of b.jpg", read(new File(view.getData().getPath())));
	}

	@Test
	public void openWithOfFileDeletedOnServerSaysItIsNotAvailable() {
		openStream();
		select("c.jpg");
		main.findViewById(R.id.mainMoreActionsButton).performClick();
		driver.pump();
		// The file is deleted after the options dialog opens but before Open with is tapped, so
		// the app finds it missing only on the tap.
		account.delete("/devices/Laptop/c.jpg");
		tapText(main.getString(R.string.OPEN_WITH));
		waitFor("error", () -> AppDriver.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
				.contains(main.getString(R.string.ERROR_MEDIA_NOT_AVAILABLE)));
		assertTrue(driver.otherApps.isEmpty());
	}

	private static String read(File file) throws Exception {
		// Null for a missing file, so the download waits keep polling until the file is there.
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : null;
	}

	/**
	 * An empty name shows the too-short error with a minimum of 1, and "a/b" shows the
	 * illegal-characters error; both leave the dialog open. "Holiday" closes the dialog and
	 * creates the folder under the Laptop device, while no folder "a" is made from the refused
	 * name.
	 */
	@Test
	public void createsFolderFromAddButtonRefusingBadNames() throws Exception {
		openStream();
		tapDrawer("Laptop");
		showsGrid(3);
		main.findViewById(R.id.mainAddButton).performClick();
		driver.pump();
		tapText(main.getString(R.string.ACTION_ADD_FOLDER_TITLE_ANDROID));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView error = dialog.findViewById(R.id.createContainerErrorText);
		enterName("");
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.ERROR_FOLDER_NAME_LENGTH_TOO_SHORT_LABEL, 1), error.getText().toString());
		enterName("a/b");
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.ERROR_FOLDER_NAME_ILLEGAL_CHARACTERS_LABEL), error.getText().toString());
		enterName("Holiday");
		assertFalse(dialog.isShowing());
		waitFor("folder on server", () -> account.metadata("/devices/Laptop/Holiday") != null);
		showsGrid(4);
		assertEquals(null, account.metadata("/devices/Laptop/a"));
	}
}
