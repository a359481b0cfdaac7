/*
 * Receives the result of a folder-creation backend request and only logs whether it succeeded or
 * failed; the stored CreateFolderQueryListener is not called here.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.sync.util.Logger;

final class FolderCreateListener implements RequestListener {
	final CreateFolderQueryListener mainActivity;

	FolderCreateListener(CreateFolderQueryListener mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public final void onRequestDone(BackendRequest request) {
		if (request.isSuccessful()) {
			Logger.debug("MainActivity", "folder created successfully");
		} else {
			Logger.e("MainActivity", "folder creation failed");
		}
	}
}
