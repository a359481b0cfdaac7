/*
 * Decides whether an analytics event counts toward a named usage type. The public check compares
 * the type name, ignoring case, against two known literals and then runs a fixed membership test
 * over the event constants. The second type accepts every event of the first plus PURCHASE_DONE,
 * and any other type name accepts nothing. The class keeps no state, so calls need no particular
 * order.
 */
package com.telteno.mobile.analytics;

public final class UsageFilter {
	/**
	 * usageType must not be null, because equalsIgnoreCase is called on it and a null would throw
	 * NullPointerException; a null event just yields false. For example, the second literal in
	 * upper case with PURCHASE_DONE returns true, while the first literal with PURCHASE_DONE
	 * returns false because that constant is not in the fixed set.
	 */
	public static boolean isTrackedUsage(AnalyticsEvent event, String usageType) {
		// Stays false for a usage type that matches neither literal, so unknown or misspelled
		// types track nothing.
		boolean isTracked = false;
		if (usageType.equalsIgnoreCase("younited-usage-v1")) {
			isTracked = isVersionOneUsage(event);
		} else if (usageType.equalsIgnoreCase("younited-usage-v2")) {
			// The second type is a superset: the shared fixed set first, then the one extra
			// purchase event.
			if (isVersionOneUsage(event) || event == AnalyticsEvent.PURCHASE_DONE) {
				isTracked = true;
			}
		}
		return isTracked;
	}

