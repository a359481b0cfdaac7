/*
 * Drives the app from its launcher through the first-use flow and the settings screens as a user
 * would, and checks both what the screens show and what SyncSettings and the fake server account
 * then hold. Each test uses the shared driver, server, account and userName from AppTestCase, and
 * most start with signIn before opening settings through the side drawer. The wizard test instead
 * creates its own user and registers RowsProvider and a camera photo before launching, so that the
 * wizard's counts read that data. backedUp and cameraPhoto link the backup test to the server
 * journal.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.account.MyAccountActivity;
import com.telteno.mobile.sync.backup.BackupSyncAccount;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The first-use backup wizard and the settings screens, from the launcher as a user would.
 */
@Config(application = SettingsTest.PhoneApplication.class)
public class SettingsTest extends AppTestCase {

	/** The app on a phone, which has telephony and so offers SMS backup. */
	public static class PhoneApplication extends SyncApplication {
		@Override
		public void onCreate() {
			// The feature is set before super.onCreate so that anything the application reads
			// while starting already sees telephony.
			shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
			super.onCreate();
		}
	}

	@Test
	public void wizardCreatesDeviceFolderAndStoresChosenTypes() throws Exception {
		// Registered before launch so the wizard's counts query these providers; each query
		// answers three rows, giving "3 contacts", and the expected "6 messages" is twice that.
		Robolectric.setupContentProvider(RowsProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(RowsProvider.class, "sms");
		// One photo in the camera folder is what makes the wizard show "1 file (".
		cameraPhoto("IMG_1.jpg");
		// A fresh user name per run keeps this account apart from others on the server.
		userName = newUserName();
		account = server.account(userName);
		driver = new AppDriver().launch();
		driver.waitForActivity(DialogActivity.class);
		// A dialog comes before the EULA and must be accepted to reach it.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		EulaActivity eula = driver.waitForActivity(EulaActivity.class);
		// The accept button is awaited, not clicked at once, because it is only enabled after the
		// EULA has loaded.
		waitFor("EULA loaded", () -> eula.acceptButton.isEnabled());
		eula.acceptButton.performClick();
		submitLogin(userName);
		AutoBackupWizardActivity wizard = driver.waitForActivity(AutoBackupWizardActivity.class);
		TextView photos = wizard.findViewById(R.id.settingsPhotoFilesText);
		TextView contacts = wizard.findViewById(R.id.settingsContactText);
		TextView sms = wizard.findViewById(R.id.settingsSmsText);
		// Only the start of the photo text is checked; what follows "1 file (" is left open.
		waitFor("counts", () -> photos.getText().toString().startsWith("1 file (")
				&& contacts.getText().toString().equals("3 contacts") && sms.getText().toString().equals("6 messages"));

		// Each click toggles a box: videos ends up off and SMS and contacts end up on, so videos
		// started checked and the other two unchecked.
		wizard.findViewById(R.id.settingsVideosAutoSyncCheckbox).performClick();
		wizard.findViewById(R.id.settingsSmsAutoSyncCheckbox).performClick();
		wizard.findViewById(R.id.settingsContactAutoSyncCheckbox).performClick();
		// Pending work is run so the dialog raised by turning on contacts is showing before its
		// message is read.
		driver.pump();
		assertEquals(wizard.getString(R.string.AUTO_BACKUP_ENABLE_APP_SYNC_MESSAGE_ANDROID), dialogMessage());
		// Accepting this dialog is what turns on Android's master auto-sync and contacts sync for
		// the backup account, as the next two asserts check.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(ContentResolver.getMasterSyncAutomatically());
		assertTrue(ContentResolver.getSyncAutomatically(BackupSyncAccount.getOrCreateAccount(wizard),
				ContactsContract.AUTHORITY));
		((EditText) wizard.findViewById(R.id.autoBackupWizardDeviceNameField)).setText("Tablet");
		wizard.findViewById(R.id.autoBackupWizardContinueButton).performClick();
		driver.waitForActivity(MainActivity.class);

		// Photos were never clicked, so they keep their checked default.
		assertTrue(SyncSettings.isBackupEnabled(ContentType.MEDIA_IMAGE));
		assertFalse(SyncSettings.isBackupEnabled(ContentType.MEDIA_VIDEO));
		assertTrue(SyncSettings.isBackupEnabled(ContentType.CONTACTS));
		assertTrue(SyncSettings.isBackupEnabled(ContentType.SMS));
		assertEquals("Tablet", SyncSettings.getDeviceName());
		// The server device is found by the name typed into the wizard; if none matches, device
		// stays null and the assert below fails with an exception.
		JSONObject device = null;
		for (JSONObject d : account.devices()) {
			if (d.getString("name").equals("Tablet")) {
				device = d;
			}
		}
		// The stored device id is URI-encoded, so it is decoded before comparing with the server's
		// key.
		assertEquals(Uri.decode(SyncSettings.getDeviceId()), device.getString("key"));
		assertNotNull(account.metadata("/devices/Tablet"));
	}

	@Test
	public void settingsRowsOpenTheirScreens() {
		MainActivity main = signIn();
		// Closing the help overlay is what records that it has been seen.
		main.findViewById(R.id.helpOverlayDoneButton).performClick();
		assertTrue(SyncSettings.hasSeenHelpOverlay());
		SettingsActivity settings = openSettings(main);
		assertOpens(settings, R.id.settingsBackup, AutoBackupSettingsActivity.class);
		assertOpens(settings, R.id.settingsNetwork, NetworkSettingsActivity.class);
		assertOpens(settings, R.id.settingsTracking, TrackingSettingsActivity.class);
		assertOpens(settings, R.id.settingsAboutApp, AboutActivity.class);
		assertOpens(settings, R.id.settingsAccount, MyAccountActivity.class);

		settings.findViewById(R.id.settingsHelp).performClick();
		driver.pump();
		// The help row hands a view intent to another app; the newest such intent is the last in
		// otherApps.
		Intent help = driver.otherApps.get(driver.otherApps.size() - 1);
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(settings.getString(R.string.URL_HELP), help.getDataString());

		// Show tips opens the main screen again with its help overlay visible.
		settings.findViewById(R.id.settingsShowTips).performClick();
		MainActivity tips = driver.waitForActivity(MainActivity.class);
		assertTrue(tips.findViewById(R.id.helpOverlayMain).isShown());
	}

	@Test
	public void backupSettingsStopAndStartTheBackup() throws Exception {
		MainActivity main = signIn();
		openSettings(main).findViewById(R.id.settingsBackup).performClick();
		AutoBackupSettingsActivity backup = driver.waitForActivity(AutoBackupSettingsActivity.class);
		CheckBox photos = backup.findViewById(R.id.settingsPhotosAutoSyncCheckbox);
		CheckBox videos = backup.findViewById(R.id.settingsVideosAutoSyncCheckbox);
		assertTrue(photos.isChecked() && videos.isChecked());
		photos.performClick();
		videos.performClick();
		// With both photos and videos off, backup as a whole reports disabled.
		assertFalse(SyncSettings.isBackupEnabled());

		cameraPhoto("IMG_2.jpg");
		// Three seconds of settling give the app the chance to upload; the photo must still be
		// absent.
		driver.settle(3000);
		assertFalse(backedUp("IMG_2.jpg"));
		photos.performClick();
		assertTrue(SyncSettings.isBackupEnabled(ContentType.MEDIA_IMAGE));
		// Turning photos back on must upload the waiting photo within twenty seconds.
		driver.waitFor("photo backed up", () -> backedUp("IMG_2.jpg"), 20000);
	}

	@Test
	public void networkSettingsChangeTheNetworkPolicy() {
		MainActivity main = signIn();
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// An active mobile network marked as roaming, so the roaming setting has a network it
		// applies to.
		NetworkInfo roaming = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		roaming.setRoaming(true);
		shadowOf(connectivity).setActiveNetworkInfo(roaming);
		openSettings(main).findViewById(R.id.settingsNetwork).performClick();
		NetworkSettingsActivity network = driver.waitForActivity(NetworkSettingsActivity.class);
		CheckBox noRoaming = network.findViewById(R.id.networkSettingsRoamingCheckbox);
		CheckBox wifiOnly = network.findViewById(R.id.networkSettingsWifiCheckbox);
		assertTrue(noRoaming.isChecked());
		assertFalse(wifiOnly.isChecked());
		// Defaults: roaming blocked, Wi-Fi only off.
		assertEquals(SyncAvailability.ROAMING_DISABLED, SyncApplication.getNetworkPolicy());

		noRoaming.performClick();
		assertEquals(SyncAvailability.ALLOW, SyncApplication.getNetworkPolicy());
		wifiOnly.performClick();
		// Wi-Fi only outranks the roaming box: with roaming now allowed, the policy still becomes
		// RADIO_DISABLED.
		assertEquals(SyncAvailability.RADIO_DISABLED, SyncApplication.getNetworkPolicy());

		// Leaving and reopening the screen checks the boxes are rebuilt from the stored choices,
		// not kept from the old view.
		network.findViewById(R.id.networkSettingsUpButton).performClick();
		driver.waitForActivity(SettingsActivity.class).findViewById(R.id.settingsNetwork).performClick();
		network = driver.waitForActivity(NetworkSettingsActivity.class);
		assertFalse(((CheckBox) network.findViewById(R.id.networkSettingsRoamingCheckbox)).isChecked());
		assertTrue(((CheckBox) network.findViewById(R.id.networkSettingsWifiCheckbox)).isChecked());
	}

	@Test
	public void trackingSettingTurnsTrackingOffAndOn() {
		MainActivity main = signIn();
		openSettings(main).findViewById(R.id.settingsTracking).performClick();
		TrackingSettingsActivity tracking = driver.waitForActivity(TrackingSettingsActivity.class);
		CheckBox enabled = tracking.findViewById(R.id.trackingSettingsEnableCheckbox);
		assertTrue(enabled.isChecked());
		enabled.performClick();
		assertFalse(SyncSettings.isTrackingEnabled());

		tracking.findViewById(R.id.trackingSettingsUpButton).performClick();
		driver.waitForActivity(SettingsActivity.class).findViewById(R.id.settingsTracking).performClick();
		tracking = driver.waitForActivity(TrackingSettingsActivity.class);
		enabled = tracking.findViewById(R.id.trackingSettingsEnableCheckbox);
		// The reopened screen shows the stored off state before it is turned back on.
		assertFalse(enabled.isChecked());
		enabled.performClick();
		assertTrue(SyncSettings.isTrackingEnabled());
	}

	@Test
	public void aboutShowsAccountAndRecordsSendsAndDeletesLogs() {
		MainActivity main = signIn();
		// Ten days is 10 * 24 * 3600 * 1000 = 864,000,000 ms; the L keeps the product long, which
		// matters beyond about 24.8 days where an int would overflow.
		account.setSubscriptionEnd(new Date(System.currentTimeMillis() + 10 * 24 * 3600 * 1000L));
		openSettings(main).findViewById(R.id.settingsAboutApp).performClick();
		AboutActivity about = driver.waitForActivity(AboutActivity.class);
		// The optional space lets both "Version 1.0" and "Version1.0" match.
		assertTrue(text(about, R.id.copyrightAbout).matches("Version ?1\\.0"));
		assertEquals(userName + "@example.com", text(about, R.id.loginInfoAbout));
		assertEquals(account.userId(), text(about, R.id.about_user_id_text));
		waitFor("subscription", () -> text(about, R.id.about_subscription_expiration_text)
				.startsWith("Subscription valid until"));

		about.findViewById(R.id.about_log_button).performClick();
		// First tap plus confirm starts log recording, shown by the selected button.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(about.logButton.isSelected());
		Logger.info("SettingsTest", "recorded");
		// A line is logged so the awaited file has content.
		waitFor("log file", () -> Logger.getLogFile() != null && Logger.getLogFile().length() > 0);

		about.findViewById(R.id.about_log_button).performClick();
		// Second tap plus confirm stops recording and shares the logs through a chooser wrapping
		// ACTION_SEND_MULTIPLE.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(about.logButton.isSelected());
		Intent chooser = driver.otherApps.get(driver.otherApps.size() - 1);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> logs = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.fromFile(Logger.getLogFile()), logs.get(0));

		// Returning a result from the chooser leads to a further dialog; confirming it leaves no
		// log files.
		shadowOf(about).receiveResult(chooser, Activity.RESULT_OK, null);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(Logger.getLogFiles().isEmpty());
	}

