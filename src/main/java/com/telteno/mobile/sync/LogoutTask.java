/*
 * Performs the logout work. doInBackground resets the local cache and drops the backup and SMS
 * tables off the UI thread. onPostExecute, back on the UI thread, dismisses the spinner, updates
 * the settings and hands over to UserLogoutHelper.
 */
package com.telteno.mobile.sync;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.telteno.mobile.sync.backup.cache.BackupCacheManager;
import com.telteno.mobile.sync.backup.sms.SmsDbManager;
import com.telteno.mobile.sync.util.SyncSettings;

final class LogoutTask extends AsyncTask<Void, Void, Void> {
    final FragmentActivity activity;
    final boolean clearCache;

    LogoutTask(FragmentActivity activity2, boolean clearCache) {
        activity = activity2;
        this.clearCache = clearCache;
    }

    @Override
    protected Void doInBackground(Void... unused) {
        ((SyncApplication) SyncApplication.getAppContext()).resetLocalCache();
        BackupCacheManager.dropBackupTable(BackupCacheManager.getDatabase());
        SmsDbManager.dropSmsTable(SmsDbManager.getDatabase());
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // The tag is the activity's class name, the same tag LogoutHelper used to show the
        // spinner.
        SyncDialog.dismissDialog(activity.getSupportFragmentManager(), activity.getClass().getName());
        // clearCache is passed through unchanged; it comes from LogoutHelper's forgetSettings
        // argument.
        SyncSettings.onLoggedOut(clearCache);
        UserLogoutHelper.logout(activity);
        super.onPostExecute(unused);
    }
}
