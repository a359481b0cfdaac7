package com.telteno.mobile.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telteno.mobile.sync.offline.OfflineReason;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.Logger;

/**
 * Keeps the offline state in step with the network: offline when there is no network or the
 * network settings (Wi-Fi only, roaming) forbid the one there is, online again when a usable
 * network returns. The offline update broadcast, sent after the network settings change, is
 * handled the same way.
 */
public final class ConnectivityBroadcastReceiver extends BroadcastReceiver {

	private static Context context;

	private final OfflineState offlineState = new OfflineState();

	/**
	 * Registers the receiver on the given context, which must live as long as the app, and takes
	 * the current state of the network as the offline state.
	 */
	public static void register(Context pContext) {
		context = pContext;
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("com.telteno.mobile.sync.offline.OfflineState.OFFLINE_UPDATE_STATE");
		pContext.registerReceiver(new ConnectivityBroadcastReceiver(), filter);
		OfflineState.updateOfflineState();
	}

	/**
	 * @return true when a network is connected, whatever the settings allow.
	 */
	public static boolean hasNetwork() {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * @return true when a network is connected and the network settings allow using it.
	 */
	public static boolean isConnectionAllowed() {
		return hasNetwork() && SyncApplication.getNetworkPolicy() == SyncAvailability.ALLOW;
	}

	@Override
	public final void onReceive(Context pContext, Intent intent) {
		Logger.debug("ConnectivityBroadcastReceiver", "onReceive " + intent.getAction());
		if (!hasNetwork()) {
			OfflineState.goOffline(OfflineReason.NETWORK_NOT_AVAILABLE);
		} else if (!isConnectionAllowed()) {
			OfflineState.goOffline(OfflineReason.WIFI_NOT_AVAILABLE);
		} else {
			offlineState.goOnline();
		}
	}
}
