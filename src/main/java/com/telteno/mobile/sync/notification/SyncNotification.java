package com.telteno.mobile.sync.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

import com.telteno.mobile.sync.util.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Posts a notification whose content is provided by a
 * {@link NotificationSource} and keeps it updated while the source reports
 * that it is in progress.
 */
public final class SyncNotification {

    /**
     * Created on the constructing thread, which must have a Looper. Every update runs on that
     * thread.
     */
    final Handler handler = new Handler();
	
	/** IDs of notifications that are currently posted and updated periodically, to avoid posting duplicates */
	static Set activeIds = new HashSet();
	
	NotificationSource source;
	Context context;
	
	protected SyncNotification(Context context, NotificationSource source) {
		this.source = source;
		this.context = context;
	}
	
	/**
	 * Posts the notification in Android's notification center.
	 * 
	 * Does nothing if the notification is already active.
	 */
	protected final void postNotification() {
	    
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ID comes from the source's class name, so there is one notification slot per source
		// class. A second source of the same class is ignored while the first is still updating.
		int id = source.getClass().getName().hashCode();
		
		if(activeIds.contains(id)) {
			Logger.log("SyncNotification", "Notification with ID " + id
				+ " already active.");
			return;
		}
		
		activeIds.add(id);
        nm.cancel(id);
        
        NotificationUpdater updater = new NotificationUpdater(this, nm, id);
        handler.post(updater);
	}
	
	/**
	 * Removes all of this app's notifications from the notification bar and
	 * forgets the active IDs.
	 */
	public static void cancelAll2(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		activeIds.clear();
	}
}
