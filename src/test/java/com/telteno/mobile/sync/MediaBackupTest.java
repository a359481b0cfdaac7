/*
 * Runs the app's camera backup end to end against the stub server and checks the notification, the
 * status cloud, the uploaded bytes and the stored settings. Tests write random bytes into a camera
 * folder on the simulated external storage, optionally register a fake media store, and sign in.
 * Some sign-ins hold uploads at the server so a round can be watched midway. Tests then change
 * battery, network type, quota or settings through broadcasts and activities. Progress and results
 * are read from the notification posted under BACKUP, and uploads from the account's request log.
 * Files written before sign-in are found by the first round.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.backup.BackupController;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.backup.cache.BackupCacheManager;
import com.telteno.mobile.sync.notification.BackupNotification;
import com.telteno.mobile.sync.util.SyncSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Backup of the camera folder's photos and videos into the device's folder on the server, as the
 * app runs it from its start with the wizard's choice (photos and videos), through the
 * BackupController that SyncApplication creates.
 */
public class MediaBackupTest extends AppTestCase {

	/**
	 * Id under which the backup notification is found: the hash of BackupNotification's class
	 * name.
	 */
	private static final int BACKUP = BackupNotification.class.getName().hashCode();
	/**
	 * Photos and videos go into separate device folders, each ending in the lowercase
	 * "dcim/Camera" path that the app scans.
	 */
	private static final String PHOTOS = "/devices/My phone/Camera/dcim/Camera/";
	private static final String VIDEOS = "/devices/My phone/Videos/dcim/Camera/";
	private static final String PAUSED = "File transfer paused short";

	@Test
	public void roundUploadsCameraFolderIntoDeviceFolderOnce() throws Exception {
		byte[] photo = cameraFile("IMG_1.jpg", 3000);
		byte[] video = cameraFile("VID_1.mp4", 1500000);
		// Uploads are held, so the round stays on its first file at 0% while the test reads its
		// progress.
		StatusCloudView cloud = signInWithUploadsHeld().statusCloudView;
		// "1 of 2" because the camera folder holds one photo and one video.
		waitFor("progress", () -> "Backing up 1 of 2: IMG_1.jpg".equals(title()) && "0%".equals(text()));
		waitFor("status cloud", () -> cloud.textFlipper.indexOfChild(cloud.backupText) >= 0);
		// The percentage, or "..." once a second resume has started the count again.
		assertTrue(cloud.backupText.getText().toString().matches("Backing up( \\d+%|\\.\\.\\.)"));

		account.holdUploads(false);
		waitFor("result", () -> "Backup complete".equals(title()));
		// The message lists the upload requests, to show what reached the server when the bytes
		// differ.
		assertArrayEquals(uploads().toString(), photo, account.fileBytes(PHOTOS + "IMG_1.jpg"));
		assertArrayEquals(uploads().toString(), video, account.fileBytes(VIDEOS + "VID_1.mp4"));
		assertEquals(0, BackupCacheManager.getCountOfFilesNeedingBackup());
		assertTrue(SyncSettings.isBackupEnabled(ContentType.MEDIA_IMAGE) && SyncSettings.isBackupEnabled(ContentType.MEDIA_VIDEO));
		notification().contentIntent.send();
		driver.waitForActivity(DialogActivity.class);
		assertEquals("Backup complete\n2 files", dialogMessage());
		// Each poll advances the main looper 5 s until the cloud drops its backup text.
		waitFor("status cloud without backup", () -> {
			ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
			return cloud.textFlipper.indexOfChild(cloud.backupText) < 0;
		});

		// A second round after completion must find nothing new, so the upload count stays the
		// same and each file was sent once.
		int uploads = uploads().size();
		startRound();
		driver.settle(1000);
		assertEquals(uploads, uploads().size());
	}

	@Test
	public void newPhotoInMediaStoreIsUploaded() throws Exception {
		// Registered before sign-in, so the app's media queries go to MediaStoreProvider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		takePhoto("IMG_1.jpg");
		signIn();
		waitFor("first photo", () -> account.fileBytes(PHOTOS + "IMG_1.jpg") != null);
		// A photo still being written: its row has no file path yet.
		AppDriver.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		byte[] photo = takePhoto("IMG_2.jpg");
		// A longer limit than the default wait; the new row reaches the app through the store's
		// change notice.
		driver.waitFor("new photo", () -> account.fileBytes(PHOTOS + "IMG_2.jpg") != null, 20000);
		assertArrayEquals(photo, account.fileBytes(PHOTOS + "IMG_2.jpg"));
		assertEquals(3, SyncSettings.getLatestImageId());
	}

