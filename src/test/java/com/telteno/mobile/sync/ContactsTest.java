/*
 * Drives the app's contacts backup, the contacts screen and the sync adapter, end to end, against
 * the server account and an in-memory PhoneProvider registered under the contacts authority. Each
 * test seeds raw contacts and data rows in the provider, signs in with contacts backup ticked,
 * then waits for what the account received or what the screen shows. The setup clears the static
 * sync account, so each test starts like a new process. The static helpers take the test or
 * activity as an argument, so other tests in the package can use them.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.contacts.ContactParser;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.backup.BackupSyncAccount;
import com.telteno.mobile.sync.backup.BackupSyncService;
import com.telteno.mobile.sync.backup.contacts.ContactRecord;
import com.telteno.mobile.sync.backup.contacts.EmailEntry;
import com.telteno.mobile.sync.backup.contacts.NameEntry;
import com.telteno.mobile.sync.backup.contacts.OrganizationEntry;
import com.telteno.mobile.sync.backup.contacts.PhoneEntry;
import com.telteno.mobile.sync.backup.contacts.PostalAddressEntry;
import com.telteno.mobile.sync.contacts.ContactsFragment;
import com.telteno.mobile.sync.util.SyncSettings;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Backup and restore of the phone's contacts, the contacts screen and the sync adapter that
 * starts the backup when the contacts change, as the app runs them from its start.
 */
public class ContactsTest extends AppTestCase {

	/**
	 * Replaced before each test; rows added before sign-in are what the first backup reads.
	 */
	private PhoneProvider contacts;

	/** A new user, the phone's contacts provider, and no backup account yet (a new process). */
	@Before
	public void newUserAndPhone() {
		userName = newUserName();
		account = server.account(userName);
		// Registered under ContactsContract.AUTHORITY, so the app's contacts queries and inserts
		// reach this provider.
		contacts = Robolectric.setupContentProvider(PhoneProvider.class, ContactsContract.AUTHORITY);
		// Without this, the account from an earlier test would still be set; sync() relies on
		// getOrCreateAccount finding the account of this test's sign-in.
		ReflectionHelpers.setStaticField(BackupSyncAccount.class, "account", null);
	}

