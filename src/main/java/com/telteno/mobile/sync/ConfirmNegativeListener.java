/*
 * Cancel button of a JavaScript confirm dialog: cancels the page's JsResult, so the script's
 * confirm call returns false, then removes the dialog from the client's set of open dialogs.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.webkit.JsResult;

final class ConfirmNegativeListener implements DialogInterface.OnClickListener {
    final JsDialogChromeClient client;
    final JsResult result;

    ConfirmNegativeListener(JsDialogChromeClient jsDialogChromeClient, JsResult jsResult) {
        this.client = jsDialogChromeClient;
        this.result = jsResult;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        JsResult jsResult = this.result;
        jsResult.cancel();
        this.client.openDialogs.remove(dialog);
    }
}
