/*
 * Attaches CreateContentClickListener to the positive button once the dialog has been shown.
 */
package com.telteno.mobile.sync.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

/**
 * Listener for performing additional setup after the dialog has been shown.
 */
final class CreateContentShowListener implements DialogInterface.OnShowListener {

    final CreateFsioContentDialogFragment fragment;
    final AlertDialog dialog;

    CreateContentShowListener(final CreateFsioContentDialogFragment f, final AlertDialog d) {
        fragment = f;
        dialog = d;
    }

    @Override
    public final void onShow(final DialogInterface dialogInterface) {
    	// The button is only available after show, which is why this runs in onShow.
    	final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Putting our own listener on the button replaces AlertDialog's automatic dismiss, so
        // validation decides whether the dialog closes.
        positiveButton.setOnClickListener(new CreateContentClickListener(this));
    }
}
