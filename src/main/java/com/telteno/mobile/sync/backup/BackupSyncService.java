/*
 * Hosts one contacts sync adapter per process and hands its binder to the system on bind. The
 * adapter is created once under a static lock with the application context, so every instance of
 * the service shares it.
 */
package com.telteno.mobile.sync.backup;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telteno.mobile.sync.util.Logger;

public class BackupSyncService extends Service {
    private static final Object lock = new Object();
    private static ContactsBackupSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info("BackupSyncService", "Service created");
        // The lock keeps two services created at once from building two adapters.
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new ContactsBackupSyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("BackupSyncService", "Service destroyed");
    }
}
