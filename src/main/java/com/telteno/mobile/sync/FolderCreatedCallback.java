/*
 * Handles the reply to the single-request batch that FolderNameCallback sends to create a folder.
 * A failure of the batch itself gives the generic bad-response message. Otherwise the one inner
 * result is checked, and its failure code is mapped through ErrorMessages.
 */
package com.telteno.mobile.sync;

import android.content.Context;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.backend.media.request.ApiRequest;
import com.telteno.mobile.backend.media.request.BatchResult;
import com.telteno.mobile.backend.metadata.BatchRequest;
import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

final class FolderCreatedCallback implements RequestListener {

    final FolderNameCallback nameCallback;

    final BatchRequest batch;

    FolderCreatedCallback(final FolderNameCallback nameCallback,
                          final BatchRequest batch) {
        this.nameCallback = nameCallback;
        this.batch = batch;
    }

    @Override
    public void onRequestDone(final BackendRequest request) {

        final Context context = SyncApplication.getAppContext();
        String errorMessage = null;
        
        if (request.isSuccessful()) {
            // FolderNameCallback wraps exactly one CreateFolderRequest, so index 0 is the folder
            // request; any other count fails the assertion.
            Assert.assertEquals(1, batch.getRequestCount());

            final ApiRequest requestResult = batch.getRequest(0);
            
            Assert.assertNotNull(requestResult);
            final BatchResult result = requestResult.getResult();
            Assert.assertNotNull(result);

            if (result.isSuccessful()) {
                Logger.debug("ActionsMenuConfig","folder created successfully");
            }
            else {
                final int statusCode = result.getCode();
                Logger.error("ActionsMenuConfig","folder creation failer, error " + statusCode);
                errorMessage = ErrorMessages.getErrorMessageForCode(context, statusCode, null);
            }
        }
        else {
            Logger.error("ActionsMenuConfig","folder creation batch operation failed");
            errorMessage = context.getString(R.string.ERROR_BAD_SERVER_RESPONSE);
        }

        final String title = context.getString(R.string.ERROR_FOLDER_CREATION_FAILED_TITLE_ANDROID);
        // Called on success too: errorMessage is then null, and showErrorDialog shows nothing.
        ActionsMenuController.showErrorDialog(title, errorMessage);
    }
}
