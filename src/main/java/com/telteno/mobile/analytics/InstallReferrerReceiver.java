/*
 * Receives the install broadcast that carries a "referrer" extra and stores that string through
 * SyncSettings.saveCampaignReferrer.
 */
package com.telteno.mobile.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

public class InstallReferrerReceiver extends BroadcastReceiver {

    public InstallReferrerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("referrer")) {
            String referrer = intent.getStringExtra("referrer");
            // Empty values and values longer than 2000 characters are skipped, so nothing is saved
            // for them.
            if(!TextUtils.isEmpty(referrer) && referrer.length() <= 2000) {
                Logger.info("InstallReferrerReceiver", "Saving Google Play campaign referrer info to preferences: " + referrer);
                SyncSettings.saveCampaignReferrer(intent.getStringExtra("referrer"));
            }
        }
    }
}
