/*
 * Internal error codes grouped as connectivity, authentication, storage and generic. Their names
 * travel as strings in the ERROR_VALUE extra and are turned back with valueOf, so renaming a
 * constant breaks decoding of intents built with the old name.
 */
package com.telteno.mobile.error;

/**
 * This class describes the internal error code of the error
 */
public enum ErrorCode
{ 
    /**
     * Returned by SyncError.getErrorCode when no more specific mapping applies.
     */
    ERROR_DEFAULT,
    
    /* 
     * Connectivity
     */
    ERROR_SERVER_NOT_FOUND,
    ERROR_SERVICE_NOT_AVAILABLE, 
    ERROR_REQUEST_TIMEOUT,
    ERROR_NETWORK_IO_ERROR,
    ERROR_SYSTEM_TIME,

    /*
     * Authentication
     */
    ERROR_AUTHENTICATION_FAILED,
    ERROR_FATAL_AUTHENTICATION_ERROR,
    ERROR_NOT_AUTHORIZED,
    ERROR_NO_LOGIN_OPTIONS_FROM_IDP_QUERY, 
    ERROR_NO_UUID_FROM_USERS_QUERY,
    ERROR_TOKEN_AND_TICKET_NOT_MATCHING,
    ERROR_TOKEN_REVOKED, 

    /* Storage 
     */
    ERROR_DEVICE_OUT_OF_DISK_SPACE,
    
    /*
     * Generic
     */
    ERROR_ACCESS_DENIED,
    ERROR_JOURNAL_UPDATE_FAILED,
    ERROR_INVALID_USER
}
