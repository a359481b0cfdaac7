/*
 * Closes the full-screen media screen from a dialog: whichever button is pressed, the dialog is
 * dismissed first and then the owning activity finishes.
 */
package com.telteno.mobile.sync.fullscreen;

import android.content.DialogInterface;

final class FinishOnClickListener implements android.content.DialogInterface.OnClickListener {

    final FullScreenMediaActivity activity;

    FinishOnClickListener(FullScreenMediaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
