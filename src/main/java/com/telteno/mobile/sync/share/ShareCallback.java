package com.telteno.mobile.sync.share;

/**
 * Implemented by code that needs to know when a share has ended.
 */
public interface ShareCallback
{

    // Called once a share operation has finished.
    void onShareFinished();

}
