/*
 * Sends a create-folder request for the path the user confirms in a query dialog. The request goes
 * through the application's API client, and the reply goes to a FolderCreateListener that holds
 * this listener.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.metadata.BatchRequest;
import com.telteno.mobile.backend.metadata.CreateFolderRequest;
import com.telteno.mobile.sync.util.Logger;

class CreateFolderQueryListener extends SyncDialog.QueryDialogListener {
	/**
	 * The activity whose application supplies the API client.
	 */
	final MainActivity activity;

	CreateFolderQueryListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onQueryConfirmed(final String value) {
		// Only paths starting with "/" are sent, as a single-request batch. Other input is logged
		// and dropped.
		if (value.startsWith("/")) {
			Logger.debug("MainActivity", "about to create folder: " + value);

			CreateFolderRequest createCmd = new CreateFolderRequest(value);
			// The batch holds only this one request.
			BatchRequest operations = new BatchRequest(createCmd);
			((SyncApplication) activity.getApplication()).getApiClient()
					.sendRequest(operations, new FolderCreateListener(this));
		} else {
			Logger.error("MainActivity", "not a valid folder prefix");
		}
	}
}
