/*
 * Watches for the error broadcast on behalf of OperatorLoginActivity. On that action it builds a
 * SyncError from the intent, hands it to ConnectionLostActivity.showError, and then finishes the
 * login activity. Any other action is ignored.
 */
package com.telteno.mobile.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.error.SyncError;
import com.telteno.mobile.sync.util.Logger;

final class OperatorErrorBroadcastReceiver extends BroadcastReceiver {
    final OperatorLoginActivity activity;

    private OperatorErrorBroadcastReceiver(OperatorLoginActivity activity) {
        this.activity = activity;
    }

    OperatorErrorBroadcastReceiver(OperatorLoginActivity activity, byte marker) {
        this(activity);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action.equals("com.telteno.mobile.sync.ERROR_BROADCAST")) {
            Logger.debug("OperatorLoginActivity", "Received SyncError.ERROR_BROADCAST");
            ConnectionLostActivity.showError(new SyncError(intent), activity);
            activity.finish();
        }
    }
}
