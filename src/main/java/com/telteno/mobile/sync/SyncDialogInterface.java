package com.telteno.mobile.sync;

import android.content.DialogInterface;

/**
 * Two-button dialog listener that reports the positive button and every other answer separately.
 */
public abstract class SyncDialogInterface extends SyncDialog.SyncDialogListener {

    @Override
    protected final void onDialogResult(int result) {
        if (result == DialogInterface.BUTTON_POSITIVE) {
            onDialogPositiveActionSelected();
        } else {
            onDialogNegativeActionSelected();
        }
    }

    public abstract void onDialogPositiveActionSelected();

    public abstract void onDialogNegativeActionSelected();
}
