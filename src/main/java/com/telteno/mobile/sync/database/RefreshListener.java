package com.telteno.mobile.sync.database;

/**
 * Listener for data changes.
 */
public interface RefreshListener {

    /**
     * Called to notify the listener of a change.
     */
    void onChanged();

}
