package com.telteno.mobile.sync.notification2;

/**
 * Notification observer interface
 */
public interface NotificationListener {

    /**
     * Fires on file, device and list states.
     */
    void onFilesNotified();

    /**
     * Fires on metadata state.
     */
    void onMetadataNotified();

    /**
     * Fires on account state.
     */
    void onAccountNotified();

}
