/*
 * Builds the ERROR_BROADCAST intent for a BackendException from its BackendErrorInfo, falling back
 * to the generic SyncError intent, which has no message extra, when the exception has no info.
 */
package com.telteno.mobile.error;

import android.content.Intent;

import com.telteno.mobile.backend.media.BackendErrorInfo;
import com.telteno.mobile.backend.media.BackendException;

/**
 * This class serves as a backend error notification.
 */
public final class BackendSyncError extends SyncError
{
    protected static Intent createBackendErrorIntent(ErrorClass errClass, BackendException be)
    {
        Intent intent;

        BackendErrorInfo bei = be.getErrorInfo();
        if (bei != null)
        {
            intent = new Intent("com.telteno.mobile.sync.ERROR_BROADCAST");
            String errorType = bei.getErrorType();
            String errorDescription = bei.getDescription();
            intent.putExtra(EXTRA_ERROR_CLASS, errClass.name());
            
            intent.putExtra(EXTRA_ERROR_VALUE, getErrorCode(be).name());

            intent.putExtra(EXTRA_SHOULD_NOTIFY_USER, true);
            
            // The numeric code is used when there is no error type
            String msg = Integer.toString(bei.getCode());
            // Example: type "X" with description "Y" gives "X Y"; no type, code 7 and description
            // "Y" give "7 Y"; neither gives just "7".
            if (errorType != null)
            {
                msg = errorType;
            }
            
            if (errorDescription != null)
            {
                // An empty error type leaves msg empty, so the description then stands alone
                // without a leading space.
                if (msg.length() > 0)
                    msg += " ";
                
                msg += errorDescription;
            }
            intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
        }
        else
        {
            intent = SyncError.createErrorIntent(errClass, be);
        }
        
        return intent;
    }

    protected BackendSyncError()
    {
        super(null);
    }

}
