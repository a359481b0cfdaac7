/*
 * Builds the full path of a new folder from the controller's currentFolderPath and the entered
 * name, wraps the create request in a batch and sends it. FolderCreatedCallback handles the reply.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.metadata.BatchRequest;
import com.telteno.mobile.backend.metadata.CreateFolderRequest;
import com.telteno.mobile.sync.dialogs.StringResultListener;
import com.telteno.mobile.sync.util.Logger;

final class FolderNameCallback implements StringResultListener {

    final ActionsMenuController controller;

    FolderNameCallback(final ActionsMenuController controller) {
        this.controller = controller;
    }

    @Override
    public void onResult(final String folderName) {
        final String folderCreatePath;
        
        // Adds a separator only when needed: a parent of /docs or /docs/ with the name a both give
        // /docs/a. currentFolderPath must already be set, and handleMenuAction sets it before the
        // folder option is offered.
        if (!controller.currentFolderPath.endsWith("/")) {
            folderCreatePath = controller.currentFolderPath + "/" + folderName;
        }
        else {
            folderCreatePath = controller.currentFolderPath + folderName;
        }
        
        Logger.debug("ActionsMenuConfig","attempting to create folder: " + folderCreatePath);
        
        final CreateFolderRequest request = new CreateFolderRequest(folderCreatePath);
        final BatchRequest batch = new BatchRequest(request);
        final SyncApplication app = (SyncApplication)SyncApplication.getAppContext();
        app.getApiClient().sendRequest(batch, new FolderCreatedCallback(this, batch));
    }
}