	@Test
	public void licencesShowTheThreeAssets() {
		MainActivity main = signIn();
		openSettings(main).findViewById(R.id.settingsAboutApp).performClick();
		driver.waitForActivity(AboutActivity.class).findViewById(R.id.view_licenses).performClick();
		LicenseViewActivity licences = driver.waitForActivity(LicenseViewActivity.class);
		assertTrue(text(licences, R.id.copyright).startsWith("Copyright \u00a9 Telteno. All rights reserved.\nThis app"));
		String body = text(licences, R.id.license);
		assertTrue(body.startsWith("Media codecs:"));
		// The sections of the licence text are separated by four line breaks.
		assertTrue(body.contains("\n\n\n\nNotices:"));
	}

	@Test
	public void myAccountPageClosesOnItsRedirect() {
		MainActivity main = signIn();
		openSettings(main).findViewById(R.id.settingsAccount).performClick();
		MyAccountActivity page = driver.waitForActivity(MyAccountActivity.class);
		WebView web = page.findViewById(R.id.operator_webview);
		// The page is awaited until the web view has loaded the account edit address.
		waitFor("account page", () -> web.getUrl() != null && web.getUrl().contains("/OneID/portal/ui/account/edit"));
		driver.settle(200);
		assertTrue(web.isShown());
		// Loading this address makes the page finish and return to settings.
		web.loadUrl("https://127.0.0.1/");
		driver.waitForActivity(SettingsActivity.class);
		assertTrue(page.isFinishing());
	}