	@Test
	public void newPhotoInWatchedCameraFolderIsUploaded() throws Exception {
		// The folder exists before sign-in, and the photo is written only afterwards, so only the
		// folder watch can find it.
		cameraFolder();
		signIn();
		byte[] photo = cameraFile("IMG_2.jpg", 4000);
		driver.waitFor("new photo", () -> account.fileBytes(PHOTOS + "IMG_2.jpg") != null, 20000);
		assertArrayEquals(photo, account.fileBytes(PHOTOS + "IMG_2.jpg"));
	}

	@Test
	public void roundCancelledInBackupSettingsUploadsNothingMore() throws Exception {
		cameraFile("IMG_1.jpg", 3000);
		cameraFile("VID_1.mp4", 1500000);
		signInWithUploadsHeld();
		waitFor("progress", () -> "Backing up 1 of 2: IMG_1.jpg".equals(title()));
		notification().contentIntent.send();
		AutoBackupSettingsActivity settings = driver.waitForActivity(AutoBackupSettingsActivity.class);
		// Unchecking both photo and video backup while the round is held must end it, so nothing
		// is uploaded even after the hold is released.
		settings.findViewById(R.id.settingsPhotosAutoSyncCheckbox).performClick();
		settings.findViewById(R.id.settingsVideosAutoSyncCheckbox).performClick();
		waitFor("notification removed", () -> notification() == null);
		account.holdUploads(false);
		driver.settle(2500);
		assertNull(account.fileBytes(PHOTOS + "IMG_1.jpg"));
		assertNull(account.fileBytes(VIDEOS + "VID_1.mp4"));
		assertFalse(BackupService.isRunning());
	}

	@Test
	public void roundFailedOnFullStorageIsRestarted() throws Exception {
		byte[] photo = cameraFile("IMG_1.jpg", 3000);
		userName = newUserName();
		account = server.account(userName);
		// A 1000-byte quota is below the 3000-byte photo, so the round fails with "Quota
		// exceeded".
		account.setQuota(1000);
		driver = new AppDriver().launch();
		passFirstStart();
		driver.waitForActivity(MainActivity.class);
		waitFor("failure", () -> "Backup failed".equals(title()));
		notification().contentIntent.send();
		driver.waitForActivity(DialogActivity.class);
		driver.pump();
		// Joins every text of the latest alert dialog so the title, file count and reason are
		// checked in order.
		String details = String.join("\n", AppDriver.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()));
		assertTrue(details, details.startsWith("Backup failed\n1 files\nQuota exceeded"));

