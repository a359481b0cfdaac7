/*
 * Builds the status notification for a backup run from a ProgressSource. It gives a header naming
 * the item being backed up and its position, a fixed tap-for-details line, and a tap target chosen
 * by state. When the run has finished, the tap opens a dialog that sums up per-queue counts for
 * messages, contacts and files; otherwise it opens the auto-backup settings screen.
 * StatusNotification decides when these hooks run and whether a progress bar is added.
 */
package com.telteno.mobile.sync.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.sync.AutoBackupSettingsActivity;
import com.telteno.mobile.sync.DialogActivity;
import com.telteno.mobile.sync.R;

public final class BackupNotification extends StatusNotification {

    public BackupNotification(ProgressSource notifier) {
        super(notifier);
    }

    @Override
    protected final PendingIntent getContentIntent(Context context) {
        Intent backupIntent;
        switch (state.getState()) {
        case COMPLETED:
            // Each queue line is added only when its count is above zero; getCount returns items
            // left plus done plus failed, so a queue of 12 messages with all 12 done still reports
            // 12.
            String message = context.getString(R.string.NOTIFICATION_BACKUP_COMPLETE);
            int sms = state.getCount(SyncState.BACKING_UP_SMS);
            if (sms > 0) {
                message += "\n" + String.format(context.getString(R.string.NOTIFICATION_X_MESSAGES), sms);
            }
            int contacts = state.getCount(SyncState.BACKING_UP_CONTACTS);
            if (contacts > 0) {
                message += "\n" + String.format(context.getString(R.string.NOTIFICATION_X_CONTACTS), contacts);
            }
            int items = state.getCount(SyncState.BACKING_UP_FILES);
            if (items > 0) {
                message += "\n" + String.format(context.getString(R.string.NOTIFICATION_X_FILES), items);
            }
            backupIntent = DialogActivity.createBackupResultsIntent(context, message);
            break;
        case FAILED:
            // Failure lists the failed counts together with the names gathered by addItemName; for
            // messages and contacts the names follow a comma on the same line, while for files
            // they go on a line of their own.
            message = context.getString(R.string.NOTIFICATION_BACKUP_FAILED);
            sms = state.getFailedCount(SyncState.BACKING_UP_SMS);
            if (sms > 0) {
                message += "\n"
                           + String.format(context.getString(R.string.NOTIFICATION_X_MESSAGES), sms) + ", "
                           + state.getItemNames(SyncState.BACKING_UP_SMS) + "\n";
            }
            contacts = state.getFailedCount(SyncState.BACKING_UP_CONTACTS);
            if (contacts > 0) {
                message += "\n"
                           + String.format(context.getString(R.string.NOTIFICATION_X_CONTACTS), contacts) + ", "
                           + state.getItemNames(SyncState.BACKING_UP_CONTACTS) + "\n";
            }
            items = state.getFailedCount(SyncState.BACKING_UP_FILES);
            if (items > 0) {
                message += "\n"
                           + String.format(context.getString(R.string.NOTIFICATION_X_FILES), items) + "\n"
                           + state.getItemNames(SyncState.BACKING_UP_FILES) + "\n";
            }
            backupIntent = DialogActivity.createErrorIntent(context, message);
            break;
        default:
            // Running or idle states open the settings screen; CLEAR_TOP closes activities above
            // an existing instance, and NO_HISTORY keeps the screen off the back stack once it is
            // left.
            backupIntent = new Intent(context, AutoBackupSettingsActivity.class);
            backupIntent.setFlags(backupIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                  | Intent.FLAG_ACTIVITY_NO_HISTORY);
        }

        return PendingIntent.getActivity(context, 0, backupIntent, 0);
    }

    @Override
    protected final String getHeaderText(Context context) {
        // current is the one-based position in the current queue and total its full size, so 3
        // done, 1 failed and 6 left gives 5 of 10.
        int current = state.getCurrentIndex();
        int total = state.getCount(null);
        String message;
        switch (state.getState()) {
        case BACKING_UP_FILES:
            String currentFile = state.getCurrentName();
            message = String.format(context.getString(R.string.NOTIFICATION_BACKING_UP_X_OF_Y),
                                    current, total, currentFile);
            break;
        case BACKING_UP_SMS:
            message = String.format(context.getString(R.string.NOTIFICATION_BACKING_UP_SMS_X_OF_Y),
                                    current, total);
            break;
        case BACKING_UP_CONTACTS:
            message = String.format(context.getString(R.string.NOTIFICATION_BACKING_UP_CONTACTS_X_OF_Y),
                                    current, total);
            break;
        case FAILED:
            message = String.format(context.getString(R.string.NOTIFICATION_BACKUP_FAILED));
            break;
        case COMPLETED:
            message = String.format(context.getString(R.string.NOTIFICATION_BACKUP_COMPLETE));
            break;
        default:
            // Other states, such as idle or scanning, get an empty header.
            message = "";
        }
        return message;
    }

    @Override
    protected final String getDetailText(Context context) {
        String message;
        // The same prompt is returned in every state; StatusNotification only asks for it once the
        // run is no longer in progress.
        message = String.format(context.getString(R.string.NOTIFICATION_TAP_FOR_MORE_DETAILS));
        return message;
    }
}
