package com.telteno.mobile.sync;

/**
 * Cause of a SyncException. SyncException.toErrorCode maps each value to an ErrorCode.
 */
public enum SyncErrorType
{
   /** Not enough disk space. */
   OUT_OF_DISK_SPACE,
   /** Access was denied. */
   ACCESS_DENIED,
   /** The journal could not be updated. */
   JOURNAL_UPDATE_FAILED,
   /** No network connection. */
   NO_NETWORK,
   /** No Wi-Fi connection. */
   NO_WIFI,
   /** Requesting the device name list failed. */
   DEVICE_NAME_LIST_REQUEST_FAILED,
   /** The user is invalid. */
   INVALID_USER
}
