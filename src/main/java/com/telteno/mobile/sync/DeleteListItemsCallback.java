/*
 * Ends the list-item deletion step. After the shared batch handling, it logs the stored count and
 * the outcome, then calls the service's deleteListItems.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.util.Logger;

final class DeleteListItemsCallback extends DeleteResultCallback {

    private final DeleteService service3;
    private final int itemCount;
    
    /**
     * The second argument is the batch size that DeleteResultCallback checks; the third is only
     * logged.
     */
    DeleteListItemsCallback(DeleteService service, int itemCount, int itemCount2) {
        super(service, itemCount);
        this.service3 = service;
        this.itemCount = itemCount2;
    }

    @Override
    final void onFinished(boolean success) {
        Logger.info("DeleteService", "Deleted " + itemCount + " list items. Success: " + success);
        service3.deleteListItems();
    }
    
}
