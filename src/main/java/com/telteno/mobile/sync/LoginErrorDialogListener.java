package com.telteno.mobile.sync;

import com.telteno.mobile.sync.util.Logger;

class LoginErrorDialogListener extends SyncDialog.SyncDialogListener
{

    final OperatorWebViewClient client;

    LoginErrorDialogListener(OperatorWebViewClient operatorwebviewclient)
    {
        super();
        client = operatorwebviewclient;
    }

    @Override
    public final void onDialogResult(int i)
    {
        Logger.debug("OperatorWebViewClient", "webview dialog completed");
        // The result is set before the login screen finishes, so the caller receives it.
        client.callback.onAuthFinished();
        client.activity.finish();
    }
}