	private SettingsActivity openSettings(MainActivity main) {
		ExpandableListView drawer = main.findViewById(R.id.left_drawer);
		// The settings entry is looked up by its title rather than a fixed position in the drawer.
		int group = main.sidebarAdapter.indexOfId(R.string.SIDEBAR_SETTINGS_TITLE);
		// performItemClick takes a flat list position, so the group index is packed and converted
		// first.
		drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)),
				main.sidebarAdapter.getGroupId(group));
		return driver.waitForActivity(SettingsActivity.class);
	}

	private void assertOpens(SettingsActivity settings, int row, Class<? extends Activity> screen) {
		settings.findViewById(row).performClick();
		driver.waitForActivity(screen);
		// Going back to settings lets the next row be clicked on the same settings activity.
		driver.back();
		driver.waitForActivity(SettingsActivity.class);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A photo taken with the camera app, in the camera folder. */
	private static void cameraPhoto(String name) throws IOException {
		// The camera folder lives under the public DCIM directory; mkdirs leaves an existing
		// folder as it is.
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File camera = new File(dcim, "Camera");
		camera.mkdirs();
		File lowerCase = new File(dcim.getParentFile(), "dcim");
		if (!lowerCase.exists()) {
			// The phone's storage ignores case; the app scans "dcim".
			Files.createSymbolicLink(lowerCase.toPath(), dcim.toPath());
		}
		try (FileOutputStream out = new FileOutputStream(new File(camera, name))) {
			// The photo's content is 2048 zero bytes.
			out.write(new byte[2048]);
		}
	}

	/** Whether the photo came into this device's folder on the server. */
	private boolean backedUp(String name) {
		// Journal keys are matched against the folder of the device named "My phone", the name the
		// device has after signIn, and against the file name as the last path part.
		for (JSONObject entry : account.journal()) {
			String key = entry.optString("key");
			if (key.startsWith("/me/files/devices/My phone/") && key.endsWith("/" + name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The phone's contacts and SMS providers: every query has three rows, ids 1 to 3.
	 */
	public static class RowsProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// projection must not be null, since the cursor's columns and each row's length come
			// from it.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int id = 1; id <= 3; id++) {
				Object[] row = new Object[projection.length];
				// Only the first column gets a value, the ids 1 to 3; all other columns stay null.
				row[0] = id;
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// The remaining methods do nothing: no type, no inserted row, and zero rows deleted or
			// updated.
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
