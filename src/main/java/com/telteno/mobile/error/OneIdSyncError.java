/*
 * Logs a OneIdException, then builds its ERROR_BROADCAST intent. With error info present, the
 * message holds the info's string form and the exception message. Without it, the generic
 * SyncError intent is used.
 */
package com.telteno.mobile.error;

import android.content.Intent;

import com.telteno.mobile.backend.oneid.OneIdErrorInfo;
import com.telteno.mobile.backend.oneid.OneIdException;
import com.telteno.mobile.sync.util.Logger;

/**
 * This class serves as a OneId error notification.
 */
public final class OneIdSyncError extends SyncError
{
    public static Intent createOneIdErrorIntent(ErrorClass errClass, OneIdException oe)
    {
        Logger.info("SyncErrorOneid", "oneIdErrorBroadcast: " + errClass.name()
            + " " + oe.getMessage());

        Intent intent;
        
        OneIdErrorInfo oei = oe.getErrorInfo();
        if (oei != null)
        {
            intent = new Intent("com.telteno.mobile.sync.ERROR_BROADCAST");
            intent.putExtra(EXTRA_ERROR_CLASS, errClass.name());
            // Resolved through OneIdException.toErrorCode by SyncError.getErrorCode's type
            // dispatch.
            intent.putExtra(EXTRA_ERROR_VALUE, getErrorCode(oe).name());
            intent.putExtra(EXTRA_SHOULD_NOTIFY_USER, true);
            intent.putExtra(EXTRA_ERROR_MESSAGE, "OneID error: " + oei + " " + oe.getMessage());
        }
        else
        {
            intent = SyncError.createErrorIntent(errClass, oe);
        }

        return intent;
    }

    protected OneIdSyncError()
    {
        super(null);
    }

}
