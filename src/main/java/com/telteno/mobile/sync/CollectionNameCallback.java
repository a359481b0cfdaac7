/*
 * Receives the name entered in the collection dialog, builds a CreateCollectionRequest from it and
 * sends it through the application's API client, and CollectionCreatedCallback handles the reply.
 * The name is passed on as entered, with no checks here.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.media.collections.CreateCollectionRequest;
import com.telteno.mobile.sync.dialogs.StringResultListener;
import com.telteno.mobile.sync.util.Logger;

final class CollectionNameCallback implements StringResultListener {

    final ActionsMenuController controller;

    CollectionNameCallback(final ActionsMenuController controller) {
        
        this.controller = controller;
    }

    @Override
    public final void onResult(final String collectionName) {
        Logger.debug("ActionsMenuConfig", "Attempting to create collection: " + collectionName);
        
        final CreateCollectionRequest request = new CreateCollectionRequest(collectionName);
        final SyncApplication app = (SyncApplication)SyncApplication.getAppContext();
        app.getApiClient().sendRequest(request, new CollectionCreatedCallback(this));
    }
}