	@Test
	public void backupUploadsChangedContactsWhenTheSyncAdapterRuns() throws Exception {
		// Anna, Bob and Carl get raw contact ids 1, 2 and 3, because contact() inserts through the
		// provider and lastId starts at 0; add() does not advance lastId.
		contact("Anna Berg", "Anna", "Berg");
		contacts.add(1, Phone.CONTENT_ITEM_TYPE, "data1", "+49301234", "data2", Phone.TYPE_MOBILE);
		contacts.add(1, Email.CONTENT_ITEM_TYPE, "data1", "anna@example.com", "data2", Email.TYPE_WORK);
		contacts.add(1, Organization.CONTENT_ITEM_TYPE, "data1", "Telteno", "data4", "Engineer");
		// Postal columns: data4 street, data7 city, data8 region, data9 postcode, data10 country,
		// as the expected JSON below shows.
		contacts.add(1, StructuredPostal.CONTENT_ITEM_TYPE, "data4", "Main St 1", "data7", "Berlin", "data8", "BE",
				"data9", "10115", "data10", "Germany", "data2", StructuredPostal.TYPE_HOME);
		contact("Bob", "Bob", null);
		contacts.add(2, Phone.CONTENT_ITEM_TYPE, "data1", "555", "data2", Phone.TYPE_HOME);
		contact("Carl", "Carl", null);
		signInWithContactsBackup();
		waitFor("contacts uploaded", () -> account.contacts().size() == 3);
		JSONObject anna = contactNamed("Anna Berg");
		// Phone.TYPE_MOBILE is backed up as "CELL" and Email.TYPE_WORK as "WORK"; the empty
		// prefixes, middle and suffixes lists appear even though the name row has no such columns.
		assertEquals("[{\"given\":\"Anna\",\"family\":\"Berg\",\"prefixes\":[],\"middle\":[],\"suffixes\":[]}]"
				+ "[{\"number\":\"+49301234\",\"types\":[\"CELL\"]}]"
				+ "[{\"address\":\"anna@example.com\",\"types\":[\"WORK\"]}]"
				+ "[{\"street\":\"Main St 1\",\"city\":\"Berlin\",\"postcode\":\"10115\",\"region\":\"BE\","
				+ "\"country\":\"Germany\",\"types\":[\"HOME\"]}]"
				+ "[{\"name\":\"Telteno\",\"title\":\"Engineer\"}]", anna.getString("names") + anna.getString("phones")
				+ anna.getString("emails") + anna.getString("addresses") + anna.getString("organizations"));
		String bobKey = contactNamed("Bob").getString("key");
		String carlKey = contactNamed("Carl").getString("key");
		// The first round must be over before the rows change; otherwise its requests could come
		// after the count taken below and would mix into the changes list.
		waitFor("round finished", () -> !SyncSettings.isTypePending(ContentType.CONTACTS) && !BackupService.isRunning());

		// Bob gets a new number and Carl is deleted in the contacts app.
		for (ContentValues row : contacts.rows("data")) {
			// rows() returns the provider's live list, so editing a row here changes what the next
			// query returns; update() is never called.
			if ("555".equals(row.getAsString("data1"))) {
				row.put("data1", "556");
			}
		}
		// Only the data rows of raw contact 3 go; Carl's raw_contacts row stays.
		contacts.rows("data").removeIf(row -> row.getAsLong("raw_contact_id") == 3);
		// Requests from this index on are the ones the sync below causes.
		int before = account.requests().size();
		sync();
		waitFor("changes backed up", () -> account.contacts().size() == 2
				&& contactNamed("Bob").getJSONArray("phones").getJSONObject(0).getString("number").equals("556"));
		// The key is kept, so Bob's change is sent as a PUT on the existing contact.
		assertEquals(bobKey, contactNamed("Bob").getString("key"));
		// Anna, unchanged, is identical to her first backup.
		assertEquals(anna.toString(), contactNamed("Anna Berg").toString());
		List<String> changes = new ArrayList<String>();
		for (String request : account.requests().subList(before, account.requests().size())) {
			if (request.contains("/contacts")) {
				changes.add(request);
			}
		}
		// Exactly one delete and one put reach /contacts, in that order; unchanged Anna causes no
		// request there.
		assertEquals(Arrays.asList("DELETE " + carlKey, "PUT " + bobKey), changes);
	}

	@Test
	public void screenListsDevicesAndDeletesADevicesContacts() throws Exception {
		contact("Anna Berg", "Anna", "Berg");
		// Dora and Emil on the Laptop plus Anna's upload make the three contacts awaited below.
		otherDevice(contactJson("Dora", "Dora", ""), contactJson("Emil", "Emil", ""));
		signInWithContactsBackup();
		waitFor("contacts uploaded", () -> account.contacts().size() == 3);
		// The own device must have last_sync_contacts in its metadata before the screen opens; the
		// status line checked below is expected to show that date.
		waitFor("backup time stored", () -> account.devices().stream().anyMatch(device -> device.optString("name").equals("My phone")
				&& device.optJSONObject("metadata").has("last_sync_contacts")));
		ContactsFragment screen = openScreen();
		View own = screen.getActivity().findViewById(R.id.contactsOwnDevice);
		// MEDIUM date in the default locale, the form the status line is compared with.
		String today = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
		// The number in brackets is the device's contact count: 1 for Anna here, 2 for the
		// Laptop's Dora and Emil.
		waitFor("own device", () -> text(own, R.id.contactsDeviceName).equals("My phone (1)")
				&& text(own, R.id.contactsDeviceStatus).startsWith("Updated " + today));

		// Tapping the row opens the operation dialog; the delete entry is chosen, then confirmed.
		deviceRow(screen, "Laptop (2)").findViewById(R.id.contactsDeviceLayout).performClick();
		tapOperation(R.string.ACTION_AUTO_BACKUP_CONTACTS_DELETE_TITLE_ANDROID);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		ViewGroup rows = screen.getActivity().findViewById(R.id.contactsDevicesLayout);
		// Only Anna remains, and the list of other devices becomes empty.
		waitFor("Laptop's contacts deleted", () -> account.contacts().size() == 1 && rows.getChildCount() == 0);
		// The remaining contact belongs to this phone's device id.
		assertEquals(SyncSettings.getDeviceId(), account.contacts().get(0).getString("account"));
	}

