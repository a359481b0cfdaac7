/*
 * Builds one DELETE job per ListInfo, keyed by the list's key, in the inherited requests list.
 */
package com.telteno.mobile.backend.media.collection;

import android.net.Uri;

import com.telteno.mobile.backend.media.lists.ListInfo;
import com.telteno.mobile.backend.media.request.ApiRequest;
import com.telteno.mobile.backend.media.request.BaseBatchRequest;

import java.util.List;

import org.json.JSONException;

/**
 * Jobs deleting collections: <code>DELETE /v2/content&lt;list key&gt;</code> each, keyed by the
 * list's key.
 */
public final class CollectionBatch extends BaseBatchRequest {

	/**
	 * A JSONException from any job propagates out of the constructor, so a failure yields no batch
	 * rather than a partial one.
	 */
	public CollectionBatch(List lists) throws JSONException {
		for (Object o : lists) {
			String key = ((ListInfo) o).getKey();
			ApiRequest job = new ApiRequest(null, null, "DELETE", "delete list", "/v2/content" + Uri.encode(key, "/"));
			job.setKey(key);
			requests.add(job);
		}
	}
}
