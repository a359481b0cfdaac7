/*
 * Handles the EULA accept button: stores the acceptance in the shared settings, then starts
 * StartupActivity in a cleared or new task.
 */
package com.telteno.mobile.sync;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.telteno.mobile.sync.util.SyncSettings;

final class EulaAcceptCommitListener implements View.OnClickListener {

    final EulaActivity activity;

    EulaAcceptCommitListener(EulaActivity eulaActivity) {
        this.activity = eulaActivity;
    }

    @Override
    public final void onClick(View v) {
        SharedPreferences.Editor editor = SyncSettings.getPreferences().edit();
        editor.putBoolean("eula.acceptance", true);
        // commit() writes synchronously, so the acceptance is stored before StartupActivity starts
        // and reads it.
        editor.commit();

        Intent intent = new Intent(activity, StartupActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP (0x04000000) | FLAG_ACTIVITY_NEW_TASK (0x10000000).
        intent.setFlags(67108864 | 268435456);

        activity.startActivity(intent);
        // The EULA screen is closed after the start, so the back button does not lead back to it.
        activity.finish();
    }
}
