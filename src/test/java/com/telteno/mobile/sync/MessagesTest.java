/*
 * Tests SMS backup, the messages screen, restore with the default SMS app switch, duplicate
 * detection and the app's SMS and MMS receivers through Robolectric. A PhoneProvider registered
 * under the "sms" authority stands for the phone's message store. Messages are written there with
 * message(), and those of other devices are added to the server with device(). Both sides are read
 * back as sorted "FOLDER address body time" strings, so they can be compared as lists. The system
 * dialog that changes the default SMS app is answered by setting Robolectric's default package and
 * returning RESULT_OK to the asking activity.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.mobile.backend.media.messages.MessageParser;
import com.telteno.mobile.sync.ContactsTest.PhoneProvider;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.backup.sms.MailFolder;
import com.telteno.mobile.sync.backup.sms.SmsEntry;
import com.telteno.mobile.sync.messages.ChangeDefaultSmsAppActivity;
import com.telteno.mobile.sync.messages.MessagesFragment;
import com.telteno.mobile.sync.messages.MmsReceiver;
import com.telteno.mobile.sync.messages.SmsReceiver;
import com.telteno.mobile.sync.util.SyncSettings;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephony;

/**
 * Backup and restore of the phone's text messages, the messages screen and the switch of the
 * default SMS app, as the app runs them from its start.
 */
@Config(application = SettingsTest.PhoneApplication.class)
public class MessagesTest extends AppTestCase {

	/**
	 * Folder URIs of the provider; onPhone() reads the same "inbox" and "sent" folders by name.
	 */
	private static final Uri INBOX = Uri.parse("content://sms/inbox");
	private static final Uri SENT = Uri.parse("content://sms/sent");

	private PhoneProvider sms;

	/** A new user, and the phone's SMS provider. */
	@Before
	public void newUserAndPhone() {
		// This runs before each test; the app itself starts later in signIn, so messages can be
		// put on the phone first.
		userName = newUserName();
		account = server.account(userName);
		sms = Robolectric.setupContentProvider(PhoneProvider.class, "sms");
	}

	@Test
	public void backupUploadsMessagesAndANewOneInTheNextRound() throws Exception {
		message(INBOX, "+4917011", "Hello", 1000);
		message(INBOX, "+4917022", "See you", 2000);
		message(SENT, "+4917011", "Hi back", 3000);
		// With SMS backup ticked in the wizard, the first round uploads all three messages.
		signIn(true);
		waitFor("messages uploaded", () -> account.messages().size() == 3);
		// The round must end first, so that the next broadcast starts a new one.
		waitFor("round finished", () -> !BackupService.isRunning());
		assertEquals(Arrays.asList("INBOX +4917011 Hello 1000", "INBOX +4917022 See you 2000", "SENT +4917011 Hi back 3000"),
				backedUp());

		message(INBOX, "+4917033", "New one", 4000);
		// The SMS_RECEIVED broadcast starts the next round.
		AppDriver.app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		waitFor("new message uploaded", () -> account.messages().size() == 4);
		waitFor("round finished", () -> !BackupService.isRunning());
		// Sorting puts the new inbox message before the sent one.
		assertEquals(Arrays.asList("INBOX +4917011 Hello 1000", "INBOX +4917022 See you 2000", "INBOX +4917033 New one 4000",
				"SENT +4917011 Hi back 3000"), backedUp());
	}

	@Test
	public void screenListsDevicesAndDeletesADevicesMessages() throws Exception {
		message(INBOX, "+4917011", "Hello", 1000);
		// Two messages make the Laptop row read "Laptop (2)".
		device("Laptop", "INBOX +4917099 Dinner? 6000", "SENT +4917099 Yes 7000");
		signIn(true);
		waitFor("messages uploaded", () -> account.messages().size() == 3);
		// Waits until the phone's device entry on the server holds last_sync_messages before the
		// screen opens.
		waitFor("backup time stored", () -> account.devices().stream().anyMatch(device -> device.optString("name").equals("My phone")
				&& device.optJSONObject("metadata").has("last_sync_messages")));
		MessagesFragment screen = openScreen();
		View own = screen.getActivity().findViewById(R.id.messagesOwnDevice);
		// The status is compared with today's date in the medium format of the default locale.
		String today = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
		waitFor("own device", () -> ContactsTest.text(own, R.id.contactsDeviceName).equals("My phone (1)")
				&& ContactsTest.text(own, R.id.contactsDeviceStatus).startsWith("Updated " + today));

		tapDevice(screen, "Laptop (2)");
		ContactsTest.tapOperation(this, R.string.ACTION_DELETE_TITLE_ANDROID);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// Only the phone's own message is left, and the list of other devices is empty.
		waitFor("Laptop's messages deleted", () -> account.messages().size() == 1
				&& ((ViewGroup) screen.getActivity().findViewById(R.id.messagesDevicesLayout)).getChildCount() == 0);
		// The message that remains belongs to this device's id.
		assertEquals(SyncSettings.getDeviceId(), account.messages().get(0).getString("owner"));
	}

