/*
 * Runs the application's local cache reset off the main thread during logout. When the reset ends,
 * the task dismisses the logout spinner.
 */
package com.telteno.mobile.sync;

import android.support.v4.app.FragmentActivity;

import com.telteno.mobile.sync.util.AsyncTaskBase;

final class LogoutCacheResetTask extends AsyncTaskBase {

	public LogoutCacheResetTask(final SyncApplication application, final FragmentActivity activity) {
		this.application = application;
		this.activity = activity;
	}

	private final SyncApplication application;
	private final FragmentActivity activity;

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected final void onPostExecute(final Object result) {
		// Dismisses the spinner that UserLogoutHelper showed, using the same tag.
		SyncProgressDialog.dismissByTag(this.activity, "LogoutHelper.SPINNER_TAG");
		super.onPostExecute(result);
	}

	@Override
	protected final Object doInBackground(final Object... objects) {
		application.resetLocalCache();
		// The result is always null; onPostExecute only passes it on to the base class.
		return null;
	}
}
