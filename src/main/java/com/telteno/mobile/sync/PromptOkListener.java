/*
 * OK button of the prompt dialog: it reads the edit field's text at click time, confirms the
 * JsPromptResult with that text as the prompt's return value, and removes the dialog from the
 * client's open set.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

final class PromptOkListener implements DialogInterface.OnClickListener {
    final JsDialogChromeClient client;
    final JsPromptResult result;
    /**
     * Edit field from the inflated prompt layout; it is read only when OK is pressed.
     */
    final EditText textIn;

    PromptOkListener(JsDialogChromeClient jsDialogChromeClient, JsPromptResult jsPromptResult, EditText editText) {
        this.client = jsDialogChromeClient;
        this.result = jsPromptResult;
        this.textIn = editText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        JsPromptResult jsPromptResult = this.result;
        jsPromptResult.confirm(this.textIn.getText().toString());
        this.client.openDialogs.remove(dialog);
    }
}
