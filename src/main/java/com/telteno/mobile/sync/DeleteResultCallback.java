/*
 * Serves as the base class for DeleteService's batch-delete callbacks. Subclasses supply the
 * expected batch size and an onFinished step. onRequestDone performs the common bookkeeping first
 * and always calls onFinished last.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.media.request.ApiRequest;
import com.telteno.mobile.backend.media.request.BaseRequest;
import com.telteno.mobile.backend.media.request.BatchResult;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;

import junit.framework.Assert;

/**
 * Shared handling for batch delete responses: records failed request tags in service.failedPaths,
 * clears the service's current request, then calls onFinished.
 */
abstract class DeleteResultCallback implements RequestListener {

    final DeleteService service;
    /**
     * Number of sub-requests a successful batch must contain; it is compared with getRequestCount.
     */
    private final int expectedCount;
    
    public DeleteResultCallback(DeleteService service, int expectedCount) {
        this.service = service;
        this.expectedCount = expectedCount;
    }

    abstract void onFinished(boolean success);

    @Override
    @SuppressWarnings("unchecked")
    public final void onRequestDone(BackendRequest request) {
        @SuppressWarnings("rawtypes")
        BaseRequest batchRequest = (BaseRequest) request;
        // On overall success, each sub-result is inspected, and a failed one is recorded by its id
        // unless its code is 115. On overall failure, every sub-request id is recorded without
        // looking at any results.
        if (request.isSuccessful()) {       	
            // These assertions throw AssertionFailedError, so a size mismatch or a missing request
            // or result leaves the method before clearCurrentRequest and onFinished run.
            Assert.assertEquals(expectedCount, batchRequest.getRequestCount());
            for (int i = 0; i < batchRequest.getRequestCount(); i++) {
                ApiRequest apiRequest = batchRequest.getRequest(i);
                Assert.assertNotNull(apiRequest);
                BatchResult result = apiRequest.getResult();
                Assert.assertNotNull(result);
                if (!result.isSuccessful() && 115 != result.getCode()) {
                    // The id is cast to String, so every sub-request id must be a path string.
                    service.failedPaths.add((String) apiRequest.getId());
                }
            }
        } else {
            for (int i = 0; i < batchRequest.getRequestCount(); i++) {
                ApiRequest apiRequest = batchRequest.getRequest(i);
                service.failedPaths.add((String) apiRequest.getId());
            }
        }
        // Clearing comes before onFinished, because each subclass starts the next service step
        // from there.
        DeleteService.clearCurrentRequest(service);
        onFinished(request.isSuccessful());
    }
}
