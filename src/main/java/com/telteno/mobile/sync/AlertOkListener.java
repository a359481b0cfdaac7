/*
 * Button handler for a JavaScript alert dialog: pressing OK confirms the page's pending JsResult
 * so the script continues, then removes this dialog from the client's set of open dialogs.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.webkit.JsResult;

final class AlertOkListener implements DialogInterface.OnClickListener {
    final JsDialogChromeClient client;
    final JsResult result;

    AlertOkListener(JsDialogChromeClient jsDialogChromeClient, JsResult jsResult) {
        this.client = jsDialogChromeClient;
        this.result = jsResult;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        JsResult jsResult = this.result;
        jsResult.confirm();
        this.client.openDialogs.remove(dialog);
    }
}
