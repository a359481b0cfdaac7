package com.telteno.mobile.sync;

import com.telteno.mobile.sync.util.Logger;

class OperatorWebViewClient$1 extends SyncDialog$SyncDialogListener
{

    final OperatorWebViewClient client;

    OperatorWebViewClient$1(OperatorWebViewClient operatorwebviewclient)
    {
        super();
        client = operatorwebviewclient;
    }

    @Override
    public final void onDialogResult(int i)
    {
        Logger.debug("OperatorWebViewClient", "webview dialog completed");
        OperatorWebViewClient.access$000(client);
        OperatorWebViewClient.access$100(client);
        client.callback.onDialogClosed();
    }
}
