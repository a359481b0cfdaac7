package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.JournalEntry;
import com.telteno.mobile.sync.database.CacheWindow;
import com.telteno.mobile.sync.database.SyncDatabase;
import com.telteno.mobile.sync.search.SearchScheduler;
import com.telteno.mobile.sync.util.SyncSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import stubserver.ContentAccount;

/**
 * The local cache: filled from the server's journal and kept in step with it, its metadata filled
 * in, modified files searched for, the device list and the server's push notifications; then the
 * cache's query, mark-for-deletion and index rules.
 */
public class CacheJournalTest extends AppTestCase {

	private static final String LAPTOP = "/me/files/devices/Laptop";

	/** The next user's server state, set up before the first start. */
	private ContentAccount preset;
	private String presetName;

	/**
	 * A search an earlier test's app left running would hold back this one's: the scheduler's
	 * static state outlives an app under Robolectric.
	 */
	@Before
	public void forgetEarlierSearches() throws Exception {
		for (String name : new String[] { "current", "queued" }) {
			Field field = SearchScheduler.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@Override
	protected String newUserName() {
		return presetName != null ? presetName : super.newUserName();
	}

	private ContentAccount preset() {
		presetName = super.newUserName();
		preset = server.account(presetName);
		return preset;
	}

	private static SyncApplication app() {
		return (SyncApplication) AppDriver.app();
	}

	private static SQLiteDatabase db() {
		return app().getPrimaryDatabase();
	}

	/** Taps a group of the side drawer, e.g. the sources. */
	private void tapDrawer(MainActivity main, int titleId) {
		ExpandableListView list = main.drawerList;
		for (int g = 0; g < main.sidebarAdapter.getGroupCount(); g++) {
			if (main.sidebarAdapter.getGroupId(g) == titleId) {
				int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
				list.performItemClick(main.sidebarAdapter.getGroupView(g, false, null, list), flat, titleId);
				driver.pump();
				return;
			}
		}
		throw new AssertionError("no drawer item " + titleId);
	}

	/** The names of the items of the grid on screen. */
	private static Set<String> gridNames(MainActivity main) {
		AbstractItemAdapter adapter = (AbstractItemAdapter) ((GridView) main.findViewById(R.id.grid)).getAdapter();
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getItemAt(i).name);
		}
		return names;
	}

