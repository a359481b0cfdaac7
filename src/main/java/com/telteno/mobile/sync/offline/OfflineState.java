package com.telteno.mobile.sync.offline;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.ConnectivityBroadcastReceiver;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.util.Date;

/**
 * This class is responsible for controlling offline state.
 * 
 * To enter offline state use {@link OfflineState#goOffline(OfflineReason)}
 * To exit offline state use {@link OfflineState#goOnline()}
 */
public final class OfflineState {
	
	/**
	 * Path of the folder used for offline cloud content, ending with a separator.
	*/
	private static String offlineFolder = null;
	
	/**
	 * Bound to the looper of the thread that constructs this instance, so deferred online retries
	 * run on that thread.
	 */
	private final Handler handler = new Handler();
	
	private static boolean offline;
	
	private final Runnable onlineRetry = new OnlineRetryRunnable(this);
	
	/**
	 * Static, so the online request throttle applies across all instances.
	 */
	private static long lastOnlineRequestTime = 0;
	
	private static OfflineReason reason = OfflineReason.NO_REASON;
	
	/**
	 * Sets base folder for offline downloads.
	 * 
	 * The base folder is the "offline" subfolder of pFolder and is created if it doesn't exist yet.
	 * 
	 * @param pFolder
	 */
	public static void setFolder(File pFolder) {
		File newOfflineFolder = new File(pFolder + File.separator + "offline" + File.separator);
		if (!newOfflineFolder.exists()) {
			newOfflineFolder.mkdirs();
		}
		// Stored with a trailing separator so getItemPath can append the key directly, e.g.
		// "/data/x/offline/" + "abc".
		offlineFolder = newOfflineFolder.getAbsolutePath() + File.separator;
	}
	
	public static String getFolder() {
		return offlineFolder;
	}
	
	public static String getItemPath(ContentMedia item) {
		return offlineFolder + item.uniqueKey; 
	}
	
	/**
	 * @return TRUE if we are in offline state.
	 */
	public static  boolean isOffline() {
		return offline;
	}
	
	/**
	 * Request offline state for the given reason.
	 */
	public static void goOffline(OfflineReason pReason) {
		Logger.debug("OfflineState", "Offline state requested with reason: " + pReason);
		reason = pReason;
		setOffline(true);
	}
	
	/**
	 * Sets the state from the current connectivity without broadcasting a change.
	 */
	public static void updateOfflineState() {
		if (ConnectivityBroadcastReceiver.isConnectionAllowed()) {
			offline = false;
		} else {
			offline = true;
		}
	}
	
	/**
	 * Request online state.
	 */
	public final void goOnline() {
		Logger.debug("OfflineState", "Online state requested.");
		if (offline) {
			if (ConnectivityBroadcastReceiver.hasNetwork()) {
				// Online requests are accepted at most once per 5000 ms. Example: last accepted at
				// 10000, a request at 12000 is deferred to onlineRetry instead of applied.
				long timeForLastRequest = lastOnlineRequestTime + 5000L;

				final java.util.Date now = new java.util.Date();
				if (now.getTime() > timeForLastRequest) {
					lastOnlineRequestTime = now.getTime();
					// Drops any pending deferred retry so it does not repeat this accepted
					// request.
					handler.removeCallbacks(onlineRetry);
					reason = OfflineReason.NO_REASON;
					setOffline(false);
				} else {
					Logger.debug("OfflineState", "Delaying online request as too close to previous request.");
					handler.postDelayed(onlineRetry, timeForLastRequest - now.getTime());
				}
			} else {
				Logger.debug("OfflineState", "Ignoring online request as no network.");
			}
		} else {
			Logger.debug("OfflineState", "Ignoring online request as already online.");
		}
	}
	
	public static String getNotificationTitle(Context context) {
		String title;
		// Title follows the reason stored by goOffline; goOnline resets it to NO_REASON.
		switch (reason) {
			case NO_REASON:
				title = context.getString(R.string.OFFLINE_NOTIFICATION_TITLE_SERVICE_NOT_AVAILABLE);
				break;
			case NETWORK_NOT_AVAILABLE:
				title = context.getString(R.string.OFFLINE_NOTIFICATION_TITLE_CONNECTION_NOT_AVAILABLE);
				break;
			case WIFI_NOT_AVAILABLE:
				title = context.getString(R.string.OFFLINE_NOTIFICATION_TITLE_MOBILE_DATA_BLOCKED);
				break;
			default:
				title = context.getString(R.string.OFFLINE_NOTIFICATION_TITLE_SERVICE_NOT_AVAILABLE);
		}
		return title;
	}
	
	/**
	 * Sends a broadcast forcing neccessary components to update their offline state.
	 */
	public static void sendUpdateBroadcast(Context context) {
		// Sent only while offline; nothing happens when online.
		if (offline) {
			Intent broadcast = new Intent("com.telteno.mobile.sync.offline.OfflineState.OFFLINE_UPDATE_STATE");
			context.sendBroadcast(broadcast);
		}
	}

	/**
	 * Actually set/change the offline state.
	 * @param pState
	 */
	private static void setOffline(boolean pState) {
		// Broadcast and sync resume happen only on an actual change, so repeated requests for the
		// same state do nothing.
		if (pState == offline) {
			Logger.debug("OfflineState", "Offline mode already " + pState);
		} else {
			offline = pState;
			Logger.debug("OfflineState", offline ? "State changed to OFFLINE" : "State changed to ONLINE");
			Intent broadcast = new Intent("com.telteno.mobile.sync.offline.OfflineState.OFFLINE_STATE_CHANGED");
			SyncApplication.getAppContext().sendBroadcast(broadcast);  
			// The pauseable services (backup, uploads, workers) pause with the network and resume
			// with it.
			SyncApplication.getAppContext().sendBroadcast(new Intent(offline ? SyncApplication.PAUSE_KEY : SyncApplication.RESUME_KEY));
			// Sync resumes only on the transition to online, after the change broadcast has been
			// sent.
			if (!offline) { 
				SyncApplication.refreshIfOnline();
			}
		}
	}
	
	
}
