/*
 * Builds a batch of sub-requests that apply one operation to each given device folder. Every
 * sub-request shares the same JSON body holding the operation, the same content-length header and
 * the fields=key query. Each is POSTed to /v2/content followed by the folder's key and is tagged
 * with that key.
 */
package com.telteno.mobile.backend.devicefolder;

import android.net.Uri;

import com.telteno.mobile.backend.media.request.ApiRequest;
import com.telteno.mobile.backend.media.request.BaseBatchRequest;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFolderBatchRequest extends BaseBatchRequest {
    private static final String TAG = DeviceFolderBatchRequest.class.getSimpleName();

    public DeviceFolderBatchRequest(List folders, DeviceOperation operation) {
        this(folders, operation.toString());
    }

    private DeviceFolderBatchRequest(List folders, String operation) {
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        queryParams.add(new BasicNameValuePair("fields", "key"));

        try {
            JSONObject jsonArgs = new JSONObject();
            jsonArgs.put("operation", operation);
            String body = jsonArgs.toString();
            final HashMap<String, String> headers=new HashMap<String, String>(1);
            // The length counts characters, which matches the byte count while the operation
            // string is ASCII.
            headers.put("content-length",Integer.toString(body.length()));

            // The list is raw, so every element must be a DeviceFolder or the cast throws
            // ClassCastException.
            for (Object o : folders) {
                DeviceFolder folder = (DeviceFolder) o;
                String key = folder.getKey();
                // Slashes in the key stay unencoded so it remains a path; the key
                // "/me/devices/abc" gives "/v2/content/me/devices/abc".
                String path = "/v2/content" + Uri.encode(key, "/");
                String fullPath = buildUrl(path, queryParams);
            	ApiRequest subReq=new ApiRequest(body, headers, "POST", "dop", fullPath);
                subReq.setKey(key);

                requests.add(subReq);
            }
        } catch (JSONException e) {
            // Only the put above can throw, and it runs before any sub-request is added. The
            // failure is logged, then raised as an assertion error.
            Logger.e(TAG, "request encoding failed: " + e);
            Assert.fail("request  encoding failed.");
        }
    }
}
