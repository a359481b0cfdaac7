/*
 * Download action for MoreOptionsDialogFragment. It walks the selection and starts a download
 * through SyncApplication for each item that is not a folder. It then shows a download-started
 * toast and closes the options dialog.
 */
package com.telteno.mobile.sync.dialogs;

import android.widget.Toast;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import java.util.Set;

final class DownloadSelectedRunnable implements Runnable {
	final MoreOptionsDialogFragment fragment;
	DownloadSelectedRunnable(final MoreOptionsDialogFragment f) {
		fragment = f;
	}
    @Override
    public final void run() {
    	// An empty selection skips the downloads and the toast, but still dismisses.
    	if (!fragment.selectedItems.isEmpty()) {
            // The application is reached through the fragment's activity, so the fragment must be
            // attached here.
            final SyncApplication application =
                    (SyncApplication) fragment.getActivity().getApplication();
            for (final ContentMedia media : (Set<ContentMedia>) fragment.selectedItems) {
                // Folders are only logged, never downloaded.
                if (media.isFolder()) {
                    Logger.debug("MoreOptionsDialogFragment",
                            "skipping download for selected folder " + media.uniqueKey);
                } else {
                    application.startDownload(media);
                }
            }

            // The toast appears even when every selected item was a folder and no download
            // started.
            Toast.makeText(fragment.getActivity(), R.string.NOTIFICATION_DOWNLOAD_STARTED, Toast.LENGTH_SHORT)
                    .show();
        }
    	fragment.dismiss();
    }
}
