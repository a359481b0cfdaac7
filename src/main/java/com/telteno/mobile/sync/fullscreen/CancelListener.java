package com.telteno.mobile.sync.fullscreen;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {

    final FullScreenActivity activity;

    CancelListener(FullScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling the dialog stops the download, then closes the dialog.
        activity.getOpenWithDownloader().cancel();
        activity.dismissOpenWithDialog();
    }
}
