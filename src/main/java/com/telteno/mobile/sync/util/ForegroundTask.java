/*
 * Background task that scans the running app processes. It returns true only when a process named
 * exactly like this app's package has foreground importance.
 */
package com.telteno.mobile.sync.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.List;

final class ForegroundTask extends AsyncTaskBase {

    @Override
    protected final Object doInBackground(final Object[] params) {
        boolean isForeground = false;

        // params must be a Context array. The first element's application context is used for the
        // lookup.
        Context context = ((Context[]) params)[0].getApplicationContext();

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appList = am.getRunningAppProcesses();

        // A null process list leaves the result false.
        if (null != appList) {
            String packageName = context.getPackageName();
            for (RunningAppProcessInfo appProcess : appList) {
                if ((appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) && appProcess.processName.equals(packageName)){
                    isForeground = true;
                    break;
                }
            }

        }
        return isForeground;
    }
}
