/*
 * Runnable that calls startBackup on the stored controller with the stored context; restartBackup
 * posts it after a delay.
 */
package com.telteno.mobile.sync.backup;

import android.content.Context;

final class StartBackupTask implements Runnable {
    final BackupController controller;
    final Context context;

    StartBackupTask(BackupController controller, Context context) {
        this.controller = controller;
        this.context = context;
    }

    @Override
    public final void run() {
        controller.startBackup(context);
    }
}
