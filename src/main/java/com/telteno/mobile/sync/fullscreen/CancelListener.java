package com.telteno.mobile.sync.fullscreen;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {

    final FullScreenActivity activity;

    CancelListener(FullScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling the dialog still starts the download, and only then closes the dialog.
        MediaRetriever mediaRetriever = activity.getMediaRetriever();
        mediaRetriever.start();
        activity.dismissOpenWithDialog();
    }
}
