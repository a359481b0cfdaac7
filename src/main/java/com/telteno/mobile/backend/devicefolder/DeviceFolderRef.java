/*
 * Reads the key and the optional data folder of a device folder from a create response.
 */
package com.telteno.mobile.backend.devicefolder;

import com.telteno.mobile.sync.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceFolderRef {
    private String key;
    private String dataFolder;

    public DeviceFolderRef(JSONObject json) throws JSONException {
        this.key = json.getString("key");
        // A missing data_folder gives null rather than an empty string.
        this.dataFolder = json.optString("data_folder", null);
    }

    public final String getDataFolder() {
        return this.dataFolder;
    }

    /**
     * The device id as the cache keeps it: the key "/me/devices/<id>", URL-encoded.
     */
    public final String getId() {
        return StringUtils.encode(this.key);
    }
}
