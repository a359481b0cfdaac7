/*
 * Handles cancelling of the download dialog by stopping the activity's OpenWithDownloader and then
 * dismissing the dialog through the activity.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;

import com.telteno.mobile.sync.externalsources.OpenWithDownloader;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	final MainActivity activity;

	DialogCancelListener(final MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		/* Cancel the download task. */
		OpenWithDownloader downloader = this.activity.getOpenWithDownloader();
		// The downloader is stopped before the dialog is dismissed.
		downloader.cancel();
		/* Hide the download dialog. */
		this.activity.dismissOpenWithDownloader();
	}
}
