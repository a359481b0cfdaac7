/*
 * Logs the user out from any FragmentActivity. It shows a spinner, starts LogoutCacheResetTask,
 * tells the application to log the user out, records an analytics event, shows a toast and
 * finishes the activity.
 */
package com.telteno.mobile.sync;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.telteno.mobile.analytics.AnalyticsEvent;
import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.sync.util.Logger;

public abstract class UserLogoutHelper {
	private static final String TAG = UserLogoutHelper.class.getSimpleName();
	public static void logout(final FragmentActivity activity) {
		Logger.debug(TAG, "startLogout from " + activity.getLocalClassName());
		final SyncApplication application = (SyncApplication) activity.getApplication();

		// use a simple indeterminate spinner
		final String message = activity.getString(R.string.LOGGING_OUT);
		// Its refresh does nothing, so the spinner closes only when it is dismissed by its tag.
		final Refreshable callback = new SpinnerDismissCallback();
		// This tag must match the one LogoutCacheResetTask dismisses when it finishes.
		SyncProgressDialog.show(activity, "LogoutHelper.SPINNER_TAG", message, callback);

		new LogoutCacheResetTask(application, activity).executeTask();
		application.userLogout();

		// log analytics event
		AnalyticsWrapper.trackEvent(AnalyticsEvent.ACCOUNT_LOGOUT);

		// Toast notification
		Toast.makeText(activity.getApplicationContext(), R.string.LOGOUT_SUCCEED, Toast.LENGTH_LONG).show();
		activity.finish();
	}
}