	@Test
	public void restorePutsEachFieldInItsColumnAndSkipsDuplicates() throws Exception {
		// Bob with 555 as HOME is already on the phone as raw contact 1.
		contact("Bob", "Bob", null);
		contacts.add(1, Phone.CONTENT_ITEM_TYPE, "data1", "555", "data2", Phone.TYPE_HOME);
		// The Laptop's Bob matches the local Bob in name and phone; Dora has one entry of each
		// kind.
		otherDevice(contactJson("Dora Fox", "Dora", "Fox")
				.put("phones", new JSONArray("[{\"number\":\"+4930999\",\"types\":[\"CELL\"]}]"))
				.put("emails", new JSONArray("[{\"address\":\"dora@example.com\",\"types\":[\"WORK\"]}]"))
				.put("organizations", new JSONArray("[{\"name\":\"Telteno\",\"title\":\"CEO\"}]"))
				.put("addresses", new JSONArray("[{\"street\":\"Elm St 2\",\"city\":\"Oslo\",\"postcode\":\"0150\","
						+ "\"region\":\"Oslo county\",\"country\":\"Norway\",\"types\":[\"WORK\"]}]")),
				contactJson("Bob", "Bob", "").put("phones", new JSONArray("[{\"number\":\"555\",\"types\":[\"HOME\"]}]")));
		signInWithContactsBackup();
		ContactsFragment screen = openScreen();
		deviceRow(screen, "Laptop (2)").findViewById(R.id.contactsDeviceLayout).performClick();
		tapOperation(R.string.ACTION_AUTO_BACKUP_RESTORE_CONTACTS_TITLE);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitFor("restored", () -> AppDriver.app().getString(R.string.AUTO_BACKUP_ACCESS_RESTORED_CONTACTS_LABEL)
				.equals(confirmationText()));

		// Two raw contacts: local Bob and the restored Dora; Bob is not added a second time.
		assertEquals(2, contacts.rows("raw_contacts").size());
		List<String> rows = new ArrayList<String>();
		for (ContentValues row : contacts.rows("data")) {
			// Dora is raw contact 2, since insert() continues from lastId 1.
			if (row.getAsLong("raw_contact_id") == 2) {
				// The prefix is dropped, so "vnd.android.cursor.item/name" becomes "name".
				String values = row.getAsString("mimetype").replace("vnd.android.cursor.item/", "");
				for (String column : new String[] { "data1", "data2", "data3", "data4", "data7", "data8", "data9", "data10" }) {
					values += "|" + row.getAsString(column);
				}
				rows.add(values);
			}
		}
		// Type 2 is Phone.TYPE_MOBILE for CELL, Email.TYPE_WORK for WORK and
		// StructuredPostal.TYPE_WORK for WORK; the organization title goes in data4, and postal
		// fields use the columns listed at the Anna test.
		assertEquals(Arrays.asList("name|Dora Fox|Dora|Fox|null|null|null|null|null",
				"phone_v2|+4930999|2|null|null|null|null|null|null",
				"email_v2|dora@example.com|2|null|null|null|null|null|null",
				"organization|Telteno|null|null|CEO|null|null|null|null",
				"postal-address_v2|null|2|null|Elm St 2|Oslo|Oslo county|0150|Norway"), rows);

		// The second confirmation opens the contacts app, so the last intent started to another
		// app is checked.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		Intent contactsApp = driver.otherApps.get(driver.otherApps.size() - 1);
		assertEquals(Intent.ACTION_VIEW, contactsApp.getAction());
		assertEquals("content://contacts/people/", contactsApp.getDataString());
	}