	@Test
	public void restoreAsksForTheDefaultSmsAppInsertsNewMessagesAndGivesTheRoleBack() throws Exception {
		// An installed messaging app is the default, so the restore has to take the role and then
		// give it back.
		String messaging = "com.android.messaging";
		PackageInfo info = new PackageInfo();
		info.packageName = messaging;
		shadowOf(AppDriver.app().getPackageManager()).installPackage(info);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(messaging);
		message(INBOX, "+4917011", "Hello", 1000);
		// Laptop's "Hello" at 5000 has the same folder, address and body as the phone's "Hello" at
		// 1000.
		device("Laptop", "INBOX +4917011 Hello 5000", "INBOX +4917099 Dinner? 6000", "SENT +4917099 Yes 7000");
		// Without SMS backup, no upload runs during the restore.
		signIn(false);
		MessagesFragment screen = openScreen();
		tapDevice(screen, "Laptop (3)");
		ContactsTest.tapOperation(this, R.string.ACTION_DOWNLOAD_TITLE);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);

		// The first request asks for the role for this app itself.
		answerDefaultSmsAppDialog(AppDriver.app().getPackageName());
		waitFor("restored", () -> AppDriver.app().getString(R.string.AUTO_BACKUP_MESSAGES_RESTORED_LABEL).equals(
				ContactsTest.dialogText(R.id.dialogBodyText)));
		// The duplicate "Hello" was not inserted; the phone keeps its own copy at 1000.
		assertEquals(Arrays.asList("INBOX +4917011 Hello 1000", "INBOX +4917099 Dinner? 6000", "SENT +4917099 Yes 7000"),
				onPhone());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);

		// The second request gives the role back to the messaging app.
		answerDefaultSmsAppDialog(messaging);
		waitFor("completion", () -> AppDriver.app().getString(R.string.AUTO_BACKUP_ACCESS_RESTORED_MESSAGES_LABEL)
				.equals(ContactsTest.dialogText(R.id.selectionDialogText)));
		assertEquals(messaging, Telephony.Sms.getDefaultSmsPackage(AppDriver.app()));
	}

	@Test
	public void restoreTakesAMessageOfTheSameFolderTextAndAddressAsADuplicateWhateverItsTime() throws Exception {
		SmsEntry onPhone = new SmsEntry(MailFolder.INBOX, "Hello", "+4917011", 1000);
		SmsEntry backedUp = MessageParser.fromJson(new JSONObject("{\"folder\":\"INBOX\",\"address\":\"+4917011\","
				+ "\"body\":\"Hello\",\"timestamp\":5000,\"owner\":\"%2Fme%2Fdevices%2Flaptop\",\"key\":\"/me/messages/9\"}"));
		// The time and the extra fields differ, yet the hashes are equal.
		assertEquals(onPhone.computeHash(), backedUp.computeHash());
		for (SmsEntry other : new SmsEntry[] { new SmsEntry(MailFolder.SENT, "Hello", "+4917011", 1000),
				new SmsEntry(MailFolder.INBOX, "Hello!", "+4917011", 1000),
				new SmsEntry(MailFolder.INBOX, "Hello", "+4917012", 1000),
				new SmsEntry(MailFolder.INBOX, "+4917011", "Hello", 1000) }) {
			assertTrue(!onPhone.computeHash().equals(other.computeHash()));
		}
	}

	@Test
	public void appCanBeTheDefaultSmsApp() {
		PackageManager packages = AppDriver.app().getPackageManager();
		String self = AppDriver.app().getPackageName();
		// The SMS_DELIVER receiver of this package must be SmsReceiver, guarded by the
		// BROADCAST_SMS permission.
		List<ResolveInfo> sms = packages.queryBroadcastReceivers(
				new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setPackage(self), 0);
		assertEquals(SmsReceiver.class.getName(), sms.get(0).activityInfo.name);
		assertEquals(Manifest.permission.BROADCAST_SMS, sms.get(0).activityInfo.permission);
		List<ResolveInfo> mms = packages.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
				.setDataAndType(null, "application/vnd.wap.mms-message").setPackage(self), 0);
		assertEquals(MmsReceiver.class.getName(), mms.get(0).activityInfo.name);
		assertEquals(Manifest.permission.BROADCAST_WAP_PUSH, mms.get(0).activityInfo.permission);
	}

	/**
	 * The system's dialog that asks the user to make an app the default SMS app, answered yes.
	 */
	private void answerDefaultSmsAppDialog(String wanted) {
		ChangeDefaultSmsAppActivity asking = driver.waitForActivity(ChangeDefaultSmsAppActivity.class);
		// The intent sent last to other apps is the system dialog's.
		Intent dialog = driver.otherApps.get(driver.otherApps.size() - 1);
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, dialog.getAction());
		assertEquals(wanted, dialog.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
		// The wanted app is made default first, as the system would do, and then the asking
		// activity gets its result.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(wanted);
		shadowOf(asking).receiveResult(dialog, Activity.RESULT_OK, null);
		driver.pump();
	}

	/** Another device of the account, with messages backed up from it ("FOLDER address body time"). */
	private void device(String name, String... messages) throws Exception {
		String key = account.addDevice(name, "pc", "windows");
		for (String message : messages) {
			// Fields are split on spaces, so each body must be one word, such as "Dinner?".
			String[] f = message.split(" ");
			account.addMessage(key, new JSONObject().put("folder", f[0]).put("address", f[1]).put("body", f[2])
					.put("timestamp", Long.parseLong(f[3])).put("owner", Uri.encode(key)));
		}
	}

	/** The backed-up messages as "FOLDER address body time", sorted. */
	private List<String> backedUp() throws Exception {
		List<String> out = new ArrayList<String>();
		for (JSONObject m : account.messages()) {
			out.add(m.getString("folder") + " " + m.getString("address") + " " + m.getString("body") + " "
					+ m.getLong("timestamp"));
		}
		Collections.sort(out);
		return out;
	}

	/** The phone's messages as "FOLDER address body time", sorted. */
	private List<String> onPhone() {
		List<String> out = new ArrayList<String>();
		for (String folder : new String[] { "inbox", "sent" }) {
			for (ContentValues row : sms.rows(folder)) {
				// The folder is upper-cased to match the backup's form, and the time comes from
				// the date column.
				out.add(folder.toUpperCase() + " " + row.getAsString("address") + " " + row.getAsString("body") + " "
						+ row.getAsLong("date"));
			}
		}
		Collections.sort(out);
		return out;
	}

	/** Opens the messages screen from the drawer. */
	private MessagesFragment openScreen() {
		MainActivity main = driver.waitForActivity(MainActivity.class);
		ContactsTest.openDrawerRow(main, R.string.SIDEBAR_MESSAGES_TITLE);
		waitFor("messages screen", () -> main.getMainFragment() instanceof MessagesFragment);
		return (MessagesFragment) main.getMainFragment();
	}

	/** Taps the row of another device on the screen, once it shows with that title. */
	private void tapDevice(MessagesFragment screen, String title) {
		// deviceRow returns the row once it shows with that title.
		ContactsTest.deviceRow(this, screen.getActivity(), R.id.messagesDevicesLayout, title)
				.findViewById(R.id.contactsDeviceLayout).performClick();
	}

	/** A message in a folder of the phone. */
	private void message(Uri folder, String address, String body, long date) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		sms.insert(folder, values);
	}

	/** First start, with or without SMS backup ticked in the wizard. */
	private void signIn(boolean smsBackup) {
		// Each start uses a new driver.
		driver = new AppDriver().launch();
		// Passes the wizard with the SMS checkbox ticked, or with nothing ticked.
		passFirstStart(smsBackup ? new int[] { R.id.settingsSmsAutoSyncCheckbox } : new int[0]);
		driver.waitForActivity(MainActivity.class);
	}
}
