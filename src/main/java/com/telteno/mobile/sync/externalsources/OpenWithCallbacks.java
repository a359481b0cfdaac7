package com.telteno.mobile.sync.externalsources;

import android.content.Intent;

/**
 * Receives the progress and the outcome of an OpenWithDownloader.
 */
public interface OpenWithCallbacks {

    /**
     * The downloaded copy is ready; the intent views it in another app.
     */
    void onOpenIntentReady(Intent intent);

    /**
     * The download failed; reason is shown to the user.
     */
    void onOpenWithFailed(String reason);

    /**
     * Bytes downloaded so far of total. A current of -1 means the size is not known yet.
     */
    void onOpenWithProgress(String label, long current, long total);
}