	@Test
	public void checksumCoversEveryFieldButTheIdsAndKeysAndSurvivesTheService() throws Exception {
		// The phone's record has contact id 1; the laptop copy differs only in contact_id, key and
		// account.
		ContactRecord phone = contactRecord();
		phone.setContactId(1);
		ContactRecord laptop = ContactParser.fromJson(ContactParser.toJson(contactRecord()).put("contact_id", 7)
				.put("key", "/me/contacts/7").put("account", "%2Fme%2Fdevices%2Flaptop"));
		// Checksum, hashCode and equals all leave out those three fields.
		assertEquals(phone.computeChecksum(), laptop.computeChecksum());
		assertEquals(phone.hashCode(), laptop.hashCode());
		assertEquals(phone, laptop);

		// Each edit changes one field of a fresh record: display name, family name, phone type,
		// email address, city or organization title.
		List<Consumer<ContactRecord>> edits = Arrays.asList(r -> r.setDisplayName("Anna B."),
				r -> r.getNameEntry().setFamilyName("Bergen"),
				r -> ((PhoneEntry) r.getPhoneEntries().get(0)).setType("HOME"),
				r -> ((EmailEntry) r.getEmailEntries().get(0)).setAddress("anna@example.org"),
				r -> ((PostalAddressEntry) r.getAddressEntries().get(0)).setCity("Bonn"),
				r -> ((OrganizationEntry) r.getOrganizationEntries().get(0)).setTitle("CTO"));
		for (Consumer<ContactRecord> edit : edits) {
			ContactRecord edited = contactRecord();
			edit.accept(edited);
			assertTrue(!phone.computeChecksum().equals(edited.computeChecksum()));
			assertTrue(phone.hashCode() != edited.hashCode());
		}
	}

	/** Anna, with one entry of every kind. */
	private static ContactRecord contactRecord() {
		// A new record on each call, so one edit cannot carry over into the next.
		ContactRecord record = new ContactRecord();
		record.setDisplayName("Anna Berg");
		NameEntry name = new NameEntry();
		name.setGivenName("Anna");
		name.setFamilyName("Berg");
		record.addNameEntry(name);
		PhoneEntry phone = new PhoneEntry();
		phone.setNumber("+49301234");
		phone.setType("CELL");
		record.addPhoneEntry(phone);
		EmailEntry email = new EmailEntry();
		email.setAddress("anna@example.com");
		record.addEmailEntry(email);
		PostalAddressEntry address = new PostalAddressEntry();
		address.setCity("Berlin");
		record.addAddressEntry(address);
		OrganizationEntry organization = new OrganizationEntry();
		organization.setName("Telteno");
		organization.setTitle("Engineer");
		record.setOrganization(organization);
		return record;
	}

