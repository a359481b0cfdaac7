/*
 * Immutable code and message read from the error object of a notification response.
 */
package com.telteno.mobile.backend.notification;

public final class NotificationError {
    private final int errorCode;
    private final String errorMessage;

    public NotificationError(int code, String message) {
        errorCode = code;
        errorMessage = message;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }
}
