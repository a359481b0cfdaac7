/*
 * Outcomes of one notification request; NotificationSession sets the next delay and keep-alive
 * from them.
 */
package com.telteno.mobile.sync.notification2;

public enum NotificationState {
    ERROR_TIME_TO_LIVE_EXCEEDED,
    ERROR_CONNECTION_TERMINATED,
    ERROR_CANNOT_CONNECT,
    NOTIFICATION_RECEIVED,
    EMPTY_NOTIFICATION_RECEIVED,
    NOTIFICATION_LOST,
    ABORTED,
    NONE,
    ERROR_MESSAGE_RECEIVED;
}
