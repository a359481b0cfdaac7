/*
 * Handles completion of add-items requests sent by AddToManager. It prunes the shared
 * pendingRequests set, then logs success or, on failure, builds a collections-specific error
 * message and starts the detailed error dialog activity from the application context.
 */
package com.telteno.mobile.sync.addto;

import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.backend.media.BackendErrorInfo;
import com.telteno.mobile.backend.media.BaseRequest;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.sync.DialogActivity;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.ItemKind;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import java.lang.ref.WeakReference;
import java.util.Iterator;

final class AddItemsResultListener implements RequestListener {
	
	AddItemsResultListener() {}
	
	@Override
	public final void onRequestDone(BackendRequest request)	{
		// Drops this request's entry and any entry whose request was already collected, so the set
		// tracks only live, unfinished requests; iter.remove is used because removing from the set
		// any other way during iteration would throw a ConcurrentModificationException.
		for (Iterator iter = AddToManager.pendingRequests.iterator(); iter.hasNext(); ) {
			WeakReference ref = (WeakReference) iter.next();
			BackendRequest pendingRequest = (BackendRequest) ref.get();
			if (pendingRequest == null || pendingRequest == request) {				
				iter.remove();
			}
		}
		if (request.isSuccessful()) {
			Logger.info("AddToManager", "Successfully added to collection");
		} else {
			Logger.info("AddToManager", "Failed to add to collection");
			Context context = SyncApplication.getAppContext();
			BackendErrorInfo info = ((BaseRequest) request).getErrorInfo();
			String errorMessage = ErrorMessages.getErrorMessage(context, info, ItemKind.COLLECTIONS);
			String errorTitle = context.getString(R.string.ERROR_ADD_TO_COLLECTION_FAILED_TITLE);
			errorMessage = ErrorMessages.getErrorMessage(context, info, ItemKind.COLLECTIONS);

			DialogActivity.createDetailedErrorIntent(context, errorTitle,
				errorMessage, (String) null);

			Intent intent = DialogActivity.createDetailedErrorIntent(context, errorTitle,
				errorMessage, context.getString(R.string.OK));
			// Started from the application context because the add screen may already have
			// finished by the time the reply arrives.
			context.startActivity(intent);
		}
	}
	
}
