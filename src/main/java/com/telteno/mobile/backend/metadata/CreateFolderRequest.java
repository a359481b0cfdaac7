/*
 * Builds a batch of create-folder calls, one POST per key, each sent to the key's content path
 * with a small JSON body naming the operation. The single-key constructor wraps the key in a list
 * and hands it to createRequests, which fills the inherited requests list that a BatchRequest
 * later sends.
 */
package com.telteno.mobile.backend.metadata;

import android.net.Uri;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.request.ApiRequest;
import com.telteno.mobile.backend.media.request.BaseBatchRequest;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateFolderRequest extends BaseBatchRequest {

    private static final String TAG = CreateFolderRequest.class.getSimpleName();

    public CreateFolderRequest(String key) {
        List<String> directories = new ArrayList<String>(1);
        directories.add(key);
        createRequests(directories);
    }

    /**
     * Creates a create-folder request for each key. Invalid keys are only logged.
     */
    private void createRequests(List directories) {
        HashMap<String, String> headers = new HashMap<String, String>(1);
        headers.put("content-length", "0");

        for (Object o : directories) {
            String key = (String) o;
            try {
                JSONObject fileObj = new JSONObject();
                fileObj.put("appearance", "normal");
                fileObj.put("operation", "create_folder");

                // An invalid key is logged but still turned into a request.
                if (!ContentMedia.isValidPath(key)) {
                    Logger.d(TAG, "invalid key: " + key);
                }

                // Slashes stay literal so the key keeps its folder hierarchy; e.g. "/My Docs/new"
                // becomes "/v2/content/My%20Docs/new".
                String url = "/v2/content" + Uri.encode(key, "/");
                String body = fileObj.toString();
                ApiRequest req = new ApiRequest(body, headers, "POST", "create folder", url);
                req.setKey(key);
                requests.add(req);

            } catch (JSONException e) {
                Logger.e(TAG, "request encoding failed: " + e);
                // Assert.fail throws, so an encoding error aborts construction instead of silently
                // skipping a key.
                Assert.fail("request  encoding failed.");
            }
        }
    }
}