	/** Opens a device's folder from the drawer's sources, as a user browses to it. */
	private void openDevice(MainActivity main, String name) {
		tapDrawer(main, R.string.SIDEBAR_SOURCES_TITLE);
		waitFor("devices grid", () -> gridNames(main).contains(name));
		GridView grid = main.findViewById(R.id.grid);
		AbstractItemAdapter adapter = (AbstractItemAdapter) grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (name.equals(adapter.getItemAt(i).name)) {
				grid.performItemClick(grid.getChildAt(i), i, i);
				driver.pump();
			}
		}
	}

	private static Set<String> names(List<?> items) {
		Set<String> names = new HashSet<String>();
		for (Object item : items) {
			names.add(((ContentMedia) item).name);
		}
		return names;
	}

	private static Set<String> set(String... names) {
		return new HashSet<String>(Arrays.asList(names));
	}

	/** The requests of the user since the given count that contain the text. */
	private static List<String> requests(ContentAccount account, int since, String text) {
		List<String> found = new ArrayList<String>();
		List<String> all = account.requests();
		for (String line : all.subList(since, all.size())) {
			if (line.contains(text)) {
				found.add(line);
			}
		}
		return found;
	}

	@Test
	public void journalFillsCacheAndBringsLaterChanges() throws Exception {
		preset().addDevice("Laptop", "physical", "windows");
		preset.addFolder("/devices/Laptop/Photos");
		preset.addFile("/devices/Laptop/Photos/a.jpg", new byte[] { 1 });
		preset.addFile("/devices/Laptop/b.jpg", new byte[] { 2 });
		preset.addFile("/devices/Laptop/notes.txt", "hello".getBytes());
		MainActivity main = signIn();
		assertNotNull(SyncDatabase.getFileByPath(LAPTOP + "/Photos/a.jpg", db()));
		openDevice(main, "Laptop");
		waitFor("device folder", () -> gridNames(main).equals(set("Photos", "b.jpg", "notes.txt")));

		preset.addFile("/devices/Laptop/new.jpg", new byte[] { 3 });
		preset.rename("/devices/Laptop/notes.txt", "/devices/Laptop/todo.txt");
		preset.delete("/devices/Laptop/b.jpg");
		preset.addFolder("/devices/Laptop/Music");
		String trip = preset.addCollection("Trip", LAPTOP + "/Photos/a.jpg");
		app().getContentStore().refresh();
		waitFor("changes in the grid", () -> gridNames(main).equals(set("Photos", "Music", "todo.txt", "new.jpg")));
		waitFor("collection", () -> names(SyncDatabase.readAllLists(db())).contains("Trip")
				&& SyncDatabase.getListItemRowIds(db(), 0, trip).length == 1);
		assertNull(SyncDatabase.getFileByPath(LAPTOP + "/notes.txt", db()));

		// Nothing new: the journal is asked from the same revision, which stays, and the app
		// searches for modified metadata instead.
		long revision = SyncSettings.getJournalRevision();
		int before = preset.requests().size();
		app().getContentStore().refresh();
		waitFor("no update", () -> String.join("\n", requests(preset, before, "GET /me/"))
				.matches("(?s).*GET /me/journal[^\n]*journal_id_gt=" + revision + "\\b.*server_modified_after.*"));
		assertEquals(revision, SyncSettings.getJournalRevision().longValue());
	}

	/** How many of the files have no row in the cache, or one whose metadata is not filled in yet. */
	private static int pendingRows(String... paths) {
		int pending = 0;
		for (String path : paths) {
			ContentMedia row = SyncDatabase.getFileByPath(path, db());
			pending += row == null || row.fetchState == 0 || row.getSmallPreview() == null ? 1 : 0;
		}
		return pending;
	}

	private static String[] photos(String folder, int count) {
		String[] paths = new String[count];
		for (int i = 0; i < count; i++) {
			paths[i] = "/me/files/" + folder + "/p" + i + ".jpg";
		}
		return paths;
	}

	@Test
	public void metadataOfNewRowsIsFetchedInBatches() throws Exception {
		String[] paths = photos("Photos", 101);
		preset().holdWorkers(true);
		for (String path : paths) {
			preset.addFile(path, new byte[] { 1, 2 });
		}
		signIn();
		// No push from here on: the metadata worker alone brings the metadata.
		app().stopUebService();
		assertEquals(101, pendingRows(paths));

		preset.holdWorkers(false);
		int before = preset.requests().size();
		waitFor("rows due", () -> SyncDatabase.getMissingMetadata(db(), System.currentTimeMillis()).size() == 100);
		waitFor("metadata", () -> {
			SyncApplication.getSyncManager().start();
			return pendingRows(paths) == 0;
		});
		ContentMedia row = SyncDatabase.getFileByPath(paths[0], db());
		assertEquals(2, row.size);
		assertEquals(preset.metadata(paths[0]).getLong("version_id"), row.versionId);
		for (String batch : requests(preset, before, "BATCH")) {
			assertTrue(batch, Integer.parseInt(batch.substring(6)) <= 100);
		}
	}

	@Test
	public void modifiedFilesSearchPagesThroughChangesSinceLastTime() throws Exception {
		signIn();
		String since = SyncSettings.getLastSuccessfulTimestamp();
		String[] paths = photos("New", 120);
		account.holdWorkers(true);
		for (String path : paths) {
			account.addFile(path, new byte[] { 3 });
		}
		waitFor("new rows", () -> SyncDatabase.getFileByPath(paths[119], db()) != null);
		int before = account.requests().size();
		account.holdWorkers(false);
		driver.waitFor("metadata of the changed files", () -> pendingRows(paths) == 0, 20000);
		List<String> searches = new ArrayList<String>();
		for (String line : requests(account, before, "server_modified_after=")) {
			searches.add(line.replaceFirst(".*(offset=\\d+).*(server_modified_after=[^&]*).*", "$1 $2"));
		}
		assertEquals(Arrays.asList("offset=0 server_modified_after=" + since, "offset=100 server_modified_after=" + since),
				searches.subList(0, 2));
		List<String> dates = new ArrayList<String>();
		for (String path : paths) {
			dates.add(account.metadata(path).getString("server_modified_date"));
		}
		String newest = Collections.max(dates);
		assertEquals(newest, SyncSettings.getLastSuccessfulTimestamp());

		// The next search starts there and finds nothing new: no metadata is fetched again.
		driver.settle(1000);
		int next = account.requests().size();
		app().onMetadataNotified();
		waitFor("next search", () -> !requests(account, next, "server_modified_after=" + newest).isEmpty());
		driver.settle(1000);
		assertEquals(new ArrayList<String>(), requests(account, next, "BATCH"));
	}

	@Test
	public void deviceListLoadsInPages() throws Exception {
		preset();
		for (int i = 1; i <= 110; i++) {
			preset.addDevice("Device " + i, "physical", "android");
		}
		driver = new AppDriver().launch();
		driver.waitForActivity(DialogActivity.class);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		EulaActivity eula = driver.waitForActivity(EulaActivity.class);
		waitFor("EULA loaded", () -> eula.acceptButton.isEnabled());
		eula.acceptButton.performClick();
		submitLogin(presetName);
		AutoBackupWizardActivity wizard = driver.waitForActivity(AutoBackupWizardActivity.class);
		((EditText) wizard.findViewById(R.id.autoBackupWizardDeviceNameField)).setText("device 105");
		wizard.findViewById(R.id.autoBackupWizardContinueButton).performClick();
		waitFor("name taken", () -> wizard.getString(R.string.ERROR_DEVICE_NAME_ALREADY_TAKEN).equals(dialogMessage()));
		assertEquals(Arrays.asList("GET /me/devices?offset=0", "GET /me/devices?offset=100"),
				requests(preset, 0, "GET /me/devices"));
		// Only the Web device the app needs first was registered.
		assertEquals(111, preset.devices().size());
	}

	@Test
	public void pushNotificationsBringChangesAndAccountAndPollRenews() throws Exception {
		preset().addFile("/big.bin", new byte[1000]);
		MainActivity main = signIn();
		try {
			server.setKeepAliveLimit(1);
			preset.setQuota(2000);
			waitFor("account refreshed", () -> AppDriver.texts(main.getWindow().getDecorView()).contains("50% of storage used"));
			// Polls now answered empty after a second are sent again, and the next change comes in.
			int before = preset.requests().size();
			waitFor("renewed polls", () -> requests(preset, before, "POST notifications").size() >= 3);
			for (String poll : requests(preset, 0, "POST notifications")) {
				assertTrue("keep-alive in seconds: " + poll, Integer.parseInt(poll.replaceFirst(".*=", "")) <= 3600);
			}
			// Stopped again before its first poll went out, the session sends none and starts anew.
			app().stopUebService();
			app().startUebService();
			app().stopUebService();
			driver.pump();
			app().startUebService();
			preset.addFile("/pushed.txt", new byte[] { 1 });
			waitFor("pushed file", () -> SyncDatabase.getFileByPath("/me/files/pushed.txt", db()) != null);
		} finally {
			server.setKeepAliveLimit(3600);
		}
	}

	@Test
	public void journalFailureIsRetriedLater() throws Exception {
		signIn();
		// The updates the sign-in left pending are dropped: only the failure's retry fetches again.
		app().getContentStore().reset();
		server.setUnavailable("/v2/content/me/journal", 4);
		account.addFile("/later.txt", new byte[] { 1 });
		waitFor("failed journal", () -> app().getContentStore().getFailureCount() == 1);
		assertNull(SyncDatabase.getFileByPath("/me/files/later.txt", db()));
		waitFor("retried journal", () -> SyncDatabase.getFileByPath("/me/files/later.txt", db()) != null
				&& app().getContentStore().getFailureCount() == 0);
	}

	/** A file or folder of the Laptop as the journal relates it (a folder when the name has no dot). */
	private static String item(String name, String date, String extra) {
		boolean file = name.contains(".");
		return "{key:'" + LAPTOP + (name.equals("Laptop") ? "" : "/" + name) + "',name:'" + name + "',object_category:'"
				+ (file ? "file',object_type:'image',mime_type:'image/jpeg'" : "folder',object_type:'folder'")
				+ ",server_created_date:'" + date + "',client_created_date:'" + date + "',client_modified_date:'" + date
				+ "',size:1,version_id:1" + extra + "}";
	}

	/**
	 * Writes the Laptop, its folder, a subfolder, an old and a new photo, a hidden and a malicious
	 * one, and a photo of a device the cache does not know, as the journal writer does.
	 */
	private static void fillCache() throws Exception {
		String[] related = { "{key:'/me/devices/d1',name:'Laptop',type:'physical',data_folder:'devices/Laptop',"
				+ "metadata:{platform:'windows',category:'mobile'}}", item("Laptop", "2014-01-01T00:00:00Z", ""),
				item("Sub", "2014-02-01T00:00:00Z", ""), item("old.jpg", "2014-01-01T00:00:00Z", ""),
				item("new.jpg", "2014-06-01T00:00:00Z", ""), item("hidden.jpg", "2014-03-01T00:00:00Z", ",appearance:'hidden'"),
				item("bad.jpg", "2014-04-01T00:00:00Z", ",worker_statuses:{av_result:'infected'}"),
				item("x.jpg", "2014-05-01T00:00:00Z", "").replace("Laptop", "Gone") };
		List<JournalEntry> entries = new ArrayList<JournalEntry>();
		for (int i = 0; i < related.length; i++) {
			JSONObject object = new JSONObject(related[i]);
			String type = object.has("data_folder") ? "device" : object.getString("object_category");
			entries.add(new JournalEntry(new JSONObject().put("journal_id", i + 1).put("operation", "create")
					.put("type", type).put("key", object.getString("key")).put("related_" + type, object)));
		}
		SyncDatabase.insertEntries(entries, db());
	}

	/** The names the Laptop's folder lists, with folders (browsing) or files only. */
	private static List<String> listed(boolean withFolders) {
		List<String> names = new ArrayList<String>();
		for (long id : SyncDatabase.queryRowIds(db(), LAPTOP, withFolders, new ArrayList(), 0, 100)) {
			names.add(SyncDatabase.getFileByRowId(id, db()).name);
		}
		return names;
	}

	@Test
	public void cacheListsVisibleRowsOfKnownDevicesFoldersFirstNewestFirst() throws Exception {
		fillCache();
		assertEquals(Arrays.asList("Sub", "new.jpg", "old.jpg"), listed(true));
		assertEquals(Arrays.asList("new.jpg", "old.jpg"), listed(false));
		// A device the cache does not know shows nothing.
		assertEquals(0, SyncDatabase.queryRowIds(db(), "/me/files/devices/Gone", true, new ArrayList(), 0, 100).length);
		SyncDatabase.setShowHiddenFiles(true);
		try {
			assertEquals(Arrays.asList("Sub", "new.jpg", "hidden.jpg", "old.jpg"), listed(true));
		} finally {
			SyncDatabase.setShowHiddenFiles(false);
		}
	}

	@Test
	public void rowsMarkedForDeletionLeaveTheListsUntilUnmarked() throws Exception {
		fillCache();
		String[] marked = { LAPTOP + "/new.jpg" };
		SyncDatabase.markFilesForDeletion(marked, db());
		assertEquals(Arrays.asList("Sub", "old.jpg"), listed(true));
		assertEquals(set(LAPTOP + "/new.jpg"), SyncDatabase.getFilesMarkedForDeletion(db()));
		SyncDatabase.clearFilesMarkedForDeletion(marked, db());
		assertEquals(Arrays.asList("Sub", "new.jpg", "old.jpg"), listed(true));
	}

	@Test
	public void windowFindsTheIndexOfARowItHasNotLoaded() throws Exception {
		fillCache();
		CacheWindow window = new CacheWindow(db());
		window.enableSourcesMode();
		window.setFilters(new ArrayList());
		window.setFolderWithoutRefresh(SyncDatabase.getFileByPath(LAPTOP, db()));
		assertEquals(2, window.findPositionForFile(SyncDatabase.getFileByPath(LAPTOP + "/old.jpg", db())));
		assertEquals(-1, window.findPositionForFile(SyncDatabase.getFileByPath(LAPTOP + "/hidden.jpg", db())));
	}
}
