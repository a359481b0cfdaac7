package com.telteno.mobile.sync.dialogs;

import com.telteno.mobile.sync.externalsources.OpenWithDownloader;

/**
 * Cast target for getActivity() in OpenWithRunnable.
 */
public interface OpenWithProvider {
	// Implemented by the activity hosting MoreOptionsDialogFragment.

	OpenWithDownloader getOpenWithDownloader();
}
