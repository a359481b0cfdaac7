/*
 * Runs when the prompt dialog is cancelled, for example by the back key: it cancels the
 * JsPromptResult, so the page's prompt call gets null, and removes the dialog from openDialogs.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

final class PromptCancelListener implements DialogInterface.OnCancelListener {
    final JsDialogChromeClient client;
    final JsPromptResult result;

    PromptCancelListener(JsDialogChromeClient jsDialogChromeClient, JsPromptResult jsPromptResult) {
        this.client = jsDialogChromeClient;
        this.result = jsPromptResult;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.result.cancel();
        this.client.openDialogs.remove(dialog);
    }
}
