/*
 * Finishes the owning DialogActivity when the dialog's action fires, so the hosting activity
 * closes together with the dialog.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.dialogs.ActionCallback;

final class DialogFinishListener implements ActionCallback {

    private final DialogActivity activity;

    DialogFinishListener(DialogActivity activity2) {
        activity = activity2;
    }

    @Override
    public final void onAction() {
        activity.finish();
    }
}
