/*
 * Turns each contact into one DELETE job on its content key, with the contact attached, and adds
 * the jobs to the inherited requests list in input order.
 */
package com.telteno.mobile.backend.media.batch;

import android.net.Uri;

import com.telteno.mobile.backend.media.request.ApiRequest;
import com.telteno.mobile.backend.media.request.BaseBatchRequest;
import com.telteno.mobile.sync.backup.contacts.ContactRecord;
import com.telteno.mobile.sync.util.Logger;

import java.util.List;

import junit.framework.Assert;

import org.json.JSONException;

/**
 * Jobs deleting backed-up contacts that left the device: <code>DELETE /v2/content&lt;key&gt;</code>
 * each; each job carries its contact.
 */
public final class ContactDeleteBatch extends BaseBatchRequest {

	public ContactDeleteBatch(List contacts) {
		for (Object o : contacts) {
			ContactRecord contact = (ContactRecord) o;
			try {
				// The job has no body. Uri.encode with "/" allowed keeps the key's path separators
				// and escapes other characters, so a space becomes %20.
				ApiRequest job = new ApiRequest(null, null, "DELETE", "delete contact",
						"/v2/content" + Uri.encode(contact.getFsioKey(), "/"));
				job.setKey(contact.getFsioKey());
				job.setItem(contact);
				requests.add(job);
			} catch (JSONException e) {
				Logger.e("ContactDeleteBatch", "request encoding failed: " + e);
				// Assert.fail throws an AssertionFailedError, an Error, which ends the constructor
				// and leaves the rest of the list without jobs.
				Assert.fail("request  encoding failed.");
			}
		}
	}
}
