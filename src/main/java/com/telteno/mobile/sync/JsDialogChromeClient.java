/*
 * Shows the page's JavaScript alert, confirm and prompt calls as native themed dialogs. Each
 * handler builds an AlertDialog, shows it, adds it to openDialogs and returns true so the WebView
 * waits for the JsResult. The small listener classes settle that result and remove their own
 * dialog from the set. dismissDialogs closes whatever is still recorded.
 */
package com.telteno.mobile.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Iterator;

public final class JsDialogChromeClient extends WebChromeClient {
    private final Context context;
    /**
     * Dialogs shown but not yet answered, as a raw set of AlertDialog. The three handlers fill it,
     * and the listeners or dismissDialogs empty it.
     */
    final HashSet openDialogs = new HashSet();

    public JsDialogChromeClient(Context context) {
        this.context = context;
    }

    /**
     * Dismisses each recorded dialog, then empties the set in one step after the loop rather than
     * removing entries while the iterator is live.
     */
    public final void dismissDialogs() {
        Iterator it = this.openDialogs.iterator();
        while (it.hasNext()) {
            ((AlertDialog) it.next()).dismiss();
        }
        this.openDialogs.clear();
    }

    @Override
    public final boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
        // setCancelable(false) means the back key cannot close an alert, leaving OK
        // (AlertOkListener, which confirms) as the user's only way out.
        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this.context, R.style.DIALOG_THEME)).setMessage(message).setPositiveButton(this.context.getString(android.R.string.ok), new AlertOkListener(this, jsResult)).setCancelable(false).create();
        alertDialog.show();
        this.openDialogs.add(alertDialog);
        return true;
    }

    @Override
    public final boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult) {
        // Confirm dialogs stay cancelable, so there are three exits: OK confirms (JavaScript gets
        // true), while the Cancel button and back-key cancellation both cancel (false).
        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this.context, R.style.DIALOG_THEME)).setMessage(message).setPositiveButton(this.context.getString(android.R.string.ok), new ConfirmOkListener(this, jsResult)).setNegativeButton(this.context.getString(android.R.string.cancel), new ConfirmNegativeListener(this, jsResult)).setOnCancelListener(new ConfirmCancelListener(this, jsResult)).create();
        alertDialog.show();
        this.openDialogs.add(alertDialog);
        return true;
    }

    @Override
    public final boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
        // The prompt uses a custom layout that holds the message text and an edit field prefilled
        // with the page's default value.
        View promptView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.js_prompt, null);
        ((TextView) promptView.findViewById(R.id.jsPromptMessage)).setText(message);
        EditText editText = (EditText) promptView.findViewById(R.id.jsPromptEditText);
        editText.setText(defaultValue);
        // PromptOkListener keeps the edit field and reads it only when OK is pressed, so the text
        // passed back is whatever the user has typed by then.
        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this.context, R.style.DIALOG_THEME)).setView(promptView).setPositiveButton(this.context.getString(android.R.string.ok), new PromptOkListener(this, jsPromptResult, editText)).setNegativeButton(this.context.getString(android.R.string.cancel), new PromptNegativeListener(this, jsPromptResult)).setOnCancelListener(new PromptCancelListener(this, jsPromptResult)).create();
        alertDialog.show();
        this.openDialogs.add(alertDialog);
        return true;
    }
}
