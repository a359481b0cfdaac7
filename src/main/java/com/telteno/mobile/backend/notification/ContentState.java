/*
 * Immutable pair of a content type and its state id. It is used both to tell the notification
 * service what was last seen and to report each notification the service returns.
 */
package com.telteno.mobile.backend.notification;

public final  class ContentState {
    private final String contentType;
    private final String lastSyncable;

    public ContentState(String type, String syncable) {
        contentType = type;
        lastSyncable = syncable;
    }

    public final String getContentType() {
        return contentType;
    }

    public final String getStateId() {
        return lastSyncable;
    }
}
