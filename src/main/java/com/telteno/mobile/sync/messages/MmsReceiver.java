/*
 * Logs one debug line for each broadcast it receives and does nothing else; the intent's contents
 * are never read.
 */
package com.telteno.mobile.sync.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.sync.util.Logger;

/**
 * BroadcastReceiver to listen to incoming MMS messages.
 */
public class MmsReceiver extends BroadcastReceiver {
    private static final String TAG = MmsReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "Received MMS intent.");
    }
}
