/*
 * Turns a map from items to starred flags into one batched metadata update: each item's existing
 * user metadata is parsed, its starred entry overwritten, and the result queued as an
 * UpdateMetadataRequest wrapped in a BatchUpdateRequest. getRequest hands that batch to the
 * caller, or null if encoding failed.
 */
package com.telteno.mobile.backend.metadata;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.request.BaseRequest;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class StarringRequestBuilder {

    private BatchUpdateRequest batchRequest;

    /**
     * Builds a request that updates the starring property of objects on server.
     *
     * @param starStates map from item to its starred state
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public StarringRequestBuilder(Map starStates) {
        try {
            List<MetadataUpdateEntry> files = new ArrayList<MetadataUpdateEntry>();
            Set<ContentMedia> keys = starStates.keySet();
            // Map keys must be ContentMedia and values Boolean; a null value throws when unboxed.
            for (ContentMedia item : keys) {
                JSONObject metadata = null;
                String metaJson = item.getUserMetadata();
                if (metaJson != null && metaJson.length() > 0) {
                    metadata = new JSONObject(metaJson);
                } else {
                    metadata = new JSONObject();
                }

                // encode metadata string here
                Boolean starred = (Boolean) starStates.get(item);
                // The flag is stored as the string "true" or "false" and other keys are kept; e.g.
                // {"color":"red"} with true becomes {"color":"red","starred":"true"}.
                metadata.put("starred", Boolean.toString(starred.booleanValue()));
                String json = metadata.toString();
                MetadataUpdateEntry e = new MetadataUpdateEntry(item.path, json);
                files.add(e);
            }

            UpdateMetadataRequest request = new UpdateMetadataRequest(files);
            batchRequest = new BatchUpdateRequest(request);

        } catch (JSONException e) {
            // Malformed user metadata on any item abandons the whole batch, leaving getRequest to
            // return null.
            Logger.e("FsioUpdateStarringRequestBuilder", "encoding failed: " + e);
        }
    }

    public final BaseRequest getRequest() {
        return batchRequest;
    }
}
