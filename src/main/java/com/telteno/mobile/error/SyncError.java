package com.telteno.mobile.error;

import android.content.Intent;

import com.telteno.mobile.backend.media.BackendException;
import com.telteno.mobile.backend.oneid.OneIdException;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.SyncException;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;

import junit.framework.Assert;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Utility and data class for error description transferred inside Intents.
 */
public class SyncError
{
	// Prefix for the error intent extra keys
    protected static final String PACKAGE_PREFIX = SyncError.class.getPackage().getName() + ".";

    /** The extra error value of an Intent, of type {@link ErrorCode} */
    public static final String EXTRA_ERROR_VALUE = PACKAGE_PREFIX + "ERROR_VALUE";
    
    /** The extra error class of an Intent, of type {@link ErrorClass} */
    public static final String EXTRA_ERROR_CLASS = PACKAGE_PREFIX + "ERROR_CLASS";
    
    /** The extra shouldnotify of an Intent, of boolean */
    public static final String EXTRA_SHOULD_NOTIFY_USER = PACKAGE_PREFIX + "ERROR_SHOULD_NOTIFY_USER";
    
	/** Optional message describing the error in a human readable form */
	protected static final String EXTRA_ERROR_MESSAGE = PACKAGE_PREFIX + "ERROR_MESSAGE";

	/**
	 * Set only by the constructor, from the intent's ERROR_CLASS extra.
	 */
	private ErrorClass errorClass;
	protected boolean shouldNotifyUser = false;
    protected String errorMessage;
    private ErrorCode errorCode = ErrorCode.ERROR_DEFAULT;
	
    public SyncError(Intent intent)
    {	
    	// Accepts only ERROR_BROADCAST intents; junit Assert throws AssertionFailedError
    	// otherwise. A null intent or action throws NullPointerException.
    	Assert.assertTrue("Error intent not an ERROR_BROADCAST", intent.getAction().equals("com.telteno.mobile.sync.ERROR_BROADCAST"));
        String errorClassName = intent.getStringExtra(EXTRA_ERROR_CLASS);
        // Logged before the assertion so the missing key shows in the log when the assertion
        // throws.
        if (errorClassName == null)
        {
            Logger.e("SyncError", "Could not find extra: " + EXTRA_ERROR_CLASS);
        }
        Assert.assertNotNull("Error intent ERROR_CLASS null", errorClassName);
        // valueOf throws IllegalArgumentException for a name unknown to ErrorClass. Writers store
        // name(), so renaming a constant breaks intents built with the old name.
        errorClass = ErrorClass.valueOf(errorClassName);
        String errorCodeStr = intent.getStringExtra(EXTRA_ERROR_VALUE);
        if (errorCodeStr == null)
        {
            Logger.e("SyncError", "Could not find extra: " + EXTRA_ERROR_VALUE);
        }
        Assert.assertNotNull("Error intent ERROR_CODE null, ERROR_CLASS was: " + errorClass.name(), errorCodeStr);
        this.errorCode = ErrorCode.valueOf(errorCodeStr);
        // A missing flag reads as false.
        this.shouldNotifyUser = intent.getBooleanExtra(EXTRA_SHOULD_NOTIFY_USER, false);
        // May be null, and describe() then leaves the message out.
        this.errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
    }
    
    /**
     * Returns the {@link ErrorClass}.
     * 
     * @return error class
     */
    public final ErrorClass getErrorClass()
    {
        return errorClass;
    }

    /**
     * Returns the {@link ErrorCode}.
     * 
     * @return error code
     */
    public final ErrorCode getErrorCode()
    {
        return errorCode;
    }
    
    /**
     * Helper method to get human readable error description.
     * 
     * @return the error class and error code, followed by the error message if there is one
     */
    public final String describe()
    {
        // For code ERROR_REQUEST_TIMEOUT and message "timed out", this gives "<class>
        // ERROR_REQUEST_TIMEOUT:timed out", with no space after the colon.
        String _err = errorClass.toString() + " " + 
        errorCode.toString();
        
        if (errorMessage != null)
        {
            _err = _err + ":" + errorMessage;
        }
        return _err;
    }
    
