/*
 * Asks the data service how many bytes of a partial upload it holds, with the URI-encoded upload
 * id in the path.
 */
package com.telteno.mobile.backend.media;

import android.net.Uri;

import com.telteno.mobile.backend.request.HttpMethod;

import org.json.JSONException;
import org.json.JSONObject;

public final class UploadOffsetRequest extends BaseRequest {
    private final String uploadId;

    private long uploadedBytes;

    public UploadOffsetRequest(final String uploadId_) {
        super(HttpMethod.GET, ServiceType.DATA,
                "data", "",
                "upload_partial/" + Uri.encode(uploadId_));
        uploadId = uploadId_;
        // -1 until a successful reply is parsed; FileUploader reads it only after success.
        uploadedBytes = -1l;
    }

    public final long getUploadedBytes() {
        return uploadedBytes;
    }

    @Override
    protected final void parseResponse(JSONObject json) throws JSONException {
        uploadedBytes = json.getLong("bytes");
    }
}
