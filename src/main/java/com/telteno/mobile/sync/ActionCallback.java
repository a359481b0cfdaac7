package com.telteno.mobile.sync;

public interface ActionCallback {

    /**
     * Callback handed to the actions menu layout animations.
     */
    void onComplete();
}
