package com.telteno.mobile.backend.media.collection;

import android.net.Uri;

import com.telteno.mobile.backend.media.request.ApiRequest;
import com.telteno.mobile.backend.media.request.BaseBatchRequest;

import java.util.List;

import org.json.JSONException;

/**
 * Jobs removing items from collections: <code>DELETE /v2/content&lt;list item key&gt;</code> each
 * ("&lt;list key&gt;/items/&lt;number&gt;"), keyed by that key.
 */
public final class ListItemBatch extends BaseBatchRequest {

	public ListItemBatch(List itemKeys) throws JSONException {
		for (Object o : itemKeys) {
			String key = (String) o;
			ApiRequest job = new ApiRequest(null, null, "DELETE", "delete list item", "/v2/content" + Uri.encode(key, "/"));
			job.setKey(key);
			requests.add(job);
		}
	}
}
