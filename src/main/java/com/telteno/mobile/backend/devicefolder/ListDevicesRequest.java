/*
 * Requests one page of the user's device list starting at a given offset and keeps the parsed
 * page. The offset is added as a query parameter after those the superclass supplies.
 * parseResponse wraps the JSON in a ListDevicesResponse, which getFolder returns.
 */
package com.telteno.mobile.backend.devicefolder;

import com.telteno.mobile.backend.media.BaseRequest;
import com.telteno.mobile.backend.media.ServiceType;
import com.telteno.mobile.backend.request.HttpMethod;
import com.telteno.mobile.backend.request.RequestArgs;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET content/me/devices?offset=, one page of the devices. getFolder returns null until a response
 * is parsed.
 */
public final class ListDevicesRequest extends BaseRequest {
    private ListDevicesResponse folder;
    private final int offset;

    public ListDevicesRequest(int offset) {
        super(HttpMethod.GET, ServiceType.CONTENT, "content", "me", "devices");
        this.offset = offset;
    }

    @Override
    protected final List addQueryParams(RequestArgs args) {
        List params = super.addQueryParams(args);
        // An offset of 40 is sent as "offset=40"; no page size is set here.
        params.add(new BasicNameValuePair("offset", Integer.toString(offset)));
        return params;
    }

    public final ListDevicesResponse getFolder() {
        return folder;
    }

    @Override
    protected final void parseResponse(JSONObject jo) throws JSONException {
        folder = new ListDevicesResponse(jo);
    }
}
