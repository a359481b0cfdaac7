/*
 * Status notification for file downloads, built from a ProgressSource whose working state is
 * DOWNLOADING_FILES. The header shows the position and name of the file being fetched. The detail
 * line shows a tap prompt on failure or the file count on completion, and the tap target depends
 * on the state. ActiveDownloadNotification extends it, and the COMPLETED case checks for that
 * subclass explicitly.
 */
package com.telteno.mobile.sync.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.telteno.mobile.sync.DialogActivity;
import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.R;

import java.io.File;

public class DownloadNotification extends StatusNotification {

    public DownloadNotification(ProgressSource state) {
        super(state);
    }

    @Override
    protected PendingIntent getContentIntent(Context context) {
        Intent intent;
        switch (state.getState()) {
        case FAILED:
            // The error dialog gets the failed count and the comma-joined names recorded for the
            // download queue, each on its own line.
            String message = context.getString(R.string.NOTIFICATION_DOWNLOAD_FAILED);
            int items = state.getFailedCount(SyncState.DOWNLOADING_FILES);
            if (items > 0) {
                message += "\n"
                           + String.format(context.getString(R.string.NOTIFICATION_X_FILES), items) + "\n"
                           + state.getItemNames(SyncState.DOWNLOADING_FILES) + "\n";
            }
            intent = DialogActivity.createErrorIntent(context, message);
            break;
        case DOWNLOADING_FILES:
            intent = DialogActivity.createCancelDownloadIntent(context);
            break;
        case COMPLETED:
            // Only a plain DownloadNotification opens the downloaded-files dialog on the shared
            // Downloads folder; for ActiveDownloadNotification this case falls through to the main
            // screen.
            if (!(this instanceof ActiveDownloadNotification)) {
                File downloadsDir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS);
                intent = DialogActivity.createDownloadedFilesIntent(context, downloadsDir, context.getString(R.string.DOWNLOADED_FILES_TITLE));
                break;
            }
        // Also reached by fall-through from COMPLETED.
        default:
            intent = new Intent(context, MainActivity.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NO_HISTORY);
        }

        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    @Override
    protected final String getHeaderText(Context context) {
        // Position and total come from the current queue: with 2 files done, none failed and 3
        // left, the header reads file 3 of 5.
        int current = state.getCurrentIndex();
        int total = state.getCount(null);
        String currentFile = state.getCurrentName();
        String message;
        switch (state.getState()) {
        case DOWNLOADING_FILES:
            message = String.format(context.getString(R.string.NOTIFICATION_DOWNLOADING_X_OF_Y),
                                    current, total, currentFile);
            break;
        case FAILED:
            message = String.format(context.getString(R.string.NOTIFICATION_DOWNLOAD_FAILED));
            break;
        case COMPLETED:
            message = String.format(context.getString(R.string.NOTIFICATION_DOWNLOAD_COMPLETE));
            break;
        default:
            message = "";
            break;
        }
        return message;
    }

    @Override
    protected final String getDetailText(Context context) {
        String message;
        switch (state.getState()) {
        case FAILED:
            message = String.format(context.getString(R.string.NOTIFICATION_TAP_FOR_MORE_DETAILS));
            break;
        case COMPLETED:
            // getCount includes done and failed files, so this is the size of the whole download,
            // not only the files that succeeded.
            message = String.format(context.getString(R.string.NOTIFICATION_X_FILES),
                                    state.getCount(SyncState.DOWNLOADING_FILES));
            break;
        default:
            // While downloading, StatusNotification shows a percentage instead, so detail text is
            // only needed once the run ends.
            message = "";
        }
        return message;
    }
}
