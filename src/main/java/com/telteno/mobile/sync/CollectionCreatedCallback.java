/*
 * Handles the server reply to the create-collection request sent by CollectionNameCallback.
 * Success is only logged. On failure the message starts as the generic bad-response text and is
 * replaced by the text mapped from the error code when error info is present, then shown in an
 * error dialog.
 */
package com.telteno.mobile.sync;

import android.content.Context;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.backend.media.BackendErrorInfo;
import com.telteno.mobile.backend.media.collections.CreateCollectionRequest;
import com.telteno.mobile.sync.util.Logger;

final class CollectionCreatedCallback implements RequestListener {

    final CollectionNameCallback nameCallback;

    CollectionCreatedCallback(final CollectionNameCallback nameCallback) {
        this.nameCallback = nameCallback;
    }

    @Override
    public final void onRequestDone(final BackendRequest request) {

        final Context context = SyncApplication.getAppContext();
        String errorMessage = null;
        
        if (request.isSuccessful()) {
            Logger.debug("ActionsMenuConfig","Collection created successfully");
        }
        else {
            errorMessage = context.getString(R.string.ERROR_BAD_SERVER_RESPONSE);
            // The cast holds because CollectionNameCallback attaches this listener only to a
            // CreateCollectionRequest.
            final BackendErrorInfo errorInfo = ((CreateCollectionRequest)request).getErrorInfo();
            
            if (errorInfo != null) {
                Logger.error("ActionsMenuConfig","folder creation failer, error: " + errorInfo.getCode());
                errorMessage = ErrorMessages.getErrorMessageForCode(context, errorInfo.getCode(), null);
            }

            final String title = context.getString(R.string.ERROR_COLLECTION_CREATION_FAILED_TITLE_ANDROID);
            ActionsMenuController.showErrorDialog(title, errorMessage);
        }
    }
}
