package com.telteno.mobile.backend.devicefolder;

import com.telteno.mobile.backend.api.BaseRequest;
import com.telteno.mobile.backend.media.ServiceType;
import com.telteno.mobile.backend.request.HttpMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET content/me/devices. getFolder returns null until a response is parsed.
 */
public final class ListDevicesRequest extends BaseRequest {
    private ListDevicesResponse folder;

    public ListDevicesRequest() {
        super(HttpMethod.GET, ServiceType.CONTENT, "content", "me", "devices");
    }

    public final ListDevicesResponse getFolder() {
        return folder;
    }

    @Override
    protected final void parseResponse(JSONObject jo) throws JSONException {
        folder = new ListDevicesResponse(jo);
    }
}
