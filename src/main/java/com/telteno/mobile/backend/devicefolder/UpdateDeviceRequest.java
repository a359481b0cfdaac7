/*
 * Builds a PUT that replaces the metadata of one device entry, addressed by its local key. The
 * body, holding only the metadata, is built once in the constructor and returned unchanged by
 * getBody. When no metadata is given, it defaults to this device's own.
 */
package com.telteno.mobile.backend.devicefolder;

import android.net.Uri;

import com.telteno.mobile.backend.media.BaseRequest;
import com.telteno.mobile.backend.media.ServiceType;
import com.telteno.mobile.backend.request.HttpMethod;
import com.telteno.mobile.backend.request.RequestArgs;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateDeviceRequest extends BaseRequest {
    private final String body;

    public UpdateDeviceRequest(String localKey, DeviceFolderMetadata metadata) {
        // The key is fully encoded, slashes included, so it forms a single path segment after
        // devices/.
        super(HttpMethod.PUT, ServiceType.CONTENT, "content", "me", "devices/" + Uri.encode(localKey));
        JSONObject jsonArgs = new JSONObject();

        if (metadata == null)
            metadata = new DeviceFolderMetadata();
        JSONObject jsonMetadata = metadata.getJson();

        try {
            jsonArgs.put("metadata", jsonMetadata);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        body=jsonArgs.toString();
    }

    @Override
    protected final String getBody(RequestArgs args) {
        return this.body;
    }

    @Override
    protected final String getUrl(RequestArgs args) {
        return args.getValue(serviceType.getValue()) + "v2/" + service + '/' + user + '/' + resource;
    }
}
