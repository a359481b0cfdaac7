/*
 * Base for notifications that mirror a ProgressSource: an ongoing notification while work runs and
 * a dismissable one when it ends. Subclasses supply the header, the detail text and the tap
 * target. createNotification is called for each update; it returns null for idle or cancelled runs
 * and adds a progress bar while the run is in progress. titleNeedsUpdate persists across calls and
 * limits ticker text to the first build and to finished states.
 */
package com.telteno.mobile.sync.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.telteno.mobile.sync.R;

public abstract class StatusNotification implements NotificationSource {
    protected Notification notification;
    protected ProgressSource state;
    /**
     * Starts true so the first build passes the title to setTicker. Later in-progress builds skip that
     * call, while finished states always make it.
     */
    protected boolean titleNeedsUpdate = true;

    public StatusNotification(ProgressSource state) {
        this.state = state;
    }

    @Override
    public final boolean isCancelled() {
        return state.getState().equals(SyncState.CANCELLED);
    }

    @Override
    public final Notification createNotification(Context context) {
        // Idle and cancelled runs yield no notification, so callers must handle null.
        if (!state.getState().equals(SyncState.IDLE) && !state.getState().equals(SyncState.CANCELLED)) {
            String title = getHeaderText(context);
            boolean inProgress = isInProgress();
            // In progress, the notification is ongoing and not auto-cancelled; once finished it is
            // dismissable and cleared on tap. OnlyAlertOnce stops repeated updates from
            // re-alerting, and the fixed timestamp of 0 keeps the shown time from moving.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(getContentIntent(context))
                    .setOngoing(inProgress)
                    .setAutoCancel(!inProgress)
                    .setContentTitle(title)
                    .setOnlyAlertOnce(true)
                    .setWhen(0)
                    .setContentText(getSubText(context));

            if (titleNeedsUpdate || !inProgress) {
                builder.setTicker(title);
                titleNeedsUpdate = false;
            }

            // Built first without a bar, so a finished run returns this build.
            notification = builder.build();
            float progress = state.getProgress();
            if (inProgress && progress > -1.0f) {
                // In Android 4.0+, use the built in methods
                if (Build.VERSION.SDK_INT > 13) {
                    // The fraction is scaled to a 0-100 bar: 0.42 gives 42.
                    builder.setProgress(100, (int) (progress * 100), false);
                    notification = builder.build();
                } else {
                    if (!inProgress || notification == null) {
                        notification = builder.build();
                    }
                    // Older releases get the bar through a custom layout filled with the same
                    // header, percentage text and progress.
                    notification.contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
                    notification.contentView.setImageViewResource(R.id.notif_image, R.drawable.ic_notification);
                    String percentage = getSubText(context);
                    notification.contentView.setTextViewText(R.id.notif_header, getHeaderText(context));
                    notification.contentView.setTextViewText(R.id.notif_text,  percentage);
                    notification.contentView.setProgressBar(R.id.notif_progress_bar, 100, (int) (progress * 100), false);
                }
            }
            return notification;
        }
        return null;
    }

    protected String getSubText(Context context) {
        // Finished runs show the subclass detail text; running ones show a paused label or a
        // percentage.
        if (!isInProgress()) {
            return getDetailText(context);
        }
        if (state.isPaused()) {
            return context.getString(R.string.FILE_TRANSFER_PAUSED_SHORT_TITLE);
        }
        // 0.375 becomes 37, shown as 37%; the -1 of an unset fraction gives -100 and so an empty
        // line.
        int percentage = (int) (state.getProgress() * 100);
        if (percentage >= 0) {
            return String.valueOf(percentage) + "%";
        }
        return "";

    }

    @Override
    public final boolean isInProgress() {
        // Any state except failed, completed or cancelled counts as running, IDLE included.
        return !(state.getState().equals(SyncState.FAILED)
                 || state.getState().equals(SyncState.COMPLETED)
                 || state.getState().equals(SyncState.CANCELLED));
    }

    protected abstract PendingIntent getContentIntent(Context context);

    protected abstract String getHeaderText(Context context);

    protected abstract String getDetailText(Context context);
}
