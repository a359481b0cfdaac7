/*
 * Wraps a MetadataRequest into one batch job on the content service and, when the call succeeds,
 * turns the reply into per-item results through ItemMetadataParser.
 */
package com.telteno.mobile.backend.metadata;

import com.telteno.mobile.backend.request.ApiException;
import com.telteno.mobile.backend.media.ServiceType;
import com.telteno.mobile.backend.media.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class BatchMetadataRequest extends BaseRequest {

    public BatchMetadataRequest(MetadataRequest metadataRequest) {
        super(false, metadataRequest, ServiceType.CONTENT, "batch", "jobs", "");
    }

    @Override
    protected final boolean usesBatchEndpoint() {
        return true;
    }

    @Override
    protected final void parseResponse(JSONObject json) throws ApiException, JSONException {
        // On failure the response field is not set here, so callers must check isSuccessful before
        // reading results.
        if (isSuccessful()) {
            response = new ItemMetadataParser(this, json);
        }
    }
}
