package com.telteno.mobile.sync.versioncheck;

import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

/**
 * Checks whether a newer version of the app is available. A check that finds none is stored as
 * the last version check. The answer goes to the version check screen; a check run without it
 * opens the upgrade prompt when an upgrade is available.
 */
public final class VersionChecker implements RequestListener {
	private static final String TAG = VersionChecker.class.getSimpleName();

	private final FsioSessionWrapper session;
	private final VersionCheckActivity activity;
	private final String operatorId;

	/**
	 * @param activity the screen told the result, or null for a check in the background
	 */
	public VersionChecker(FsioSessionWrapper session, VersionCheckActivity activity, String operatorId) {
		this.session = session;
		this.activity = activity;
		this.operatorId = operatorId;
	}

	public final void check(String appVersion) {
		Logger.debug(TAG, "checking version " + appVersion + " for operator " + operatorId);
		session.sendRequest(new VersionCheckRequest(operatorId, appVersion), this);
	}

	@Override
	public final void onRequestDone(BackendRequest request) {
		if (request.isSuccessful()) {
			boolean upgradeAvailable = ((VersionCheckRequest) request).isUpgradeAvailable();
			Logger.debug(TAG, "upgrade available: " + upgradeAvailable);
			if (!upgradeAvailable) {
				SyncSettings.setLastVersionCheckTime(System.currentTimeMillis());
			}
			if (activity != null) {
				activity.onVersionChecked(upgradeAvailable);
			} else if (upgradeAvailable) {
				Context context = SyncApplication.getAppContext();
				Intent intent = new Intent(context, VersionCheckActivity.class);
				intent.putExtra("com.telteno.sync.extra.versioncheck.upgrade", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} else {
			Logger.warn(TAG, "version check failed: " + request.getFailure());
			if (activity != null) {
				activity.onVersionCheckFailed();
			}
		}
	}
}
