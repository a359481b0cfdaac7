package com.telteno.mobile.sync.account;

import com.telteno.mobile.sync.SyncDialog;

/**
 * Closes the account page with the web view error once the user has seen the error dialog.
 */
class RedirectErrorDialogListener extends SyncDialog.SyncDialogListener {

    final AccountSettingsWebViewClient client;
    final int errorCode;

    RedirectErrorDialogListener(AccountSettingsWebViewClient client, int errorCode) {
        this.client = client;
        this.errorCode = errorCode;
    }

    @Override
    protected final void onDialogResult(int result) {
        client.listener.onRedirectError(errorCode);
    }
}
