/*
 * Simple dismissable notification that never reports being in progress or cancelled; a tap opens
 * the main screen. Subclasses can override getContentIntent for another tap target and set text
 * for the body line.
 */
package com.telteno.mobile.sync.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.R;

public class BaseNotification implements NotificationSource {
    /**
     * Replaced with the long product name when null or empty; that fallback is stored here, so
     * later builds reuse it.
     */
    private String title = null;
    protected String text = null;

    @Override
    public final boolean isCancelled() {
        return false;
    }

    @Override
    public final Notification createNotification(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(getContentIntent(context))
                .setOngoing(false)
                .setAutoCancel(true);
        if (title == null || title.length() == 0) {
            title = context.getString(R.string.PRODUCT_NAME_LONG);
        }
        return builder
               .setContentTitle(title)
               .setContentText(text)
               .setTicker(title)
               .build();
    }

    protected final String getText() {
        return text;
    }


    protected PendingIntent getContentIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP reuses a running main screen by closing activities above it, and NO_HISTORY
        // drops it from the back stack once left.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_HISTORY);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    @Override
    public final boolean isInProgress() {
        return false;
    }
}
