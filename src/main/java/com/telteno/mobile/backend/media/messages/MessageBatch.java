package com.telteno.mobile.backend.media.messages;

import android.net.Uri;

import com.telteno.mobile.backend.media.request.ApiRequest;
import com.telteno.mobile.backend.media.request.BaseBatchRequest;
import com.telteno.mobile.sync.backup.sms.SmsEntry;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.List;

import org.json.JSONException;

/**
 * Jobs backing up text messages of this device:
 * <code>POST /v2/content/me/devices/&lt;device id&gt;/messages</code> with the message's JSON;
 * each job carries its message.
 */
public final class MessageBatch extends BaseBatchRequest {

	public MessageBatch(List messages) throws JSONException {
		String devicePath = "/v2/content/me/devices/" + Uri.encode(SyncSettings.getDeviceId()) + "/messages";
		for (Object o : messages) {
			SmsEntry message = (SmsEntry) o;
			ApiRequest job = new ApiRequest(MessageParser.toJson(message).toString(), null, "POST", "create message",
					devicePath);
			job.setItem(message);
			requests.add(job);
		}
	}
}
