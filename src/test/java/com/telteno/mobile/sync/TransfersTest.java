/*
 * Runs uploads and downloads through the app's own entry points and checks the bytes the stub
 * account stores or the files written to the Downloads folder. Uploads start from the add button
 * with the system picker, from share intents, or from a FileUploader driven directly. Downloads
 * start from files selected in the grid. Pause, resume and cancel go through broadcasts and the
 * notification's content intent. Notifications are read from Robolectric's NotificationManager by
 * id, and the account's request log is filtered to check the content ranges sent and where a
 * resumed upload went on. Test data comes from a Random seeded with the length, so equal lengths
 * give equal bytes. Documents serves files under the storage documents authority from external
 * storage, so the picker's document URIs resolve to local files.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.BaseRequest;
import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.FileUploader;
import com.telteno.mobile.backend.media.TransferController;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.sync.notification.DownloadNotification;
import com.telteno.mobile.sync.notification.UploadNotification;
import com.telteno.mobile.sync.util.DeviceContentPicker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * Uploads and downloads: the app's screens and intents start them in FileTransferService, which
 * sends them to the stub server and shows their progress and result in the status bar.
 */
public class TransfersTest extends AppTestCase {

	/**
	 * The notifications are looked up by these ids: the hash code of each notification class's
	 * name.
	 */
	private static final int UPLOADS = UploadNotification.class.getName().hashCode();
	private static final int DOWNLOADS = DownloadNotification.class.getName().hashCode();
	/**
	 * The server folder for shared and picked uploads. Its paths show up in request logs after
	 * "PUT /me/files" and in stub settings after "/v2/data/me/files".
	 */
	private static final String WEB = "/devices/Web/";

