package com.telteno.mobile.sync.dialogs;

/**
 * Listener interface for communicating a boolean value.
 */
public interface BooleanListener {

    /**
     * Invoked with the boolean value.
     */
    void onChanged(boolean value);
}
