package com.telteno.mobile.sync.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Telephony;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

/**
 * Asks the user, through the system dialog, to make this app the default SMS app (action
 * "actDefault"), which from KitKat on is needed to write restored messages, or to give the role
 * back to the app that held it before (action "restore"). The result is RESULT_OK when the
 * default SMS app is the one asked for.
 */
public class ChangeDefaultSmsAppActivity extends Activity {

	private static final String TAG = ChangeDefaultSmsAppActivity.class.getSimpleName();

	public static final String ACTION_SET_DEFAULT = "actDefault";
	public static final String ACTION_RESTORE = "restore";

	/**
	 * The request codes its callers use for the two actions.
	 */
	public static final int REQUEST_SET_DEFAULT = 47806;
	public static final int REQUEST_RESTORE = 48826;

	/**
	 * start asks once per run of the app, so that declining does not bring the dialog back at
	 * every resume of the main screen.
	 */
	private static boolean restoreAsked;

	private String wantedPackage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String action = getIntent().getAction();
		String current = Telephony.Sms.getDefaultSmsPackage(this);
		int requestCode;
		if (ACTION_SET_DEFAULT.equals(action)) {
			wantedPackage = getPackageName();
			requestCode = REQUEST_SET_DEFAULT;
			if (!wantedPackage.equals(current)) {
				// Kept so that the restore action can give the role back to it.
				SyncSettings.setPreviousDefaultSmsApp(current);
			}
		} else if (ACTION_RESTORE.equals(action)) {
			wantedPackage = SyncSettings.getPreviousDefaultSmsApp();
			requestCode = REQUEST_RESTORE;
		} else {
			Logger.warn(TAG, "Unknown action: " + action);
			finishWith(false);
			return;
		}

		if (wantedPackage == null || wantedPackage.equals(current)) {
			finishWith(wantedPackage != null);
		} else if (savedInstanceState == null) {
			Logger.debug(TAG, "Asking to make " + wantedPackage + " the default SMS app");
			Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, wantedPackage);
			startActivityForResult(intent, requestCode);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The provider is asked rather than the result code, which not every platform sets.
		finishWith(wantedPackage.equals(Telephony.Sms.getDefaultSmsPackage(this)));
	}

	private void finishWith(boolean changed) {
		setResult(changed ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

	/**
	 * @return true when this app is the default SMS app
	 */
	public static boolean isOwnAppDefault() {
		Context context = SyncApplication.getAppContext();
		return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
	}

	/**
	 * @param packageName an application package, may be null
	 * @return true when that application is installed
	 */
	public static boolean isAppInstalled(String packageName) {
		if (packageName == null || packageName.length() == 0) {
			return false;
		}
		try {
			SyncApplication.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Gives the default SMS role back when this app still holds it, e.g. after a restore that
	 * was interrupted, and the app that held it before is still installed.
	 */
	public static void start(Activity activity) {
		if (!restoreAsked && isOwnAppDefault() && isAppInstalled(SyncSettings.getPreviousDefaultSmsApp())) {
			restoreAsked = true;
			Intent intent = new Intent(activity, ChangeDefaultSmsAppActivity.class);
			intent.setAction(ACTION_RESTORE);
			activity.startActivity(intent);
		}
	}

	/**
	 * The same check when the user signs in.
	 */
	public static void checkDefaultSmsApp(Activity activity) {
		start(activity);
	}
}
