/*
 * Cancel button of the prompt dialog, with the same effect as PromptCancelListener: it cancels the
 * JsPromptResult, so the script's prompt returns null, then removes the dialog from the client's
 * open set.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

final class PromptNegativeListener implements DialogInterface.OnClickListener {
    final JsDialogChromeClient client;
    final JsPromptResult result;

    PromptNegativeListener(JsDialogChromeClient jsDialogChromeClient, JsPromptResult jsPromptResult) {
        this.client = jsDialogChromeClient;
        this.result = jsPromptResult;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        JsPromptResult jsPromptResult = this.result;
        jsPromptResult.cancel();
        this.client.openDialogs.remove(dialog);
    }
}
