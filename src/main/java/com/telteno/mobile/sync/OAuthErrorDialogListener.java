/*
 * Closes the login screen once the OAuth error dialog is answered, after reporting the end of
 * authentication to the client's callback. It then opens the error entry's URL, if there is one.
 * Every dialog result is handled the same way.
 */
package com.telteno.mobile.sync;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.telteno.mobile.sync.util.Logger;

class OAuthErrorDialogListener extends SyncDialog.SyncDialogListener
{

    final OperatorWebViewClient client;
    final OAuthErrorEntry entry;

    OAuthErrorDialogListener(OperatorWebViewClient operatorwebviewclient, OAuthErrorEntry oautherrorentry)
    {
        super();
        client = operatorwebviewclient;
        entry = oautherrorentry;
    }

    @Override
    public final void onDialogResult(int i)
    {
        Logger.debug("OperatorWebViewClient", "oauth dialog completed");
        // The result is set before the login screen finishes, so the caller receives it.
        client.callback.onAuthFinished();
        client.activity.finish();
        String s = entry.url;
        // An empty URL leaves nothing to open.
        if(!s.equals(""))
        {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(s));
            try
            {
                client.activity.startActivity(intent);
            }
            catch(ActivityNotFoundException activitynotfoundexception)
            {
                // When no app can view the URL, a dialog says that no suitable app exists. The
                // login activity has already been asked to finish.
                Logger.warn("OperatorWebViewClient", "", activitynotfoundexception);
                SyncDialog.showDialog(client.activity, "", client.activity.getString(R.string.ERROR_NO_SUITABLE_PICKER));
            }
        }
    }
}
