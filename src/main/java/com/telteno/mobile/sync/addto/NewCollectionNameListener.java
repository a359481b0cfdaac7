/*
 * Receives the name typed in the new-collection dialog, dismisses the dialog if it is still
 * attached, and sends a CreateCollectionRequest whose CollectionCreatedListener later adds the
 * remembered items.
 */
package com.telteno.mobile.sync.addto;

import android.support.v4.app.FragmentActivity;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.collections.CreateCollectionRequest;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.dialogs.CreateFsioContentDialogFragment;
import com.telteno.mobile.sync.dialogs.StringResultListener;
import com.telteno.mobile.sync.util.Logger;

import java.util.List;

final class NewCollectionNameListener implements StringResultListener {
	
	final CreateFsioContentDialogFragment dialog;

	final List items;
	
	final AddCompletionCallback callback;
	
	final FragmentActivity activity;
	
	NewCollectionNameListener(CreateFsioContentDialogFragment dialog, List items, AddCompletionCallback callback, FragmentActivity activity) {
		this.dialog = dialog;
		this.items = items;
		this.callback = callback;
		this.activity = activity;
	}
	
	@Override
	public final void onResult(String result) {
		// A null fragment manager means the dialog is no longer attached, so dismissing it is
		// skipped.
		if (dialog.getFragmentManager() != null) {
			dialog.dismiss();
		}
		Logger.info("AddToManager", "Attempting to create collection: " + result);

		CreateCollectionRequest request = new CreateCollectionRequest(result);
		FsioSessionWrapper apiClient = ((SyncApplication) SyncApplication.getAppContext()).getApiClient();
		apiClient.sendRequest(request, new CollectionCreatedListener(items, result));
		
		// The callback runs right after the request is sent, without waiting for the create or add
		// result; AddToActivity finishes at this point.
		if (callback != null) {
			callback.onItemsAdded(activity);
		}
	}
	
}
