/*
 * Keeps one posted notification in step with its SyncNotification owner by running on the owner's
 * handler. Each run builds the notification from the owner's source and posts it, or removes it if
 * the source reports cancellation. It then reschedules itself while the source is in progress.
 * Otherwise it stops and frees the ID in the shared active set so the owner can post again.
 */
package com.telteno.mobile.sync.notification;

import android.app.Notification;
import android.app.NotificationManager;

import com.telteno.mobile.sync.util.Logger;

final class NotificationUpdater implements Runnable {
    
    final int notificationId;
    final NotificationManager manager;
    final SyncNotification owner;
    
    NotificationUpdater(SyncNotification owner, NotificationManager manager, int notificationId) {
        this.owner = owner;
        this.manager = manager;
        this.notificationId = notificationId;
    }
    
    @Override
    public final void run() {
        
        Notification notification = owner.source.createNotification(owner.context);

        if (notification != null) {
            manager.notify(notificationId, notification);
        } else if (owner.source.isCancelled()) {
            Logger.log("SyncNotification", "Notification canceled.");
            manager.cancel(notificationId);
        }

        // Keep refreshing once a second while in progress; otherwise post the final state once.
        if (owner.source.isInProgress()) {
            // Rescheduling the same instance keeps the ID and owner, so updates replace the
            // existing notification rather than adding new ones.
            owner.handler.postDelayed(this, 1000);
        } else {
            if (notification != null) {
                manager.cancel(notificationId);
                manager.notify(notificationId, notification);
            }
            Logger.log("SyncNotification", "Notification not ongoing. Stop updating.");
            // Without this removal, postNotification would treat the ID as still active and ignore
            // every later post for this source class.
            SyncNotification.activeIds.remove(notificationId);
        }
    }
}
