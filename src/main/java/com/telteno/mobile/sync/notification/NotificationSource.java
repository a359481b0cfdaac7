/*
 * Contract for objects that build an Android notification and report whether their work was
 * cancelled or is still running.
 */
package com.telteno.mobile.sync.notification;

import android.app.Notification;
import android.content.Context;

public interface NotificationSource {
    public abstract boolean isCancelled();

    public abstract Notification createNotification(Context context);

    public abstract boolean isInProgress();
}
