/*
 * Turns failures into user-facing strings from resources. IOExceptions are mapped by their type
 * and backend error info by its numeric code. The code mapping falls back to a generic
 * bad-server-response message for any code it does not list.
 */
package com.telteno.mobile.sync;

import android.content.Context;

import com.telteno.mobile.backend.media.BackendErrorInfo;
import com.telteno.mobile.sync.util.StorageFullException;
import com.telteno.mobile.sync.util.StorageUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class ErrorMessages {

    /**
     * A FileNotFoundException whose message already equals the not-enough-space text is passed
     * through as it is. Other missing files read as file-not-found when external storage is
     * mounted, and as media-not-available when it is not. Any IOException type not listed reads as
     * no network connection.
     */
    public static String getErrorMessage(final Context context,
                                         final IOException exc) {
        String retVal = null;
        
        if (exc instanceof FileNotFoundException) {
            if (StorageUtils.isExternalStorageMounted()) {
                String fileNotFoundText = context.getString(R.string.ERROR_UNABLE_TO_LOAD_NOT_ENOUGH_SPACE);
                if (fileNotFoundText.equals(exc.getMessage())) {
                    retVal = exc.getMessage();
                } 
                else {
                    retVal = context.getString(R.string.ERROR_FILE_DOES_NOT_EXIST);
                }
            } else {
                retVal = context.getString(R.string.ERROR_MEDIA_NOT_AVAILABLE);
            }
        } else if (exc instanceof StorageFullException) {
            retVal = context.getString(R.string.ERROR_UNABLE_TO_LOAD_NOT_ENOUGH_SPACE);
        } else if (exc instanceof UnsupportedEncodingException) {
            retVal = context.getString(R.string.ERROR_UNSUPPORTED_FILE);    
        }
        else {
            retVal = context.getString(R.string.ERROR_NO_NETWORK_CONNECTION_TITLE_ANDROID);            
        }
        return retVal;
    }

    /**
     * Null error info is treated as a connection failure.
     */
    public static String getErrorMessage(final Context context,
                                         final BackendErrorInfo errorInfo,
                                         final ItemKind itemKind) {
        String retVal = null;
        
        if (errorInfo != null) {
            retVal = getErrorMessageForCode(context, errorInfo.getCode(), itemKind);
        }
        else {
            retVal = context.getString(R.string.ERROR_NO_NETWORK_CONNECTION_TITLE_ANDROID);
        }
            
        return retVal;
    }

    /**
     * Starts from the bad-server-response text and replaces it when the code maps to a resource.
     * For 135 the item kind picks the wording, and null or any unlisted kind falls to files. 137
     * maps only for COLLECTIONS and otherwise keeps the default. Example: 135 with ItemKind.SMS
     * gives the too-many-messages text, while an unlisted code such as 999 gives the default.
     */
    public static String getErrorMessageForCode(final Context context,
            										final int code,
            										final ItemKind itemKind) {
    	String msg = context.getString(R.string.ERROR_BAD_SERVER_RESPONSE);
    	int resId = 0;

        switch (code) {
        
        case 110:
        case 128:
            resId = R.string.ERROR_ACCESS_DENIED;
            break;
		    
        case 111:
            resId = R.string.ERROR_ALREADY_EXISTS;
            break;
		    
        // Sets the message directly instead of going through resId.
        case 125:
            msg = context.getString(R.string.ERROR_QUOTA_EXCEEDED_LABEL);
            break;
            
        case 126:
            resId = R.string.ERROR_MALWARE_SCANNING_INCOMPLETE;
            break;
            
        case 127:
            resId = R.string.ERROR_MALICIOUS_FILE;
            break;
            
        case 135:
            if (itemKind == ItemKind.CONTACT) {
                resId = R.string.ERROR_TOO_MANY_CONTACTS_CREATED;
            } else if (itemKind == ItemKind.SMS) {
                resId = R.string.ERROR_TOO_MANY_MESSAGES_CREATED;
            } else if (itemKind == ItemKind.DEVICE) {
                resId = R.string.ERROR_TOO_MANY_DEVICES_CREATED;
            } else if (itemKind == ItemKind.COLLECTIONS) {
                resId = R.string.ERROR_TOO_MANY_COLLECTIONS_ANDROID;
            } 
            else {
            	resId = R.string.ERROR_TOO_MANY_FILES_CREATED;
            }
            
            break;
            
        case 136:
            resId = R.string.ERROR_TOO_MANY_ITEMS_IN_COLLECTION_ANDROID;
            break;
            
        case 137:
            if (itemKind == ItemKind.COLLECTIONS) {
                resId = R.string.ERROR_ADD_TO_COLLECTION_FAILED_FILE_IN_TOO_MANY_COLLECTIONS;
            }
            break;
            
        case 139:
            resId = R.string.ERROR_DRM_SHARE_FAILED;
            break;
            
        case 157:
        	resId = R.string.ERROR_SHARE_FAILED_ADMIN_RULES;
        	break;
            
        default:
            break;
        }
        
		// resId stays 0 for unlisted codes, so the default message survives.
		if (resId > 0) {
			msg = context.getString(resId);
		}
		
        return msg;
    }

    /**
     * Code 125 is the one that getErrorMessageForCode maps to the quota label.
     */
    public static boolean isQuotaExceeded(final BackendErrorInfo errorInfo) {
        return errorInfo != null && errorInfo.getCode() == 125;
    }
}
