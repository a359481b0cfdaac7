/*
 * Turns one device entry of a device list response into a DeviceFolder. The key, name, type,
 * data_folder and metadata values are required, and a missing one throws JSONException. Every
 * other value is optional and falls back to zero or an empty string.
 */
package com.telteno.mobile.backend.devicefolder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceFolderParser {
    public static DeviceFolder parseDeviceFolder(JSONObject fc) throws JSONException {
        final String key = fc.getString("key");
        final String name = fc.getString("name");
        final String type = fc.getString("type");
        final String data_folder = fc.getString("data_folder");
        final String last_seen = fc.optString("last_seen");
        DeviceFolder deviceFolder = new DeviceFolder(key, name, type, data_folder, last_seen);

        // The files, contacts and messages blocks are each read only when present; otherwise the
        // folder keeps its defaults.
        if (fc.has("files")) {
            JSONObject files = fc.getJSONObject("files");
            deviceFolder.setVisibleFileCount(files.optInt("visible_count"));
            deviceFolder.setFileUsage(files.optInt("usage"));
            deviceFolder.setLastSyncFiles(files.optString("last_sync"));
        }
        if (fc.has("contacts")) {
            deviceFolder.setVisibleContactCount(fc.getJSONObject("contacts").optInt("visible_count"));
        }
        if (fc.has("messages")) {
            deviceFolder.setVisibleMessageCount(fc.getJSONObject("messages").optInt("visible_count"));
        }

        JSONObject metadata = fc.getJSONObject("metadata");
        // optString turns a missing value into "", which the platform parser maps to unknown.
        deviceFolder.setCategory(metadata.optString("category"));
        deviceFolder.setPlatform(metadata.optString("platform"));
        deviceFolder.setModel(metadata.optString("model"));

        // Empty sync strings are skipped, so these values stay null rather than empty when the
        // server has none.
        String s;
        s=metadata.optString("last_sync_contacts");
        if (s.length()>0)
            deviceFolder.setLastSyncContacts(s);
        s=metadata.optString("last_sync_messages");
        if (s.length()>0)
            deviceFolder.setLastSyncMessages(s);

        return deviceFolder;
    }

}
