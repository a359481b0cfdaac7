/*
 * IOException that carries a SyncErrorType, with a static helper that maps the type to an
 * ErrorCode.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.error.ErrorCode;

import java.io.IOException;

public final class SyncException extends IOException
{
   // Private variables
   private final SyncErrorType errorType;

   /**
    * @param msg
    *           debugging message
    */
   public SyncException(String msg, SyncErrorType errorType_) {
      super(msg);
      errorType = errorType_;
   }

   public final SyncErrorType getErrorType() {
      return errorType;
   }

   public static ErrorCode toErrorCode(SyncException e) {
      ErrorCode ret;
      SyncErrorType errorType = e.getErrorType();
      // Both network kinds map to the network IO error, while a device name list failure and any
      // type without its own case fall back to ERROR_DEFAULT. A null error type throws
      // NullPointerException, because a switch on a null enum does.
      switch(errorType) {
         case NO_NETWORK:
         case NO_WIFI:
            ret = ErrorCode.ERROR_NETWORK_IO_ERROR;
            break;
         case OUT_OF_DISK_SPACE:
            ret = ErrorCode.ERROR_DEVICE_OUT_OF_DISK_SPACE;
            break;
         case ACCESS_DENIED:
            ret = ErrorCode.ERROR_ACCESS_DENIED;
            break;
         case DEVICE_NAME_LIST_REQUEST_FAILED:
            ret = ErrorCode.ERROR_DEFAULT;
            break;
         case JOURNAL_UPDATE_FAILED:
            ret = ErrorCode.ERROR_JOURNAL_UPDATE_FAILED;
            break;
         case INVALID_USER:
            ret = ErrorCode.ERROR_INVALID_USER;
            break;
         default:
            ret = ErrorCode.ERROR_DEFAULT;
      }

      return ret;
   }
}
