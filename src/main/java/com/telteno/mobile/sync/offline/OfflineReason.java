package com.telteno.mobile.sync.offline;

/**
 * Why the app went offline; chooses the title of the offline notice.
 */
public enum OfflineReason {
	/** The service could not be reached. */
	NO_REASON,
	/** There is no network connection. */
	NETWORK_NOT_AVAILABLE,
	/** The network there is (mobile data, roaming) is one the settings do not allow. */
	WIFI_NOT_AVAILABLE
}
