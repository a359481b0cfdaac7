/*
 * Static entry points for adding items to a collection. addItemsToCollection sends an
 * AddItemsRequest through the application's API client, shows a toast with the item count and
 * target label, and tracks each request weakly in pendingRequests so it can be cancelled.
 * showNewCollectionDialog starts the other path: NewCollectionNameListener creates a collection,
 * and CollectionCreatedListener then calls addItemsToCollection with its key.
 */
package com.telteno.mobile.sync.addto;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.collections.AddItemsRequest;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.dialogs.CreateFsioContentDialogFragment;
import com.telteno.mobile.sync.dialogs.DialogItemType;
import com.telteno.mobile.sync.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public final class AddToManager {
	
	/**
	 * WeakReferences to sent add requests; cleared references stay in the set until
	 * AddItemsResultListener prunes them or cancelPendingRequests empties it.
	 */
	static final Set pendingRequests = new HashSet();
	
	public static void addItemsToCollection(List items, String selectedItemLabel, String collectionPath) {		
		// A JSONException while building the request skips the send, the toast and the tracking
		// entirely.
		try {
			AddItemsRequest request = new AddItemsRequest(collectionPath, items);
			FsioSessionWrapper apiClient = ((SyncApplication) SyncApplication.getAppContext()).getApiClient();
			apiClient.sendRequest(request, new AddItemsResultListener());
			
			final Context context = SyncApplication.getAppContext();
			String message = context.getString(R.string.ADDING_X_ITEMS_TO_Y_LABEL);
			// The format takes the item count and then the collection label, so three paths going
			// to a collection give a toast naming 3 and that collection's title.
			Toast.makeText(context, String.format(message, items.size(), selectedItemLabel), Toast.LENGTH_LONG).show();
			
			pendingRequests.add(new WeakReference(request));
			Logger.info("AddToManager", "Add to requests ongoing: " + pendingRequests.size());
		} catch (JSONException e) {
			Logger.e("AddToManager", "Failed to create add items to collections request");
		}
	}
	
	public static void addItemsToSelected(List items, ContentMedia selected) {
		// Uses the collection's display title for the toast and its path as the target collection.
		addItemsToCollection(items, ContentMedia.getDisplayTitle(SyncApplication.getAppContext(), selected), selected.path);
	}
	
	public static void cancelPendingRequests() {
		FsioSessionWrapper apiClient = ((SyncApplication) SyncApplication.getAppContext()).getApiClient();
		// Cancels only requests that are still reachable, then empties the set whatever each
		// cancel did.
		for (WeakReference ref : (Set<WeakReference>) pendingRequests) {
			if (ref.get() != null) {
				apiClient.cancelRequest((BackendRequest) ref.get());
			}
		}
		pendingRequests.clear();
	}
	
	public static void showNewCollectionDialog(FragmentActivity activity, List items, AddCompletionCallback callback) {
		CreateFsioContentDialogFragment dialog = new CreateFsioContentDialogFragment(DialogItemType.ADD_TO_COLLECTION);
		CreateFsioContentDialogFragment.setCallback(new NewCollectionNameListener(dialog, items, callback, activity));
		dialog.show(activity.getSupportFragmentManager(), "add_to_collection_name_dlg");
	}
	
}