		// 1L << 30 is 1073741824 bytes; each poll then advances 10 s until the service sees the
		// new quota.
		account.setQuota(1L << 30);
		waitFor("quota refreshed", () -> {
			ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
			return !BackupService.isQuotaExceeded();
		});
		// The failed round is restarted through the controller only after the quota flag has
		// cleared.
		controller().restartBackup(AppDriver.app());
		waitFor("result", () -> "Backup complete".equals(title()));
		assertArrayEquals(uploads().toString(), photo, account.fileBytes(PHOTOS + "IMG_1.jpg"));
	}

	@Test
	public void lowBatteryPausesUploadUntilCharging() throws Exception {
		cameraFile("IMG_1.jpg", 3000);
		byte[] video = cameraFile("VID_1.mp4", 1500000);
		signInWithUploadsHeld();
		waitFor("upload", () -> uploaded("IMG_1.jpg"));
		// Level 5 of scale 100 while discharging pauses the round; the same level while charging
		// resumes it.
		battery(5, BatteryManager.BATTERY_STATUS_DISCHARGING);
		waitFor("paused", () -> PAUSED.equals(text()));
		account.holdUploads(false);
		driver.settle(1500);
		// Releasing the hold during the pause still leaves the video unsent.
		assertNull(account.fileBytes(VIDEOS + "VID_1.mp4"));

		battery(5, BatteryManager.BATTERY_STATUS_CHARGING);
		waitFor("result", () -> "Backup complete".equals(title()));
		assertArrayEquals(uploads().toString(), video, account.fileBytes(VIDEOS + "VID_1.mp4"));
	}

	@Test
	public void wifiOnlyBackupPausesOnMobileData() throws Exception {
		cameraFile("IMG_1.jpg", 3000);
		byte[] video = cameraFile("VID_1.mp4", 1500000);
		network(ConnectivityManager.TYPE_WIFI);
		MainActivity main = signInWithUploadsHeld();
		waitFor("upload", () -> uploaded("IMG_1.jpg"));
		// Wi-Fi-only backup is switched on in the network settings; the switch to mobile data then
		// pauses the round.
		openSettings(main).findViewById(R.id.settingsNetwork).performClick();
		NetworkSettingsActivity settings = driver.waitForActivity(NetworkSettingsActivity.class);
		((CheckBox) settings.findViewById(R.id.networkSettingsWifiCheckbox)).performClick();
		network(ConnectivityManager.TYPE_MOBILE);
		waitFor("paused", () -> PAUSED.equals(text()));
		account.holdUploads(false);
		driver.settle(1500);
		assertNull(account.fileBytes(VIDEOS + "VID_1.mp4"));

		network(ConnectivityManager.TYPE_WIFI);
		// A longer limit, because the round must resume and finish after Wi-Fi returns.
		driver.waitFor("result", () -> "Backup complete".equals(title()), 20000);
		assertArrayEquals(uploads().toString(), video, account.fileBytes(VIDEOS + "VID_1.mp4"));
	}

	@Test
	public void roundWritesLastSyncTimesToDevice() throws Exception {
		// Truncated to whole seconds because the stored times have second precision: 12345 ms
		// becomes 12000.
		long start = System.currentTimeMillis() / 1000 * 1000;
		signIn();
		waitFor("sync times", () -> device().getJSONObject("metadata").has("last_sync_messages"));
		JSONObject metadata = device().getJSONObject("metadata");
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		long messages = iso.parse(metadata.getString("last_sync_messages")).getTime();
		assertTrue(messages >= start && messages <= System.currentTimeMillis());
		// Messages and contacts carry the same stamp.
		assertEquals(metadata.getString("last_sync_messages"), metadata.getString("last_sync_contacts"));
		assertEquals("android", metadata.getString("platform"));
	}

	/** signIn(), with the new user's uploads held at the service until the test lets them go. */
	private MainActivity signInWithUploadsHeld() {
		userName = newUserName();
		account = server.account(userName);
		// The hold is set before the app launches, so even the first round's uploads are held.
		account.holdUploads(true);
		driver = new AppDriver().launch();
		passFirstStart();
		return driver.waitForActivity(MainActivity.class);
	}

	private static BackupController controller() {
		return ((SyncApplication) AppDriver.app()).getBackupController();
	}

	/** Starts a round through the app's controller and runs the app until its scan has finished. */
	private void startRound() {
		AtomicBoolean finished = new AtomicBoolean();
		// The receiver is registered before the round starts so the finish broadcast cannot arrive
		// unseen.
		AppDriver.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finished.set(true);
			}
		}, new IntentFilter("com.telteno.mobile.sync.scan.FINISHED"));
		controller().startBackup(AppDriver.app());
		waitFor("scan", finished::get);
	}

	/** The upload requests the service has had, as "PUT &lt;key&gt; bytes s-e/total". */
	private List<String> uploads() {
		List<String> uploads = new ArrayList<String>();
		for (String request : account.requests()) {
			if (request.startsWith("PUT /me/files/")) {
				uploads.add(request);
			}
		}
		return uploads;
	}

	private boolean uploaded(String name) {
		for (String request : uploads()) {
			// The leading slash and the trailing space bound the name, so "1.jpg" does not match a
			// request for IMG_1.jpg.
			if (request.contains("/" + name + " ")) {
				return true;
			}
		}
		return false;
	}

	private JSONObject device() throws Exception {
		for (JSONObject device : account.devices()) {
			if (device.getString("name").equals("My phone")) {
				return device;
			}
		}
		// Null when no device named "My phone" exists; callers would then throw
		// NullPointerException.
		return null;
	}

	/** The system's battery state, as Android broadcasts it (sticky). */
	private void battery(int percent, int status) {
		// Sent sticky so receivers registered later still get this state; level over scale 100
		// gives the percentage.
		AppDriver.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status));
		driver.pump();
	}

	/** The phone's network changes to the given type, as Android reports it. */
	private void network(int type) {
		ConnectivityManager connectivity = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
		AppDriver.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// network can be called before launch, as the Wi-Fi test does, when there is no driver to
		// pump.
		if (driver != null) {
			driver.pump();
		}
	}

	private SettingsActivity openSettings(MainActivity main) {
		ExpandableListView drawer = main.findViewById(R.id.left_drawer);
		int group = main.sidebarAdapter.indexOfId(R.string.SIDEBAR_SETTINGS_TITLE);
		drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)),
				main.sidebarAdapter.getGroupId(group));
		return driver.waitForActivity(SettingsActivity.class);
	}

	/** The camera folder; the phone's storage ignores case, and the app scans "dcim". */
	private static File cameraFolder() throws IOException {
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File camera = new File(dcim, "Camera");
		camera.mkdirs();
		File lowerCase = new File(dcim.getParentFile(), "dcim");
		// The lowercase "dcim" link to the DCIM folder lets the app's lowercase path reach the
		// same files; it is created once.
		if (!lowerCase.exists()) {
			Files.createSymbolicLink(lowerCase.toPath(), dcim.toPath());
		}
		return camera;
	}

	/** A photo or video the camera app writes into the camera folder. */
	private static byte[] cameraFile(String name, int size) throws IOException {
		byte[] bytes = new byte[size];
		// Seeding with the size makes the bytes repeatable, so two files of the same size hold the
		// same bytes.
		new Random(size).nextBytes(bytes);
		try (FileOutputStream out = new FileOutputStream(new File(cameraFolder(), name))) {
			out.write(bytes);
		}
		return bytes;
	}

	/** A photo taken: written into the camera folder, then added to the media store by its scanner. */
	private byte[] takePhoto(String name) throws IOException {
		// hashCode % 1000 keeps the dividend's sign and lies in -999 to 999, so the size lies in
		// 1001 to 2999.
		byte[] bytes = cameraFile(name, 2000 + name.hashCode() % 1000);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, new File(cameraFolder(), name).getPath());
		AppDriver.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// Pumped only once the app runs; before launch there is no driver.
		if (driver != null) {
			driver.pump();
		}
		return bytes;
	}

	private static Notification notification() {
		NotificationManager manager = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Null until the app posts a notification under BACKUP, and after it removes it.
		return shadowOf(manager).getNotification(BACKUP);
	}

	private static String title() {
		Notification notification = notification();
		return notification == null ? null : String.valueOf(shadowOf(notification).getContentTitle());
	}

	private static String text() {
		Notification notification = notification();
		return notification == null ? null : String.valueOf(shadowOf(notification).getContentText());
	}

	/**
	 * The phone's media store: images and videos with their files' paths, numbered as the media
	 * scanner adds them; each addition is announced to the store's observers.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Each row holds its table name and file path; a row's id is its index plus one.
		 */
		private final List<String[]> rows = new ArrayList<String[]>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// For a path like external/images/media the table is "images"; a fourth segment is an
			// appended item id.
			String table = uri.getPathSegments().get(1);
			boolean one = uri.getPathSegments().size() > 3;
			MatrixCursor cursor = new MatrixCursor(projection);
			// Walks ids from newest to oldest, so results come newest first.
			for (int id = rows.size(); id > 0; id--) {
				String[] row = rows.get(id - 1);
				// A single-item URI matches its id. Otherwise the first argument is an exclusive
				// lower bound, so with ids 1 to 3 an argument of "1" returns 3 and 2. The
				// selection text itself is not read.
				if (row[0].equals(table) && (one ? id == ContentUris.parseId(uri) : args == null || id > Integer.parseInt(args[0]))) {
					Object[] values = new Object[projection.length];
					for (int i = 0; i < projection.length; i++) {
						// Every projected column except DATA gets the row id; a row inserted
						// without a path returns null here.
						values[i] = projection[i].equals(MediaStore.MediaColumns.DATA) ? row[1] : Integer.valueOf(id);
					}
					cursor.addRow(values);
				}
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(new String[] { uri.getPathSegments().get(1), values.getAsString(MediaStore.MediaColumns.DATA) });
			// The new id is the row count after the add, and the change notice reaches the store's
			// observers.
			Uri item = ContentUris.withAppendedId(uri, rows.size());
			getContext().getContentResolver().notifyChange(uri, null);
			return item;
		}

		@Override
		public String getType(Uri uri) {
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
