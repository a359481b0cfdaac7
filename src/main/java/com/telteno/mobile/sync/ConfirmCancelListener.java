/*
 * Runs when a confirm dialog is cancelled, for example with the back key: it cancels the page's
 * JsResult, so the confirm call returns false, and forgets the dialog.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.webkit.JsResult;

final class ConfirmCancelListener implements DialogInterface.OnCancelListener {
    final JsDialogChromeClient client;
    final JsResult result;

    ConfirmCancelListener(JsDialogChromeClient jsDialogChromeClient, JsResult jsResult) {
        this.client = jsDialogChromeClient;
        this.result = jsResult;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.result.cancel();
        this.client.openDialogs.remove(dialog);
    }
}
