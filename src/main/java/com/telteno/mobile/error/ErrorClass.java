package com.telteno.mobile.error;

/**
 * This class describes what kind of event an error broadcast tells of. Classes travel in intents
 * by name().
 */
public enum ErrorClass
{
    ERROR_CLASS_CLIENT_SIDE_ERROR,
    ERROR_CLASS_CONNECTION_ESTABLISHED,
    ERROR_CLASS_CONNECTION_LOST,
    ERROR_CLASS_LOGIN_FAILED,
    ERROR_CLASS_LOGOUT,
    ERROR_CLASS_SUBSCRIPTION_EXPIRED,
    ERROR_CLASS_TRANSIENT_NETWORK_ERROR
}
