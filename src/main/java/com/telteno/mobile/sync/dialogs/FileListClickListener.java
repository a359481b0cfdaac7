/*
 * Resolves the clicked row to its File and reports it to the fragment's listener, if one is set,
 * then closes the dialog.
 */
package com.telteno.mobile.sync.dialogs;

import android.app.Dialog;
import android.view.View;

import java.io.File;

/**
 * Simple OnClickListener for calling a callback to announce the selected file.
 *
 */
final class FileListClickListener implements View.OnClickListener {

    final FileListDialogFragment fragment;

    FileListClickListener(final FileListDialogFragment f) {
        fragment = f;
    }

    @Override
    public final void onClick(final View v) {
        // The row view itself is the key into viewFileMap.
        final File selectedFile = (File) fragment.viewFileMap.get(v);

        final Dialog dialog = fragment.getDialog();

        // The listener is notified before the dialog is dismissed.
        if (fragment.listener != null) {
            fragment.listener.onFileSelected(selectedFile);
        }

        // The dialog may already be gone, so the null check keeps the dismiss optional.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
