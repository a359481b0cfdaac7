/*
 * Converts a ContactRecord to and from one JSON object, field by field. toJson writes each entry
 * list as an array of small objects, and fromJson rebuilds a new ContactRecord from that same
 * shape. The private helpers serve both directions: the name serializer and toName handle the name
 * entries as well as the note, and addTypes fills the type lists of phones, emails and addresses.
 * Absent optional keys read back as null, an empty string or zero instead of failing, but a
 * malformed array element does fail.
 */
package com.telteno.mobile.backend.media.contacts;

import com.telteno.mobile.sync.backup.contacts.ContactRecord;
import com.telteno.mobile.sync.backup.contacts.EmailEntry;
import com.telteno.mobile.sync.backup.contacts.NameEntry;
import com.telteno.mobile.sync.backup.contacts.OrganizationEntry;
import com.telteno.mobile.sync.backup.contacts.PhoneEntry;
import com.telteno.mobile.sync.backup.contacts.PostalAddressEntry;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON form of a contact, as stored in the backup database, uploaded, and read back from the
 * journal: <code>key, account, contact_id (the raw contact on the device that backed it up),
 * display_name, note, names[], phones[], emails[], addresses[], organizations[]</code>.
 */
public final class ContactParser {

	private ContactParser() {
	}

	public static JSONObject toJson(ContactRecord contact) throws JSONException {
		JSONObject json = new JSONObject();
		// putOpt leaves out a null key or account, so a contact not yet uploaded is written
		// without "key" and reads back with a null key.
		json.putOpt("key", contact.getFsioKey());
		json.putOpt("account", contact.getAccountId());
		json.put("contact_id", contact.getContactId());
		json.put("display_name", contact.getDisplayName());
		// The note is written with the name serializer and read back through toName, so it travels
		// as a name object with given, family, prefixes, middle and suffixes.
		json.put("note", toJson(contact.getNote()));
		JSONArray names = new JSONArray();
		for (Iterator i = contact.getNameEntries().iterator(); i.hasNext();) {
			names.put(toJson((NameEntry) i.next()));
		}
		json.put("names", names);
		JSONArray phones = new JSONArray();
		for (Iterator i = contact.getPhoneEntries().iterator(); i.hasNext();) {
			PhoneEntry phone = (PhoneEntry) i.next();
			JSONObject o = new JSONObject();
			o.putOpt("number", phone.getNumber());
			// The types become a JSON array of strings, which fromJson reads back through
			// addTypes.
			o.put("types", new JSONArray(phone.getTypes()));
			phones.put(o);
		}
		json.put("phones", phones);
		JSONArray emails = new JSONArray();
		for (Iterator i = contact.getEmailEntries().iterator(); i.hasNext();) {
			EmailEntry email = (EmailEntry) i.next();
			JSONObject o = new JSONObject();
			o.putOpt("address", email.getAddress());
			o.put("types", new JSONArray(email.getTypes()));
			emails.put(o);
		}
		json.put("emails", emails);
		JSONArray addresses = new JSONArray();
		for (Iterator i = contact.getAddressEntries().iterator(); i.hasNext();) {
			PostalAddressEntry address = (PostalAddressEntry) i.next();
			JSONObject o = new JSONObject();
			o.putOpt("street", address.getStreet());
			o.putOpt("city", address.getCity());
			// The postcode is written under "postcode", the key fromJson passes to setPostCode.
			o.putOpt("postcode", address.getPostcode());
			o.putOpt("region", address.getRegion());
			o.putOpt("country", address.getCountry());
			o.put("types", new JSONArray(address.getTypes()));
			addresses.put(o);
		}
		json.put("addresses", addresses);
		JSONArray organizations = new JSONArray();
		for (Iterator i = contact.getOrganizationEntries().iterator(); i.hasNext();) {
			OrganizationEntry organization = (OrganizationEntry) i.next();
			JSONObject o = new JSONObject();
			o.putOpt("name", organization.getName());
			o.putOpt("title", organization.getTitle());
			organizations.put(o);
		}
		json.put("organizations", organizations);
		return json;
	}

