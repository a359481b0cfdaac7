/*
 * Starts a logout. It calls the application's onUserLogin, shows a spinner tagged with the
 * activity's class name, and runs LogoutTask. LogoutTask clears the caches in the background and
 * later dismisses that spinner by the same tag.
 */
package com.telteno.mobile.sync;

import android.support.v4.app.FragmentActivity;

import com.telteno.mobile.sync.util.Logger;

public final class LogoutHelper {
    public static void logoutIfFolderMissing(FragmentActivity parent, boolean forgetSettings) {
        Logger.info("DeviceDeletion", "Device folder doesn't exists. Logging out...");
        ((SyncApplication) SyncApplication.getAppContext()).onUserLogin();
        String dialogTag = parent.getClass().getName();
        String loadingMessage = parent.getString(R.string.LOADING);
        SyncDialog.showSpinner(parent, dialogTag, loadingMessage);
        new LogoutTask(parent, forgetSettings).execute(new Void[0]);
    }
}