	/** A new raw contact of the phone with its name row. */
	private void contact(String display, String given, String family) {
		// insert() takes the id from lastId, and parseId reads it back from the returned URI;
		// data1 holds the display name, data2 the given name, data3 the family name.
		long id = ContentUris.parseId(contacts.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		contacts.add(id, StructuredName.CONTENT_ITEM_TYPE, "data1", display, "data2", given, "data3", family);
	}

	/** The backed-up contact with that display name, or null. */
	private JSONObject contactNamed(String name) throws Exception {
		for (JSONObject contact : account.contacts()) {
			if (contact.getString("display_name").equals(name)) {
				return contact;
			}
		}
		return null;
	}

	/**
	 * The account's other device "Laptop", with contacts backed up from it.
	 *
	 * @return the device's key
	 */
	private String otherDevice(JSONObject... backedUp) throws Exception {
		String key = account.addDevice("Laptop", "pc", "windows");
		for (JSONObject contact : backedUp) {
			// put() changes the passed object; the key is stored URI-encoded, as in
			// "%2Fme%2Fdevices%2Flaptop".
			account.addContact(key, contact.put("account", Uri.encode(key)));
		}
		return key;
	}

	/** A contact as the app backs it up, with its names. */
	private static JSONObject contactJson(String display, String given, String family) throws Exception {
		// The note is copied from name's text before given and family are set on name, so the note
		// has empty given and family, while names holds the real ones.
		JSONObject name = new JSONObject("{\"prefixes\":[],\"middle\":[],\"suffixes\":[]}");
		return new JSONObject().put("display_name", display)
				.put("note", new JSONObject(name.toString()).put("given", "").put("family", ""))
				.put("names", new JSONArray().put(name.put("given", given).put("family", family)));
	}

	/** First start with contacts backup ticked in the wizard, automatic sync being on. */
	private void signInWithContactsBackup() {
		// Master sync must be on for the account's automatic contacts sync to run.
		ContentResolver.setMasterSyncAutomatically(true);
		driver = new AppDriver().launch();
		passFirstStart(R.id.settingsContactAutoSyncCheckbox);
		driver.waitForActivity(MainActivity.class);
	}

	/**
	 * What the system's sync manager does when the contacts change, for an account that syncs
	 * them automatically: it binds the app's sync adapter service and starts a sync.
	 */
	private void sync() throws Exception {
		Account syncAccount = BackupSyncAccount.getOrCreateAccount(AppDriver.app());
		// The contacts auto-sync checkbox ticked in the wizard must have turned on automatic sync
		// for this account.
		assertTrue(ContentResolver.getSyncAutomatically(syncAccount, ContactsContract.AUTHORITY));
		IBinder binder = Robolectric.buildService(BackupSyncService.class).create().get()
				.onBind(new Intent("android.content.SyncAdapter"));
		// ISyncAdapter and ISyncContext are not public platform types, so they are reached by
		// reflection; asInterface wraps the service's binder.
		Object adapter = Class.forName("android.content.ISyncAdapter$Stub").getMethod("asInterface", IBinder.class)
				.invoke(null, binder);
		// The call is made as if from the system process; the reset afterwards keeps that uid from
		// carrying over to later binder calls.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		adapter.getClass().getMethod("startSync", Class.forName("android.content.ISyncContext"), String.class,
				Account.class, Bundle.class).invoke(adapter, null, ContactsContract.AUTHORITY, syncAccount, new Bundle());
		ShadowBinder.reset();
	}

	/** Opens the contacts screen from the drawer. */
	private ContactsFragment openScreen() {
		MainActivity main = driver.waitForActivity(MainActivity.class);
		openDrawerRow(main, R.string.SIDEBAR_CONTACTS_TITLE);
		waitFor("contacts screen", () -> main.getMainFragment() instanceof ContactsFragment);
		return (ContactsFragment) main.getMainFragment();
	}