    /**
     * This method writes the error to an Intent to be broadcast.
     * 
     * @param intent
     *            Intent to write error to
     */
    public final void writeTo(Intent intent)
    {
        // Overwrites any earlier action and any earlier values for these four keys on the given
        // intent.
        intent.setAction("com.telteno.mobile.sync.ERROR_BROADCAST");
        intent.putExtra(EXTRA_ERROR_CLASS, errorClass.name());
        intent.putExtra(EXTRA_ERROR_VALUE, errorCode.name());
        intent.putExtra(EXTRA_SHOULD_NOTIFY_USER, shouldNotifyUser);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    }
    
    /**
     * Specific types are checked before plain IOException. Anything unmatched, including null,
     * gives ERROR_DEFAULT. Both timeout types map to ERROR_REQUEST_TIMEOUT.
     */
    public static ErrorCode getErrorCode(IOException ioe)
    {
    	ErrorCode syncCode = ErrorCode.ERROR_DEFAULT;
    
        if (ioe instanceof NoRouteToHostException)
        {
        	syncCode = ErrorCode.ERROR_SERVER_NOT_FOUND;
        }
        else if (ioe instanceof SocketTimeoutException || 
                 ioe instanceof ConnectTimeoutException)
        {
        	syncCode = ErrorCode.ERROR_REQUEST_TIMEOUT;
        }
        else if (ioe instanceof BackendException)
        {
        	syncCode = BackendException.toErrorCode(((BackendException)ioe));
        }
        else if (ioe instanceof OneIdException)
        {
        	syncCode = OneIdException.toErrorCode((OneIdException)ioe);
        }
        else if (ioe instanceof SyncException)
        {
        	syncCode = SyncException.toErrorCode((SyncException) ioe);
        }
        else if (ioe instanceof IOException)
        {
            Logger.debug("SyncError", "getErrorException: plain IOException");
        }
        
        return syncCode;
    }
    
    /**
     * Helper method to create a generic error intent.
     * 
     * @return Generic error intent.
     */
    protected static Intent createErrorIntent(ErrorClass errClass, IOException ioe)
    {
        // The generic intent always asks to notify the user and carries no message.
        Intent intent = new Intent("com.telteno.mobile.sync.ERROR_BROADCAST");
        intent.putExtra(EXTRA_ERROR_CLASS, errClass.name());
        intent.putExtra(EXTRA_ERROR_VALUE, getErrorCode(ioe).name());
        intent.putExtra(EXTRA_SHOULD_NOTIFY_USER, true);
        return intent;
    }
    
    /**
     * This method can be used to broadcast a Sync Error to the ERROR_BROADCAST. 
     * 
     * @param errClass
     *            Error class describing what caused the error (e.g. file system error) 
     * @param ioe
     *            Exception that the error was caused by (if any)
     */
    public static void broadcastError(ErrorClass errClass, IOException ioe)
    {
        Logger.debug("SyncError", "Error broadcast" + 
                "\nErrorClass:\n" + errClass.name() + 
                "\nCall stack:\n" + Logger.getStackTrace(ioe));
                               
        Intent intent; 
        
        // Each exception type builds its own intent so that it can add a message. The checks
        // follow the same order as in getErrorCode.
        if (ioe instanceof BackendException)
        {
            intent = BackendSyncError.createBackendErrorIntent(errClass, (BackendException)ioe);
        }
        else if (ioe instanceof OneIdException)
        {
            intent = OneIdSyncError.createOneIdErrorIntent(errClass, (OneIdException)ioe);
        }
        else if (ioe instanceof SyncException)
        {
            intent = ApplicationSyncError.createApplicationErrorIntent(errClass, (SyncException)ioe);
        }
        else
        {
            // A null ioe also ends up here and gets ERROR_DEFAULT.
            intent = SyncError.createErrorIntent(errClass, ioe);
        }
        
        SyncApplication.getAppContext().sendBroadcast(intent);
    }
}
