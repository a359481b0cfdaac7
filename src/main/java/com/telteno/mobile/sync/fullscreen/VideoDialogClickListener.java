/*
 * Marks a retry on the video fragment; VideoDismissListener reads retryState 1 when the dialog
 * closes and restarts buffering instead of finishing.
 */
package com.telteno.mobile.sync.fullscreen;

import android.content.DialogInterface;

final class VideoDialogClickListener implements android.content.DialogInterface.OnClickListener {
    final FullScreenVideoFragment fragment;

    VideoDialogClickListener(FullScreenVideoFragment video) {
        fragment = video;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.retryState = 1;
    }
}