	@Test
	public void addButtonUploadsDocumentsPickedOnTheDeviceIntoWebFolder() throws Exception {
		MainActivity main = signIn();
		// The provider is registered under the storage documents authority. The ResolveInfo below
		// makes the package manager list it for the documents-provider intent.
		Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
		ResolveInfo provider = new ResolveInfo();
		provider.providerInfo = new ProviderInfo();
		provider.providerInfo.authority = Documents.AUTHORITY;
		provider.providerInfo.packageName = "com.android.externalstorage";
		provider.providerInfo.name = Documents.class.getName();
		shadowOf(AppDriver.app().getPackageManager()).addResolveInfoForIntent(
				new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
		byte[] report = bytes(1048577); // one byte past the 1 MiB chunk
		byte[] notes = bytes(700);
		localFile("Download/report.pdf", report);
		localFile("Download/notes.txt", notes);

		// The two picks run one after the other. Each returns to MainActivity before the next tap
		// on the add button.
		pickAndUpload(main, "Download/report.pdf");
		pickAndUpload(main, "Download/notes.txt");
		waitFor("uploads", () -> account.fileBytes(WEB + "report.pdf") != null && account.fileBytes(WEB + "notes.txt") != null);
		assertArrayEquals(report, account.fileBytes(WEB + "report.pdf"));
		assertArrayEquals(notes, account.fileBytes(WEB + "notes.txt"));
	}

	@Test
	public void filesSharedFromAnotherAppAreUploadedIntoWebFolder() throws Exception {
		signIn();
		byte[] photo = bytes(1000);
		byte[] video = bytes(2097153); // one byte past the second 1 MiB chunk
		byte[] notes = bytes(10);
		share(send(localFile("DCIM/photo.jpg", photo)));
		// Two files make share build an ACTION_SEND_MULTIPLE intent, and one file makes it build
		// ACTION_SEND.
		share(send(localFile("DCIM/video.mp4", video), localFile("notes.txt", notes)));
		waitFor("uploads", () -> account.fileBytes(WEB + "video.mp4") != null && account.fileBytes(WEB + "notes.txt") != null);
		assertArrayEquals(photo, account.fileBytes(WEB + "photo.jpg"));
		assertArrayEquals(video, account.fileBytes(WEB + "video.mp4"));
		assertArrayEquals(notes, account.fileBytes(WEB + "notes.txt"));
	}

	@Test
	public void fileSharedWhileSignedOutIsUploadedAfterSignIn() throws Exception {
		userName = newUserName();
		account = server.account(userName);
		// A driver is created but not launched, so share can pump the main looper while no one is
		// signed in.
		driver = new AppDriver();
		byte[] photo = bytes(2000);
		byte[] notes = bytes(30);
		share(send(localFile("photo.jpg", photo), localFile("notes.txt", notes)));
		// Nothing reaches the account before sign-in. The shared files are sent only after
		// passFirstStart finishes the first start.
		assertNull(account.fileBytes(WEB + "photo.jpg"));
		passFirstStart();
		waitFor("uploads after sign-in", () -> account.fileBytes(WEB + "photo.jpg") != null
				&& account.fileBytes(WEB + "notes.txt") != null);
		assertArrayEquals(photo, account.fileBytes(WEB + "photo.jpg"));
		assertArrayEquals(notes, account.fileBytes(WEB + "notes.txt"));
	}

	@Test
	public void downloadSavesSelectedFilesInDownloadsFolder() throws Exception {
		MainActivity main = signIn();
		byte[] report = bytes(300000);
		byte[] scan = bytes(40000);
		account.addFile(WEB + "report.pdf", report);
		// A cloud source's file comes from its own download link.
		account.addDevice("Drive", "cloud", "web");
		account.addFile("/devices/Drive/scan.pdf", scan);
		download(main, "report.pdf", "scan.pdf");
		// Downloads are written to the public Downloads folder under external storage, which is
		// checked for both names.
		File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
		waitFor("downloads", () -> new File(downloads, "report.pdf").exists() && new File(downloads, "scan.pdf").exists());
		assertArrayEquals(report, Files.readAllBytes(new File(downloads, "report.pdf").toPath()));
		assertArrayEquals(scan, Files.readAllBytes(new File(downloads, "scan.pdf").toPath()));

		waitFor("result notification", () -> "Download complete".equals(title(DOWNLOADS)));
		// The completion notification's content intent opens a DialogActivity that lists the
		// downloaded file names.
		notification(DOWNLOADS).contentIntent.send();
		driver.waitForActivity(DialogActivity.class);
		waitFor("downloaded files", () -> dialogTexts().containsAll(Arrays.asList("report.pdf", "scan.pdf")));
	}

	@Test
	public void uploadPausedGoesOnAtServerOffsetOrIsCancelledFromNotification() throws Exception {
		signIn();
		byte[] video = bytes(10000000);
		share(send(localFile("video.mp4", video)));
		// 10,000,000 bytes is nearly ten 1 MiB chunks. The first chunk's range is 0 to 1,048,575,
		// so waiting for it ensures the upload is under way before the pause.
		waitFor("first chunk", () -> uploads(WEB + "video.mp4").contains("bytes 0-1048575/10000000"));
		account.holdUploads(true);
		broadcast(SyncApplication.PAUSE_KEY);
		waitFor("paused", () -> "File transfer paused short".equals(text(UPLOADS)));
		assertTrue(shadowOf(notification(UPLOADS)).getProgress() > 0);
		account.holdUploads(false);
		// Only requests after this count are checked, so the check finds the offset query made on
		// resume.
		int before = uploadRequests().size();
		broadcast(SyncApplication.RESUME_KEY);
		waitFor("upload", () -> account.fileBytes(WEB + "video.mp4") != null);
		assertArrayEquals(video, account.fileBytes(WEB + "video.mp4"));
		assertResumedAtServerOffset(uploadRequests().subList(before, uploadRequests().size()), WEB + "video.mp4");

		account.holdUploads(true);
		// A second upload is paused and then cancelled from its notification. After the resume and
		// a 1.5 s settle, nothing may be stored for it.
		share(send(localFile("clip.mp4", bytes(5000))));
		broadcast(SyncApplication.PAUSE_KEY);
		waitFor("paused", () -> "File transfer paused short".equals(text(UPLOADS)));
		notification(UPLOADS).contentIntent.send();
		driver.waitForActivity(DialogActivity.class);
		assertTrue(dialogTexts().contains("Confirm upload cancel"));
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitFor("notification removed", () -> notification(UPLOADS) == null);
		account.holdUploads(false);
		broadcast(SyncApplication.RESUME_KEY);
		driver.settle(1500);
		assertNull(account.fileBytes(WEB + "clip.mp4"));
	}

	@Test
	public void downloadPausedByUnavailableServiceResumesOrIsCancelledFromNotification() throws Exception {
		MainActivity main = signIn();
		byte[] report = bytes(300000);
		account.addFile(WEB + "report.pdf", report);
		account.addFile(WEB + "todo.txt", bytes(17));
		File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
		// The stub answers report.pdf's data path as unavailable, which puts the download in its
		// paused state.
		server.setUnavailable("/v2/data/me/files" + WEB + "report.pdf", 4);
		// The paused file comes first in the batch: the file after it must not end the pause.
		download(main, "report.pdf", "todo.txt");
		waitFor("paused", () -> "File transfer paused short".equals(text(DOWNLOADS)));
		assertFalse(new File(downloads, "report.pdf").exists());
		broadcast(SyncApplication.RESUME_KEY);
		waitFor("download", () -> new File(downloads, "report.pdf").exists() && new File(downloads, "todo.txt").exists());
		assertArrayEquals(report, Files.readAllBytes(new File(downloads, "report.pdf").toPath()));
		waitFor("result notification", () -> "Download complete".equals(title(DOWNLOADS)));
		// Both files were downloaded once the pause ended, so the result text counts two.
		assertEquals("2 files", text(DOWNLOADS));

		account.addFile(WEB + "notes.txt", bytes(500));
		server.setUnavailable("/v2/data/me/files" + WEB + "notes.txt", 4);
		download(main, "notes.txt");
		waitFor("paused", () -> "File transfer paused short".equals(text(DOWNLOADS)));
		notification(DOWNLOADS).contentIntent.send();
		driver.waitForActivity(DialogActivity.class);
		assertTrue(dialogTexts().contains("Confirm download cancel"));
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitFor("notification removed", () -> notification(DOWNLOADS) == null);
		broadcast(SyncApplication.RESUME_KEY);
		driver.settle(1500);
		assertFalse(new File(downloads, "notes.txt").exists());
	}

	@Test
	public void uploadNotificationShowsProgressThenCompletion() throws Exception {
		signIn();
		// The 6,000,000-byte file keeps the batch running, so the progress notification is still
		// showing when it is read right after share.
		share(send(localFile("photo.jpg", bytes(1000)), localFile("video.mp4", bytes(6000000))));
		Notification progress = notification(UPLOADS);
		assertTrue(title(UPLOADS), title(UPLOADS).startsWith("Uploading "));
		assertTrue(shadowOf(progress).isOngoing());
		// A maximum of 100 means progress is given in percent.
		assertEquals(100, shadowOf(progress).getMax());

		waitFor("result notification", () -> "Upload complete".equals(title(UPLOADS)));
		assertEquals("2 files", text(UPLOADS));
		assertFalse(shadowOf(notification(UPLOADS)).isOngoing());
		assertNotNull(account.fileBytes(WEB + "video.mp4"));
	}

	@Test
	public void failedUploadShowsItsErrorInTheNotificationDetails() throws Exception {
		signIn();
		// 100,000 bytes of quota, against a 200,000-byte file.
		account.setQuota(100000);
		share(send(localFile("big.bin", bytes(200000))));
		waitFor("failure notification", () -> "Upload failed".equals(title(UPLOADS)));
		assertEquals("Tap for more details", text(UPLOADS));
		String details = details();
		assertTrue(details, details.contains("Quota exceeded"));

		// 1L << 30 = 1,073,741,824 bytes, far above the test file, so the next refusal is the
		// malware check, not the quota.
		account.setQuota(1L << 30);
		// ISO-8859-1 maps each character to one byte, so the stub receives its test string
		// unchanged.
		share(send(localFile("eicar.com", StubServer.EICAR.getBytes("ISO-8859-1"))));
		// The uploader retries an unknown refusal seven times, 2 s, 4 s, ... 128 s apart: the clock
		// moves on faster, in steps shorter than its 30 s stall timeout.
		driver.waitFor("failure notification", () -> {
			// Each poll moves the main looper's clock two seconds before it checks the title.
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			return "Upload failed".equals(title(UPLOADS));
		}, 60000);
		details = details();
		assertTrue(details, details.contains("The file was found to be malicious."));
		assertNull(account.fileBytes(WEB + "eicar.com"));
	}

	@Test
	public void uploaderSendsDigestThenChunksAndStopsWhenServiceHoldsContent() throws Exception {
		signIn();
		byte[] data = bytes(2500000);
		BackendRequest done = upload(WEB + "big.bin", localFile("big.bin", data), null);
		assertTrue(done.isSuccessful());
		// 2,500,000 bytes: first a one-byte range, then chunks of 1,048,576 bytes. The last chunk
		// covers bytes 2,097,152 to 2,499,999, which is 402,848 bytes.
		assertEquals(Arrays.asList("bytes 0-0/2500000", "bytes 0-1048575/2500000", "bytes 1048576-2097151/2500000",
				"bytes 2097152-2499999/2500000"), uploads(WEB + "big.bin"));

		// Identical content at another path: after the first one-byte request, no chunk is sent,
		// yet the account holds the full bytes.
		done = upload(WEB + "copy.bin", localFile("copy.bin", data), null);
		assertTrue(done.isSuccessful());
		assertEquals(Arrays.asList("bytes 0-0/2500000"), uploads(WEB + "copy.bin"));
		assertArrayEquals(data, account.fileBytes(WEB + "copy.bin"));
	}

	@Test
	public void uploaderResumesAtServerOffsetAndDropsAnUnknownUploadId() throws Exception {
		signIn();
		byte[] data = bytes(8000000);
		File file = localFile("video.mp4", data);
		// This listener fails the test if the cancelled uploader reports a result.
		FileUploader interrupted = new FileUploader(api(), request -> { throw new AssertionError("cancelled upload reported"); });
		interrupted.start(WEB + "video.mp4", Uri.fromFile(file), file.length(), null, new Progress());
		waitFor("first chunk", () -> uploads(WEB + "video.mp4").contains("bytes 0-1048575/8000000"));
		interrupted.cancel();
		// The upload id stays available after cancel and is passed to the next uploader to resume
		// the same upload.
		String id = interrupted.getUploadId();
		assertNotNull(id);

		int before = uploadRequests().size();
		assertTrue(upload(WEB + "video.mp4", file, id).isSuccessful());
		assertArrayEquals(data, account.fileBytes(WEB + "video.mp4"));
		assertResumedAtServerOffset(uploadRequests().subList(before, uploadRequests().size()), WEB + "video.mp4");

		FileUploader[] stale = new FileUploader[1];
		// The one-element array hands the uploader back, so its upload id can be checked after it
		// fails with code 115 on the id that is already finished.
		BackendRequest failed = upload(WEB + "video.mp4", file, id, stale);
		assertTrue(failed.hasFailed());
		assertEquals(115, ((BaseRequest) failed).getErrorInfo().getCode());
		assertNull(stale[0].getUploadId());
	}

	private FsioSessionWrapper api() {
		return ((SyncApplication) AppDriver.app()).getApiClient();
	}

	private BackendRequest upload(String path, File file, String uploadId) throws Exception {
		return upload(path, file, uploadId, new FileUploader[1]);
	}

	/** Runs one FileUploader to its end, as the upload tasks start it. */
	private BackendRequest upload(String path, File file, String uploadId, FileUploader[] uploader) throws Exception {
		// One-element arrays let the listener lambda store the result that the wait then reads.
		BackendRequest[] done = new BackendRequest[1];
		uploader[0] = new FileUploader(api(), request -> done[0] = request);
		uploader[0].start(path, Uri.fromFile(file), file.length(), uploadId, new Progress());
		waitFor("upload done", () -> done[0] != null);
		return done[0];
	}

	/**
	 * Ignores progress callbacks, because these tests check the request log and stored bytes.
	 */
	private static final class Progress implements TransferController {
		@Override
		public void onUploadStarting() {
		}

		@Override
		public void onProgress(long done, long total) {
		}
	}

	/** The service's upload requests: chunks and offset queries. */
	private List<String> uploadRequests() {
		List<String> uploads = new ArrayList<String>();
		for (String request : account.requests()) {
			// Keeps chunk PUTs for any file and the offset queries, and drops every other request.
			if (request.startsWith("PUT /me/files/") || request.startsWith("GET upload_partial ")) {
				uploads.add(request);
			}
		}
		return uploads;
	}

	/** The upload asked the service's offset and went on from there, past the first chunk. */
	private static void assertResumedAtServerOffset(List<String> requests, String path) {
		int query = 0;
		// Finds the first offset query in the list. The test fails with an index error if there is
		// none.
		while (!requests.get(query).startsWith("GET upload_partial ")) {
			query++;
		}
		String held = requests.get(query).substring("GET upload_partial ".length());
		// The held offset must be at least 1,048,576, meaning the service kept at least the first
		// chunk.
		assertTrue(held, Long.parseLong(held) >= 1048576);
		// The request right after the query must be a PUT starting at that offset. With a held
		// value of 2097152 for /devices/Web/video.mp4, it starts with "PUT
		// /me/files/devices/Web/video.mp4 bytes 2097152-".
		assertTrue(requests.get(query + 1), requests.get(query + 1).startsWith("PUT /me/files" + path + " bytes " + held + "-"));
	}

	/** The content ranges of the upload chunks the service got for the path. */
	private List<String> uploads(String path) {
		List<String> ranges = new ArrayList<String>();
		for (String request : account.requests()) {
			// The trailing space keeps a longer path that starts with this one from matching, and
			// what follows the space is the content range.
			if (request.startsWith("PUT /me/files" + path + " ")) {
				ranges.add(request.substring(("PUT /me/files" + path + " ").length()));
			}
		}
		return ranges;
	}

	/** The add button's upload into the Web folder, with the document picked in the system picker. */
	private void pickAndUpload(MainActivity main, String document) {
		main.findViewById(R.id.mainAddButton).performClick();
		driver.pump();
		// clickText matches by prefix, so the menu entry is found by how it starts.
		clickText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Add file to Web");
		driver.waitForActivity(UploadActivity.class);
		// Picks the fourth entry of the upload source dialog, which leads to DeviceContentPicker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		DeviceContentPicker picker = driver.waitForActivity(DeviceContentPicker.class);
		// The last recorded outgoing intent is the picker request, which the test answers itself.
		Intent pick = driver.otherApps.get(driver.otherApps.size() - 1);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The document id "primary:" plus the path is what Documents.file splits back into a path
		// under external storage. The read grant flag comes with the result, as from the system
		// picker.
		shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent()
				.setData(DocumentsContract.buildDocumentUri(Documents.AUTHORITY, "primary:" + document))
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
		driver.waitForActivity(MainActivity.class);
	}

	/** Opens the documents in the drawer, selects the named ones and taps Download in more actions. */
	private void download(MainActivity main, String... names) {
		ExpandableListView drawer = main.findViewById(R.id.left_drawer);
		ExpandableListAdapter entries = drawer.getExpandableListAdapter();
		// Scans every group for the documents filter entry, expands its group and clicks that
		// child by its flat position.
		for (int g = 0; g < entries.getGroupCount(); g++) {
			for (int c = 0; c < entries.getChildrenCount(g); c++) {
				if (entries.getChildId(g, c) == R.string.FILTERS_SELECT_DOCUMENTS_TITLE) {
					drawer.expandGroup(g);
					drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
				}
			}
		}
		AdapterView<?> grid = main.findViewById(R.id.grid);
		List<String> wanted = Arrays.asList(names);
		// The list loads from the service, so the test waits, with a longer limit, until all
		// wanted names are in the grid.
		driver.waitFor("documents", () -> names(grid).containsAll(wanted), 20000);
		main.findViewById(R.id.actionsButtonLayoutMain).performClick();
		driver.pump();
		// The items are selected by position. getView builds a view for each click, and the
		// position is passed as the id. names is read again on each pass, since the adapter can
		// change.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (wanted.contains(names(grid).get(i))) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
			}
		}
		main.findViewById(R.id.mainMoreActionsButton).performClick();
		driver.pump();
		clickText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Download");
		driver.pump();
	}

	/** The names of the files the grid shows so far. */
	private static List<String> names(AdapterView<?> grid) {
		List<String> names = new ArrayList<String>();
		// Gives an empty list while the grid has no adapter, and a null entry for a position
		// without media.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			ContentMedia media = ((AbstractItemAdapter) grid.getAdapter()).getItemAt(i);
			names.add(media == null ? null : media.name);
		}
		return names;
	}

	/** The error details the failure notification opens. */
	private String details() throws Exception {
		notification(UPLOADS).contentIntent.send();
		driver.waitForActivity(DialogActivity.class);
		// The dialog's texts are joined with line breaks. back then closes the dialog so the next
		// step starts from the screen below it.
		String details = String.join("\n", dialogTexts());
		driver.back();
		return details;
	}

	private static List<String> dialogTexts() {
		return AppDriver.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
	}

	private static Notification notification(int id) {
		NotificationManager manager = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(id);
	}

	private static String title(int id) {
		Notification notification = notification(id);
		return notification == null ? null : String.valueOf(shadowOf(notification).getContentTitle());
	}

	private static String text(int id) {
		Notification notification = notification(id);
		return notification == null ? null : String.valueOf(shadowOf(notification).getContentText());
	}

	private void broadcast(String action) {
		AppDriver.app().sendBroadcast(new Intent(action));
		driver.pump();
	}

	/** Hands the files to UploadActivity, as another app's share menu does. */
	private void share(Intent intent) {
		// Started from the application context, so the activity needs FLAG_ACTIVITY_NEW_TASK. The
		// explicit class sends it straight to UploadActivity.
		intent.setClassName(AppDriver.app(), UploadActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppDriver.app().startActivity(intent);
		driver.pump();
	}

	private static Intent send(File... files) {
		if (files.length == 1) {
			return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(files[0]));
		}
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File file : files) {
			uris.add(Uri.fromFile(file));
		}
		return new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
	}

	private static byte[] bytes(int n) {
		byte[] data = new byte[n];
		// The generator is seeded with the length, so a given size always gives the same bytes and
		// a failing run can be repeated.
		new Random(n).nextBytes(data);
		return data;
	}

	private static File localFile(String name, byte[] data) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		// Creates missing folders such as DCIM or Download. A name without a folder sits directly
		// in external storage.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	private static void clickText(View view, String text) {
		// Matches by prefix and clicks every matching view, not just the first, unlike
		// StartupTest's tapText.
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
			view.performClick();
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				clickText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/**
	 * The device's storage documents provider, whose documents the system picker returns; like some
	 * providers, it does not know when its documents last changed.
	 */
	public static final class Documents extends ContentProvider {
		/**
		 * The authority the system's external storage documents provider uses, so picker URIs look
		 * as they do on a device.
		 */
		static final String AUTHORITY = "com.android.externalstorage.documents";

		private static File file(Uri uri) {
			// Splits the document id at its first colon: "primary:Download/report.pdf" gives
			// "Download/report.pdf" under external storage.
			return new File(Environment.getExternalStorageDirectory(), DocumentsContract.getDocumentId(uri).split(":", 2)[1]);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			File file = file(uri);
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,
					DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_LAST_MODIFIED });
			// The size comes from the file on disk, and every document is given the generic binary
			// MIME type.
			cursor.addRow(new Object[] { file.getName(), file.length(), "application/octet-stream", null });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Always opens the file read-only, whatever mode is asked for.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			// No type is reported; the MIME type is given only through query's column.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
