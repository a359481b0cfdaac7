/*
 * Parses a file search reply into a map from item key to its server modification date, the total,
 * and the first non-empty date in reply order. With the newest-first sort of FileListRequest, that
 * date is the newest one. count and total are required; items is optional.
 */
package com.telteno.mobile.backend.media;

import com.telteno.mobile.sync.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SearchResponse {

    private final int total;

    private final Map modifiedDates; // the map is key->server_modified_date

    private String lastModified;

    /**
     * When the number of parsed items differs from count, it is only logged. With no items array
     * nextIndex stays 0, so any nonzero count logs a warning.
     */
    public SearchResponse(final JSONObject json) throws JSONException {
        final int count = json.getInt("count");
        total = json.getInt("total");
        modifiedDates = new HashMap();

        int nextIndex = 0;
        JSONArray items = json.optJSONArray("items");
        if (items != null) {
            nextIndex = parseItems(items, 0);
        }
        if (nextIndex != count) {
            Logger.warn("FsioSearchResponse", "nextIndex: " + nextIndex
                    + ", length: " + count);
        }
    }

    public final Map getModifiedDates() {
        return modifiedDates;
    }

    public final String getLastModified() {
        return lastModified;
    }

    public final int getTotal() {
        return total;
    }

    /**
     * Returns nextIndex plus the number of items. A missing date is stored as an empty string and
     * skipped for lastModified, and a repeated key keeps the later date.
     */
    private int parseItems(final JSONArray items, final int nextIndex)
            throws JSONException {
        final int len = items.length();
        int index = nextIndex + len;
        for (int i = 0; i < len; i++) {
            JSONObject jobj = items.getJSONObject(i);
            String key = jobj.getString("key");
            String modTime = jobj.optString("server_modified_date");
            modifiedDates.put(key, modTime);

            if (lastModified == null && modTime.length() > 0) {
                lastModified = modTime;
                Logger.debug("FsioSearchResponse", "search: file last mod time "
                        + lastModified);
            }
        }
        return index;
    }
}