	/** Taps the row of the drawer's home group that has the given title. */
	static void openDrawerRow(MainActivity main, int title) {
		ExpandableListView list = main.drawerList;
		// Titles in the drawer are string ids, and the home group is found by its id.
		int group = main.sidebarAdapter.indexOfId(R.string.SIDEBAR_HOME_TITLE);
		list.expandGroup(group);
		int child = 0;
		// Children are scanned from index 0 until one has the title's id.
		while (main.sidebarAdapter.getChildId(group, child) != title) {
			child++;
		}
		// performItemClick takes a flat list position, so the packed group and child position is
		// converted.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	/** The row of another device on a contacts or messages screen, once it shows with that title. */
	static View deviceRow(AppTestCase test, Activity screen, int layout, String title) {
		ViewGroup rows = screen.findViewById(layout);
		// A one-element array, because the lambda cannot assign a local; if several rows match,
		// the last one is kept.
		View[] found = new View[1];
		test.waitFor(title, () -> {
			for (int i = 0; i < rows.getChildCount(); i++) {
				if (text(rows.getChildAt(i), R.id.contactsDeviceName).equals(title)) {
					found[0] = rows.getChildAt(i);
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private View deviceRow(ContactsFragment screen, String title) {
		return deviceRow(this, screen.getActivity(), R.id.contactsDevicesLayout, title);
	}

	/** Taps the row of the operation dialog on top that has the given title. */
	static void tapOperation(AppTestCase test, int title) {
		// Pumping before lets the dialog show, and pumping after lets the click's handlers run.
		test.driver.pump();
		ViewGroup rows = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.selectionDialogLayout);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			// Only TextView rows whose text equals the string resource are clicked.
			if (row instanceof TextView && ((TextView) row).getText().toString().equals(AppDriver.app().getString(title))) {
				row.performClick();
			}
		}
		test.driver.pump();
	}

	private void tapOperation(int title) {
		tapOperation(this, title);
	}

	/** A text of the dialog on top, or null. */
	static String dialogText(int id) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog exists or the latest one is not showing.
		TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
		return text == null ? null : text.getText().toString();
	}

	private static String confirmationText() {
		return dialogText(R.id.selectionDialogText);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * The phone's contacts and SMS providers: rows per table ("raw_contacts" and "data" of the
	 * contacts, "inbox" and "sent" of the SMS), read and written as the platform's providers do.
	 * The contacts' entity view is the data rows, by raw contact, with the raw contact's id as _id.
	 */
	public static class PhoneProvider extends ContentProvider {
		/**
		 * Tables are created on first use by rows(), keyed by the first path segment of the URI.
		 */
		private final Map<String, List<ContentValues>> tables = new HashMap<String, List<ContentValues>>();
		/** Ids are unique in the provider, as the SMS of all folders are in one table. */
		private long lastId;

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Returns the stored list itself, not a copy, so callers can edit rows directly.
		 */
		synchronized List<ContentValues> rows(String table) {
			if (!tables.containsKey(table)) {
				tables.put(table, new ArrayList<ContentValues>());
			}
			return tables.get(table);
		}

		/** Adds a data row of a raw contact: its mime type, then column names and values. */
		void add(long rawContactId, String mimeType, Object... columns) {
			ContentValues values = new ContentValues();
			values.put("raw_contact_id", rawContactId);
			values.put("mimetype", mimeType);
			for (int i = 0; i < columns.length; i += 2) {
				values.putObject((String) columns[i], columns[i + 1]);
			}
			rows("data").add(values);
		}

		private static String table(Uri uri) {
			String table = uri.getPathSegments().get(0);
			// The raw contact entities view is served from the data table.
			return table.equals("raw_contact_entities") ? "data" : table;
		}

		/** Rows in order of _id (of the raw contact, for the data rows), from an OFFSET in the order. */
		@Override
		public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A copy, so sorting does not reorder the stored list.
			List<ContentValues> rows = new ArrayList<ContentValues>(rows(table(uri)));
			String id = table(uri).equals("data") ? "raw_contact_id" : "_id";
			// List.sort is stable, so the data rows of one raw contact keep the order they were
			// added in.
			rows.sort((a, b) -> Long.compare(a.getAsLong(id), b.getAsLong(id)));
			// For example, an order of "_id LIMIT 50 OFFSET 100" gives offset 100; selection and
			// args are not read.
			int offset = order != null && order.contains("OFFSET") ? Integer.parseInt(order.replaceAll(".*OFFSET (\\d+).*", "$1")) : 0;
			MatrixCursor cursor = new MatrixCursor(projection);
			// An offset past the end gives an empty cursor.
			for (ContentValues row : rows.subList(Math.min(offset, rows.size()), rows.size())) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// For data rows, an "_id" column returns raw_contact_id, so the entity view's
					// _id is the raw contact's id.
					values[i] = row.get(projection[i].equals("_id") ? id : projection[i]);
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public synchronized Uri insert(Uri uri, ContentValues values) {
			ContentValues row = new ContentValues(values);
			row.put("_id", ++lastId);
			rows(table(uri)).add(row);
			// For example, the second insert into raw_contacts returns that table's URI with 2
			// appended.
			return ContentUris.withAppendedId(uri, lastId);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Nothing is deleted; tests remove rows through rows().
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Nothing is updated; tests edit rows through rows().
			return 0;
		}
	}
}
