/*
 * Sends the folder-creation calls of a CreateFolderRequest as one batch job on the content
 * service.
 */
package com.telteno.mobile.backend.metadata;

import com.telteno.mobile.backend.media.ServiceType;
import com.telteno.mobile.backend.media.request.BaseRequest;

public final class BatchRequest extends BaseRequest {

    public BatchRequest(CreateFolderRequest request) {
        super(false, request, ServiceType.CONTENT, "batch", "jobs", "");
    }
}
