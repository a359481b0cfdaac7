/*
 * Callback interface with a single no-argument action method.
 */
package com.telteno.mobile.sync.dialogs;

public interface ActionCallback {
    void onAction();
}
