package com.telteno.mobile.backend.media.contacts;

import android.net.Uri;

import com.telteno.mobile.backend.media.request.ApiRequest;
import com.telteno.mobile.backend.media.request.BaseBatchRequest;
import com.telteno.mobile.sync.backup.contacts.ContactRecord;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.List;

import org.json.JSONException;

/**
 * Jobs backing up contacts of this device: a contact the service holds already is replaced
 * (<code>PUT /v2/content&lt;key&gt;</code>), a new one is created under this device
 * (<code>POST /v2/content/me/devices/&lt;device id&gt;/contacts</code>). The body is the
 * contact's JSON; each job carries its contact.
 */
public final class ContactUploadRequest extends BaseBatchRequest {

	public ContactUploadRequest(List contacts) throws JSONException {
		String devicePath = "/v2/content/me/devices/" + Uri.encode(SyncSettings.getDeviceId()) + "/contacts";
		for (Object o : contacts) {
			ContactRecord contact = (ContactRecord) o;
			String body = ContactParser.toJson(contact).toString();
			String key = contact.getFsioKey();
			ApiRequest job;
			if (key != null && key.length() > 0) {
				job = new ApiRequest(body, null, "PUT", "update contact", "/v2/content" + Uri.encode(key, "/"));
			} else {
				job = new ApiRequest(body, null, "POST", "create contact", devicePath);
			}
			job.setKey(key);
			job.setItem(contact);
			requests.add(job);
		}
	}
}
