/*
 * Sends the metadata updates of an UpdateMetadataRequest as one batch job on the content service.
 */
package com.telteno.mobile.backend.metadata;

import com.telteno.mobile.backend.media.ServiceType;
import com.telteno.mobile.backend.media.request.BaseRequest;

public final class BatchUpdateRequest extends BaseRequest {

    public BatchUpdateRequest(UpdateMetadataRequest request) {
        super(request, ServiceType.CONTENT, "batch", "jobs", "");
    }
}
