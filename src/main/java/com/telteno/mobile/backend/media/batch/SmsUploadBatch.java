/*
 * Turns each SmsEntry into one DELETE job on its content key, with the message attached, and adds
 * the jobs to the inherited requests list in input order.
 */
package com.telteno.mobile.backend.media.batch;

import android.net.Uri;

import com.telteno.mobile.backend.media.request.ApiRequest;
import com.telteno.mobile.backend.media.request.BaseBatchRequest;
import com.telteno.mobile.sync.backup.sms.SmsEntry;
import com.telteno.mobile.sync.util.Logger;

import java.util.List;

import junit.framework.Assert;

import org.json.JSONException;

/**
 * Jobs deleting backed-up text messages that left the device: <code>DELETE /v2/content&lt;key&gt;</code>
 * each; each job carries its message.
 */
public final class SmsUploadBatch extends BaseBatchRequest {

	public SmsUploadBatch(List messages) {
		for (Object o : messages) {
			SmsEntry message = (SmsEntry) o;
			try {
				ApiRequest job = new ApiRequest(null, null, "DELETE", "delete message",
						"/v2/content" + Uri.encode(message.getFsioKey(), "/"));
				// The job is keyed by the raw, unencoded key, while its path uses the encoded one.
				job.setKey(message.getFsioKey());
				job.setItem(message);
				requests.add(job);
			} catch (JSONException e) {
				Logger.e("SmsUploadBatch", "request encoding failed: " + e);
				// The failure is logged, then Assert.fail throws an Error, so the later messages
				// get no job.
				Assert.fail("request  encoding failed.");
			}
		}
	}
}
