package com.telteno.mobile.backend.media.messages;

import com.telteno.mobile.sync.backup.sms.MailFolder;
import com.telteno.mobile.sync.backup.sms.SmsEntry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON form of a text message, as stored in the backup database, uploaded, and read back from
 * the journal: <code>key, folder ("INBOX"|"SENT"), address, body, timestamp (ms), owner, sms_id (the
 * message on the device that backed it up)</code>.
 */
public final class MessageParser {

	private MessageParser() {
	}

	public static JSONObject toJson(SmsEntry message) throws JSONException {
		JSONObject json = new JSONObject();
		json.putOpt("key", message.getFsioKey());
		json.put("folder", message.getSource().name());
		json.put("address", message.getAddress());
		json.put("body", message.getBody());
		json.put("timestamp", message.getTimestamp());
		json.putOpt("owner", message.getOwnerId());
		json.put("sms_id", message.getSmsId());
		return json;
	}

	/**
	 * A message without an owner gets "" as its owner.
	 */
	public static SmsEntry fromJson(JSONObject json) throws JSONException {
		SmsEntry message = new SmsEntry(MailFolder.valueOf(json.getString("folder")), json.optString("body"),
				json.optString("address"), json.getLong("timestamp"));
		message.setFsioKey(json.optString("key", null));
		message.setOwnerId(json.optString("owner", ""));
		message.setSmsId(json.optLong("sms_id"));
		return message;
	}
}