	public static ContactRecord fromJson(JSONObject json) throws JSONException {
		ContactRecord contact = new ContactRecord();
		contact.setFsioKey(json.optString("key", null));
		contact.setAccountId(json.optString("account", null));
		// A missing contact_id reads as 0 and a missing display_name as an empty string, unlike
		// the other text fields, which are read with a null fallback.
		contact.setContactId(json.optLong("contact_id"));
		contact.setDisplayName(json.optString("display_name"));
		JSONObject note = json.optJSONObject("note");
		if (note != null) {
			contact.setNote(toName(note));
		}
		JSONArray array = json.optJSONArray("names");
		// An absent array adds nothing. getJSONObject throws JSONException for an element that is
		// not an object, which aborts the whole contact.
		for (int i = 0; array != null && i < array.length(); i++) {
			contact.addNameEntry(toName(array.getJSONObject(i)));
		}
		array = json.optJSONArray("phones");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			PhoneEntry phone = new PhoneEntry();
			phone.setNumber(o.optString("number", null));
			addTypes(o, phone.getTypes());
			contact.addPhoneEntry(phone);
		}
		array = json.optJSONArray("emails");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			EmailEntry email = new EmailEntry();
			email.setAddress(o.optString("address", null));
			addTypes(o, email.getTypes());
			contact.addEmailEntry(email);
		}
		array = json.optJSONArray("addresses");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			PostalAddressEntry address = new PostalAddressEntry();
			address.setStreet(o.optString("street", null));
			address.setCity(o.optString("city", null));
			address.setPostCode(o.optString("postcode", null));
			address.setRegion(o.optString("region", null));
			address.setCountry(o.optString("country", null));
			addTypes(o, address.getTypes());
			contact.addAddressEntry(address);
		}
		array = json.optJSONArray("organizations");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			OrganizationEntry organization = new OrganizationEntry();
			organization.setName(o.optString("name", null));
			organization.setTitle(o.optString("title", null));
			// Each organization element is passed to setOrganization in array order rather than
			// added to a list.
			contact.setOrganization(organization);
		}
		return contact;
	}

	private static JSONObject toJson(NameEntry name) throws JSONException {
		JSONObject o = new JSONObject();
		o.putOpt("given", name.getGivenName());
		o.putOpt("family", name.getFamilyName());
		// The prefix, middle-name and suffix lists become string arrays; "middle" holds the middle
		// names.
		o.put("prefixes", new JSONArray(name.getPrefixes()));
		o.put("middle", new JSONArray(name.getMiddleNames()));
		o.put("suffixes", new JSONArray(name.getSuffixes()));
		return o;
	}

	private static NameEntry toName(JSONObject o) throws JSONException {
		NameEntry name = new NameEntry();
		name.setGivenName(o.optString("given", null));
		name.setFamilyName(o.optString("family", null));
		JSONArray array = o.optJSONArray("prefixes");
		for (int i = 0; array != null && i < array.length(); i++) {
			// getString converts a non-string element to its text, so a number 3 is added as "3".
			name.addPrefix(array.getString(i));
		}
		array = o.optJSONArray("middle");
		for (int i = 0; array != null && i < array.length(); i++) {
			name.addMiddleName(array.getString(i));
		}
		array = o.optJSONArray("suffixes");
		for (int i = 0; array != null && i < array.length(); i++) {
			name.addSuffix(array.getString(i));
		}
		return name;
	}

	/**
	 * Appends to the list passed in, which callers take from the entry's getTypes, so the new
	 * types follow any already there.
	 */
	private static void addTypes(JSONObject o, List types) throws JSONException {
		JSONArray array = o.optJSONArray("types");
		for (int i = 0; array != null && i < array.length(); i++) {
			types.add(array.getString(i));
		}
	}
}