	/**
	 * Compares by identity with ==, so a null event matches nothing. The set spans lifecycle,
	 * login, playback, transfer, upload and download failure, sharing, deletion, account, and
	 * device or app detail events. Adding an event here makes it tracked under both usage types at
	 * once.
	 */
	private static boolean isVersionOneUsage(AnalyticsEvent event) {
		return (event == AnalyticsEvent.FIRST_USE) || (event == AnalyticsEvent.APP_OPENED)
				|| (event == AnalyticsEvent.APP_CLOSED_BY_USER)
				|| (event == AnalyticsEvent.LOGIN_PAGE_DISPLAYED)
				|| (event == AnalyticsEvent.EVENT_LOGIN_SUCCESS)
				|| (event == AnalyticsEvent.EVENT_LOGIN_FAILED)
				|| (event == AnalyticsEvent.APP_CLOSED_BY_CHRASH)
				|| (event == AnalyticsEvent.PLAY_MUSIC) || (event == AnalyticsEvent.PLAY_VIDEO)
				|| (event == AnalyticsEvent.PLAY_MUSIC_FAILED)
				|| (event == AnalyticsEvent.PLAY_VIDEO_FAILED)
				|| (event == AnalyticsEvent.TRANSFER_DOWNLOAD_MULTIPLE_FILES)
				|| (event == AnalyticsEvent.TRANSFER_DOWNLOAD_FILE)
				|| (event == AnalyticsEvent.TRANSFER_DOWNLOAD_DOCUMENT)
				|| (event == AnalyticsEvent.TRANSFER_DOWNLOAD_MUSIC)
				|| (event == AnalyticsEvent.TRANSFER_DOWNLOAD_VIDEO)
				|| (event == AnalyticsEvent.TRANSFER_DOWNLOAD_PICTURE)
				|| (event == AnalyticsEvent.TRANSFER_DOWNLOAD_CONTACT)
				|| (event == AnalyticsEvent.TRANSFER_DOWNLOAD_SMS)
				|| (event == AnalyticsEvent.TRANSFER_UPLOAD_MULTIPLE_FILES)
				|| (event == AnalyticsEvent.TRANSFER_UPLOAD_FILE)
				|| (event == AnalyticsEvent.TRANSFER_UPLOAD_DOCUMENT)
				|| (event == AnalyticsEvent.TRANSFER_UPLOAD_MUSIC)
				|| (event == AnalyticsEvent.TRANSFER_UPLOAD_VIDEO)
				|| (event == AnalyticsEvent.TRANSFER_UPLOAD_PICTURE)
				|| (event == AnalyticsEvent.TRANSFER_AUTOMATIC_UPLOAD_MULTIPLE_FILES)
				|| (event == AnalyticsEvent.TRANSFER_AUTOMATIC_UPLOAD_FILE)
				|| (event == AnalyticsEvent.TRANSFER_AUTOMATIC_UPLOAD_DOCUMENT)
				|| (event == AnalyticsEvent.TRANSFER_AUTOMATIC_UPLOAD_MUSIC)
				|| (event == AnalyticsEvent.TRANSFER_AUTOMATIC_UPLOAD_VIDEO)
				|| (event == AnalyticsEvent.TRANSFER_AUTOMATIC_UPLOAD_PICTURE)
				|| (event == AnalyticsEvent.TRANSFER_UPLOAD_CONTACT)
				|| (event == AnalyticsEvent.TRANSFER_UPLOAD_SMS)
				|| (event == AnalyticsEvent.UPLOAD_FAILED_MULTIPLE_FILES)
				|| (event == AnalyticsEvent.UPLOAD_FAILED_FILE)
				|| (event == AnalyticsEvent.UPLOAD_FAILED_DOCUMENT)
				|| (event == AnalyticsEvent.UPLOAD_FAILED_MUSIC)
				|| (event == AnalyticsEvent.UPLOAD_FAILED_VIDEO)
				|| (event == AnalyticsEvent.UPLOAD_FAILED_PICTURE)
				|| (event == AnalyticsEvent.AUTOMATIC_UPLOAD_FAILED_MULTIPLE_FILES)
				|| (event == AnalyticsEvent.AUTOMATIC_UPLOAD_FAILED_FILE)
				|| (event == AnalyticsEvent.AUTOMATIC_UPLOAD_FAILED_DOCUMENT)
				|| (event == AnalyticsEvent.AUTOMATIC_UPLOAD_FAILED_MUSIC)
				|| (event == AnalyticsEvent.AUTOMATIC_UPLOAD_FAILED_VIDEO)
				|| (event == AnalyticsEvent.AUTOMATIC_UPLOAD_FAILED_PICTURE)
				|| (event == AnalyticsEvent.DOWNLOAD_FAILED_MULTIPLE_FILES)
				|| (event == AnalyticsEvent.DOWNLOAD_FAILED_FILE)
				|| (event == AnalyticsEvent.DOWNLOAD_FAILED_DOCUMENT)
				|| (event == AnalyticsEvent.DOWNLOAD_FAILED_MUSIC)
				|| (event == AnalyticsEvent.DOWNLOAD_FAILED_VIDEO)
				|| (event == AnalyticsEvent.DOWNLOAD_FAILED_PICTURE)
				|| (event == AnalyticsEvent.DOWNLOAD_FAILED_CONTACT)
				|| (event == AnalyticsEvent.DOWNLOAD_FAILED_SMS)
				|| (event == AnalyticsEvent.UPLOAD_FAILED_CONTACT)
				|| (event == AnalyticsEvent.UPLOAD_FAILED_SMS)
				|| (event == AnalyticsEvent.SHARE_EMAIL_START)
				|| (event == AnalyticsEvent.SHARE_FACEBOOK_START)
				|| (event == AnalyticsEvent.SHARE_TWITTER_START)
				|| (event == AnalyticsEvent.SHARE_LINK_START)
				|| (event == AnalyticsEvent.SHARE_EMAIL_FAILED_START)
				|| (event == AnalyticsEvent.SHARE_FACEBOOK_FAILED_START)
				|| (event == AnalyticsEvent.SHARE_TWITTER_FAILED_START)
				|| (event == AnalyticsEvent.SHARE_LINK_FAILED_START)
				|| (event == AnalyticsEvent.DELETE_MULTIPLE_FILES)
				|| (event == AnalyticsEvent.DELETE_FILE)
				|| (event == AnalyticsEvent.DELETE_DOCUMENT)
				|| (event == AnalyticsEvent.DELETE_MUSIC)
				|| (event == AnalyticsEvent.DELETE_VIDEO)
				|| (event == AnalyticsEvent.DELETE_PICTURE)
				|| (event == AnalyticsEvent.DELETE_FAILED_MULTIPLE_FILES)
				|| (event == AnalyticsEvent.DELETE_FILE_FAILED)
				|| (event == AnalyticsEvent.DELETE_DOCUMENT_FAILED)
				|| (event == AnalyticsEvent.DELETE_MUSIC_FAILED)
				|| (event == AnalyticsEvent.DELETE_VIDEO_FAILED)
				|| (event == AnalyticsEvent.DELETE_PICTURE_FAILED)
				|| (event == AnalyticsEvent.ACCOUNT_USAGE_80)
				|| (event == AnalyticsEvent.ACCOUNT_USAGE_100)
				|| (event == AnalyticsEvent.ACCOUNT_MY_ACCOUNT)
				|| (event == AnalyticsEvent.ACCOUNT_BUY_MORE)
				|| (event == AnalyticsEvent.ACCOUNT_HELP)
				|| (event == AnalyticsEvent.ACCOUNT_LOGOUT)
				|| (event == AnalyticsEvent.DEVICE_MANUFACTURER)
				|| (event == AnalyticsEvent.DEVICE) || (event == AnalyticsEvent.DEVICE_OS)
				|| (event == AnalyticsEvent.APP_VERSION) || (event == AnalyticsEvent.APP_BEARER);
	}
	
}
