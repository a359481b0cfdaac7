package com.telteno.mobile.backend.media;

import com.telteno.mobile.backend.devicefolder.ListDevicesResponse;
import com.telteno.mobile.backend.request.HttpMethod;
import com.telteno.mobile.backend.request.RequestArgs;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of the device list, <code>GET v2/content/me/devices?offset=&amp;limit=100</code>.
 */
public final class PagedListRequest extends BaseRequest {
	private final int offset;
	private ListDevicesResponse page;

	public PagedListRequest(int offset) {
		super(HttpMethod.GET, ServiceType.CONTENT, "content", "me", "devices");
		this.offset = offset;
	}

	@Override
	protected final List addQueryParams(RequestArgs args) {
		List params = super.addQueryParams(args);
		params.add(new BasicNameValuePair("offset", Integer.toString(offset)));
		params.add(new BasicNameValuePair("limit", "100"));
		return params;
	}

	@Override
	protected final void parseResponse(JSONObject json) throws JSONException {
		page = new ListDevicesResponse(json);
	}

	/**
	 * @return the devices of this page, or null before an answer
	 */
	public final List getItems() {
		return page == null ? null : page.getItems();
	}

	public final int getTotalCount() {
		return page == null ? 0 : page.getTotal();
	}
}
