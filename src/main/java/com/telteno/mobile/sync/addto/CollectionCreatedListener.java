/*
 * Completes the create-then-add flow. On success it reads the new collection's key from the create
 * result and asks AddToManager to add the remembered items under the user's chosen name; on
 * failure it shows an error dialog from the application context.
 */
package com.telteno.mobile.sync.addto;

import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.backend.media.BackendErrorInfo;
import com.telteno.mobile.backend.media.collections.CreateCollectionRequest;
import com.telteno.mobile.backend.media.lists.ListInfo;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.sync.DialogActivity;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import java.util.List;

final class CollectionCreatedListener implements RequestListener {
	
	final List items;
	
	final String collectionName;
	
	CollectionCreatedListener(List items, String name) {
		this.items = items;
		this.collectionName = name;
	}
	
	@Override
	public final void onRequestDone(BackendRequest request) {
		final Context context = SyncApplication.getAppContext();
		if (request.isSuccessful()) {
			Logger.info("AddToManager", "Collection created successfully. Adding items.");
			final ListInfo collectionInfo = ((CreateCollectionRequest) request).getResult().getListInfo();
			// The typed name labels the toast, while the server-returned key is the target path.
			AddToManager.addItemsToCollection(items, collectionName, collectionInfo.getKey());
		} else {			
			// This default message is used when the failed request carries no error info; a code,
			// when present, is logged and mapped to a specific message instead.
			String errorMsg = context.getString(R.string.ERROR_BAD_SERVER_RESPONSE);

			CreateCollectionRequest collRequest = (CreateCollectionRequest) request;
			BackendErrorInfo errorInfo = collRequest.getErrorInfo();

			if (errorInfo != null) {
				Logger.e("AddToManager", "folder creation failer, error: " + errorInfo.getCode());

				errorMsg = ErrorMessages.getErrorMessageForCode(context, errorInfo.getCode() , null);
			}

			Intent intent = DialogActivity.createDetailedErrorIntent(context,
				context.getString(R.string.ERROR_COLLECTION_CREATION_FAILED_TITLE_ANDROID),
				errorMsg, context.getString(R.string.OK));
			// Started from the application context because the calling activity may already have
			// finished through onItemsAdded.
			context.startActivity(intent);
		}
	}
	
}
