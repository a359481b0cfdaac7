/*
 * Builds a batch of metadata updates, one POST per MetadataUpdateEntry, sent to the entry key's
 * content path. Each body names the update operation and carries the entry's user metadata as a
 * nested JSON object, and every request shares one header map.
 */
package com.telteno.mobile.backend.metadata;

import android.net.Uri;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.request.ApiRequest;
import com.telteno.mobile.backend.media.request.BaseBatchRequest;
import com.telteno.mobile.sync.util.Logger;

import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metadata update request.
 */
public class UpdateMetadataRequest extends BaseBatchRequest {

    private static final String TAG = UpdateMetadataRequest.class.getSimpleName();

    public UpdateMetadataRequest(List files) {

        HashMap<String, String> headers = new HashMap<String, String>(1);
        headers.put("content-length", "0");

        for (Object o : files) {
            MetadataUpdateEntry entry = (MetadataUpdateEntry) o;
            try {
                // Parsing the stored string embeds it as an object, so the body holds
                // {"operation":"update","user_metadata":{...}} rather than a quoted string.
                JSONObject metadataJSON = new JSONObject(entry.json);
                JSONObject fileObj = new JSONObject();
                fileObj.put("operation", "update");
                fileObj.put("user_metadata", metadataJSON);

                // An invalid key fails this assertion and throws, stopping the whole batch.
                Assert.assertTrue(ContentMedia.isValidPath(entry.key));

                String url = "/v2/content" + Uri.encode(entry.key, "/");

                String body = fileObj.toString();
                ApiRequest req = new ApiRequest(body, headers, "POST", "metadata update", url);
                req.setKey(entry.key);
                requests.add(req);

            } catch (JSONException e) {
                Logger.e(TAG, "request encoding failed: " + e);
                // Assert.fail throws, so malformed JSON in any entry aborts construction.
                Assert.fail("request  encoding failed.");
            }
        }
    }
}
