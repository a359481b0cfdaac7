package com.telteno.mobile.sync;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;

import com.telteno.mobile.sync.util.Logger;

/** Utility class used to keep WakeLock and WifiLock for certain amount of time. Every call to acquireLocks() restarts the release timeout. To use, construct an instance and call acquireLocks() and releaseLocks(). */
public final class WakeLockManager {

	Handler handler;
	Runnable releaseTask;
	/**
	 * Default timeout of 300,000 ms, which is five minutes.
	 */
	public static int TIMEOUT_MS = 60*1000 * 5;

	public WakeLockManager() {
		this.handler = new Handler();
		this.releaseTask = new ReleaseLocksTask(this);
	}

	private static final String TAG = "HardwareLocks";

	private PowerManager.WakeLock wakeLock = null;
	private WifiManager.WifiLock wifiLock = null;

	/** Locks WakeLock and WifiLock to make sure device is kept awake for specific amount of time. */
	public final void acquireLocks(final Context context, final int timeoutMs) {
		// Cancels any pending release, so each call restarts the timeout.
		this.handler.removeCallbacksAndMessages(null);
		// Locks are created only when not held. Repeated calls just extend the timeout.
		if (this.wakeLock == null || this.wifiLock == null) {
			this.wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			// Not reference counted, so a single release always frees the lock.
			this.wakeLock.setReferenceCounted(false);
			this.wakeLock.acquire();
			this.wifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).createWifiLock(TAG);
			this.wifiLock.setReferenceCounted(false);
			this.wifiLock.acquire();
			Logger.debug(TAG, "locks aquired");
		}

		this.handler.postDelayed(this.releaseTask, timeoutMs);
	}

	/** Releases WakeLock and WifiLock if locked. */
	public final void releaseLocks() {
		// The null checks make a second call do nothing except log.
		if (this.wifiLock != null) {
			this.wifiLock.release();
			this.wifiLock = null;
		}
		if (this.wakeLock != null) {
			this.wakeLock.release();
			this.wakeLock = null;
		}
		Logger.debug(TAG, "locks released");
	}
}
