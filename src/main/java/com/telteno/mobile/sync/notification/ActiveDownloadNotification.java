/*
 * Download status notification that, while files are still downloading, opens the cancel-offline
 * dialog on tap instead of the parent's cancel-download dialog. In every other state it defers to
 * DownloadNotification, whose COMPLETED case sends this subclass to the main screen.
 */
package com.telteno.mobile.sync.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.sync.DialogActivity;

public final class ActiveDownloadNotification extends DownloadNotification {

    public ActiveDownloadNotification(ProgressSource state) {
        super(state);
    }

    @Override
    protected final PendingIntent getContentIntent(Context context) {
        if (state.getState().equals(SyncState.DOWNLOADING_FILES)) {
            Intent intent = DialogActivity.createCancelOfflineIntent(context);
            return PendingIntent.getActivity(context, 0, intent, 0);
        }
        return super.getContentIntent(context);
    }
}
