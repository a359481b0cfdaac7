package com.telteno.mobile.backend.devicefolder;

import com.telteno.mobile.backend.media.ServiceType;
import com.telteno.mobile.backend.api.batch.BatchRequest;

/**
 * Sends a DeviceFolderBatchRequest to the CONTENT service under "batch", "jobs", with an empty
 * last part.
 */
public final class BatchJobsRequest extends BatchRequest {
    public BatchJobsRequest(DeviceFolderBatchRequest request) {
        super(request, ServiceType.CONTENT, "batch", "jobs", "");
    }
}
