/*
 * Click handler that opens the OperatorActivityMenuDialog for OperatorActivity through the
 * dialog's static show method, whichever view was clicked.
 */
package com.telteno.mobile.sync;

import android.view.View;

import com.telteno.mobile.sync.dialogs.OperatorActivityMenuDialog;

final class OperatorMenuClickListener implements View.OnClickListener {
    final OperatorActivity activity;

    OperatorMenuClickListener(OperatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        OperatorActivityMenuDialog.show(activity);
    }
}
