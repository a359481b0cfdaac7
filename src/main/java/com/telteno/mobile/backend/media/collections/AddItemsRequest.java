package com.telteno.mobile.backend.media.collections;

import android.net.Uri;

import com.telteno.mobile.backend.media.BaseRequest;
import com.telteno.mobile.backend.media.ServiceType;
import com.telteno.mobile.backend.request.HttpMethod;
import com.telteno.mobile.backend.request.RequestArgs;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds items to a collection, <code>POST v2/content&lt;list key&gt;/items</code> with
 * <code>{"items":[keys]}</code>.
 */
public final class AddItemsRequest extends BaseRequest {
	private final String body;

	/**
	 * @param collectionPath the list's key, "/me/lists/&lt;id&gt;"
	 * @param items keys of the items to add
	 */
	public AddItemsRequest(String collectionPath, List items) throws JSONException {
		super(HttpMethod.POST, ServiceType.CONTENT, "content", "me",
				Uri.encode(collectionPath.substring("/me/".length()), "/") + "/items");
		JSONObject json = new JSONObject();
		json.put("items", new JSONArray(items));
		body = json.toString();
	}

	@Override
	protected final String getBody(RequestArgs args) {
		return body;
	}
}
