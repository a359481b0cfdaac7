/*
 * Ends the list deletion step. After the shared batch handling records failures, it logs the list
 * count and the outcome, then calls the service's deleteCollections.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.util.Logger;

final class DeleteListsCallback extends DeleteResultCallback {

    private final int listCount;
    private final DeleteService service2;
    
    /**
     * requestCount is the batch size that DeleteResultCallback asserts; listCount is only used in
     * the log line.
     */
    DeleteListsCallback(DeleteService service, int requestCount, int listCount) {
        super(service, requestCount);
        service2 = service;
        this.listCount = listCount;
    }

    @Override
    final void onFinished(boolean success) {
        Logger.info("DeleteService", "Deleted " + listCount + " lists. Success: " + success);
        service2.deleteCollections();
    }
}
