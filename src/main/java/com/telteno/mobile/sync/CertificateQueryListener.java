/*
 * Handles the user's answer in the certificate dialog for the key that was read from the web view
 * client when this listener was built. Whatever the answer, the list of SSL handlers waiting on
 * that key is first taken out of the client's map. Accepting proceeds the waiting handlers.
 * Declining cancels them and broadcasts a failed login with an access-denied error.
 */
package com.telteno.mobile.sync;

import android.webkit.SslErrorHandler;

import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.SyncError;

import java.util.List;

class CertificateQueryListener extends SyncDialog.SyncDialogListener
{

    final OperatorWebViewClient client;
    final SslErrorHandler errorHandler;
    final String certificateKey;

    CertificateQueryListener(OperatorWebViewClient operatorwebviewclient, SslErrorHandler sslerrorhandler)
    {
        super();
        client = operatorwebviewclient;
        errorHandler = sslerrorhandler;
        certificateKey = operatorwebviewclient.certificateKey;
    }

    @Override
    public final void onDialogResult(int i)
    {
        // The list is removed for both answers. When the key is empty, only the handler given at
        // construction is used, and this list is never read.
        List list = (List)client.pendingSslHandlers.remove(certificateKey);
        // -1 is DialogInterface.BUTTON_POSITIVE, the accept button; any other result counts as a
        // refusal.
        if(-1 == i)
        {
            if(certificateKey.equals(""))
            {
                errorHandler.proceed();
            } else
            {
                // Remember the accepted certificate and resume every handler waiting on it
                client.acceptedCertificates.add(certificateKey);
                for(SslErrorHandler sslerrorhandler : (List<SslErrorHandler>)list)
                    sslerrorhandler.proceed();
            }
        } else
        {
            if(certificateKey.equals(""))
            {
                errorHandler.cancel();
            } else
            {
                for(SslErrorHandler sslerrorhandler1 : (List<SslErrorHandler>)list)
                    sslerrorhandler1.cancel();
            }
            // The refusal reaches the app as a login failure, so the error broadcast leads to the
            // failed-login handling.
            SyncException syncexception = new SyncException("User did not accept SSL certificate.", SyncErrorType.ACCESS_DENIED);
            SyncError.broadcastError(ErrorClass.ERROR_CLASS_LOGIN_FAILED, syncexception);
        }
    }
}
