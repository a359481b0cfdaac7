package com.telteno.mobile.sync.dialogs;

/**
 * Listener interface for communicating string values from the dialog.
 *
 */
public interface StringResultListener {
    /**
     * Invoked with the resulting value.
     *
     * @param value The resulting value.
     */
    void onResult(String value);
}
