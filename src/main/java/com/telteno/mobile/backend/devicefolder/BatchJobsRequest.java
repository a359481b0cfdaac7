/*
 * Wraps a device folder batch request as a content service request with the path segments batch
 * and jobs.
 */
package com.telteno.mobile.backend.devicefolder;

import com.telteno.mobile.backend.media.ServiceType;
import com.telteno.mobile.backend.media.request.BaseRequest;

public final class BatchJobsRequest extends BaseRequest {
    public BatchJobsRequest(DeviceFolderBatchRequest request) {
        super(request, ServiceType.CONTENT, "batch", "jobs", "");
    }
}
