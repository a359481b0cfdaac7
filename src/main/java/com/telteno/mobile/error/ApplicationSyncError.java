/*
 * Builds the ERROR_BROADCAST intent for a SyncException and wraps a received one. When the
 * exception carries an error type, the message extra names it. Otherwise the generic SyncError
 * intent is used, which has no message extra.
 */
package com.telteno.mobile.error;

import android.content.Intent;

import com.telteno.mobile.sync.SyncErrorType;
import com.telteno.mobile.sync.SyncException;
import com.telteno.mobile.sync.util.Logger;

/**
 * This class serves as a Sync application specific error notification.
 */
public final class ApplicationSyncError extends SyncError
{
    public ApplicationSyncError(Intent intent)
    {
        // The SyncError constructor asserts the action and the class and value extras, then reads
        // all four extras.
        super(intent);
    }

    public static Intent createApplicationErrorIntent(ErrorClass errClass, SyncException se)
    {
        Logger.info("SyncErrorApplication", "applicationErrorBroadcast: " + errClass.name()
            + " " + se.getMessage());

        Intent intent;

        SyncErrorType errType = se.getErrorType();
        
        if (errType != null)
        {
            intent = new Intent("com.telteno.mobile.sync.ERROR_BROADCAST");
            intent.putExtra(EXTRA_ERROR_CLASS, errClass.name());
            // getErrorCode dispatches on the exception type, so this resolves through
            // SyncException.toErrorCode.
            intent.putExtra(EXTRA_ERROR_VALUE, getErrorCode(se).name());
            intent.putExtra(EXTRA_SHOULD_NOTIFY_USER, true);
            // Yields "Application error: <type> <exception message>".
            intent.putExtra(EXTRA_ERROR_MESSAGE, "Application error: " + errType + " " 
                                              + se.getMessage());
        }
        else
        {
            // No error type: fall back to the generic error intent
            intent = SyncError.createErrorIntent(errClass, se);
        }
        
        return intent;
    }
}
