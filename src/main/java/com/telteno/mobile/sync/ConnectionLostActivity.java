package com.telteno.mobile.sync;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.telteno.mobile.error.ApplicationSyncError;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.SyncError;
import com.telteno.mobile.sync.util.Logger;

/**
 * Handles the errors that stop the app: a lost connection or a failed login is shown on the retry
 * screen, and a retry, a connection established meanwhile or a logout leads back to
 * StartupActivity. An expired subscription goes to the main screen, which logs out.
 */
public class ConnectionLostActivity extends FragmentActivity
{
	private static final int RETRY_REQUEST_CODE = 1;

	/**
	 * The application an error is shown in; further errors wait for the user's answer to it.
	 */
	private static Application showingIn = null;

	private ConnectionLostReceiver receiver;

	public static void show(ApplicationSyncError error, Activity activity)
	{
		showError(error, activity);
	}

	public static void showError(SyncError error, Activity activity)
	{
		Logger.debug("ConnectionLostActivity", "showError: " + error.describe());
		// An established connection is no error.
		if (showingIn == activity.getApplication()
				|| error.getErrorClass() == ErrorClass.ERROR_CLASS_CONNECTION_ESTABLISHED)
		{
			return;
		}
		showingIn = activity.getApplication();
		final Intent intent = new Intent();
		error.writeTo(intent);
		intent.setClass(activity, ConnectionLostActivity.class);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		receiver = new ConnectionLostReceiver(this, (byte) 0);
		registerReceiver(receiver, new IntentFilter("com.telteno.mobile.sync.ERROR_BROADCAST"));
		// A re-created screen already has its retry screen on top.
		if (savedInstanceState == null)
		{
			handleError(new SyncError(getIntent()));
		}
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(receiver);
		showingIn = null;
		super.onDestroy();
	}

	/**
	 * Errors broadcast while this screen is open: an established connection ends the wait, but
	 * not for a failed login, which waits for the user's answer.
	 */
	final void onBroadcastReceived(Context context, Intent intent)
	{
		final SyncError error = new SyncError(intent);
		if (error.getErrorClass() == ErrorClass.ERROR_CLASS_CONNECTION_ESTABLISHED
				&& new SyncError(getIntent()).getErrorClass() != ErrorClass.ERROR_CLASS_LOGIN_FAILED)
		{
			finishActivity(RETRY_REQUEST_CODE);
			restartApplication();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RETRY_REQUEST_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				restartApplication();
			}
			else
			{
				finish();
			}
		}
	}

	private void handleError(SyncError error)
	{
		final ErrorClass errorClass = error.getErrorClass();
		if (errorClass == ErrorClass.ERROR_CLASS_LOGOUT)
		{
			// The screens of the signed-out user are closed; the startup asks for a new login.
			final Intent intent = new Intent(this, StartupActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
		else if (errorClass == ErrorClass.ERROR_CLASS_SUBSCRIPTION_EXPIRED)
		{
			final Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra(MainActivity.EXTRA_EXPIRED, true);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		else
		{
			showRetry(error);
		}
	}

	/**
	 * Opens the retry screen for the error; connection errors also follow the network settings.
	 */
	private void showRetry(SyncError error)
	{
		int titleId = R.string.ERROR_NO_NETWORK_CONNECTION_TITLE_ANDROID;
		if (error.getErrorClass() == ErrorClass.ERROR_CLASS_LOGIN_FAILED)
		{
			titleId = R.string.ERROR_LOGIN_FAILED_TITLE;
		}
		String action = "com.telteno.mobile.sync.RetryActivity.RETRY_ACTION";
		int descriptionId;
		switch (error.getErrorCode())
		{
		case ERROR_SERVER_NOT_FOUND:
		case ERROR_NETWORK_IO_ERROR:
			action = "com.telteno.mobile.sync.RetryActivity.RETRY_WITH_CONNECTIVITY_CHECK_ACTION";
			descriptionId = R.string.NEED_CONNECTION;
			break;
		case ERROR_REQUEST_TIMEOUT:
			descriptionId = R.string.ERROR_REQUEST_TIMEOUT;
			break;
		case ERROR_SERVICE_NOT_AVAILABLE:
			descriptionId = R.string.HOST_SERVICE_UNAVAILABLE;
			break;
		case ERROR_SYSTEM_TIME:
			descriptionId = R.string.ERROR_LOGIN_FAILED_BECAUSE_SYSTEM_TIME;
			break;
		case ERROR_ACCESS_DENIED:
			descriptionId = R.string.ERROR_ACCESS_DENIED;
			break;
		case ERROR_DEVICE_OUT_OF_DISK_SPACE:
			descriptionId = R.string.ERROR_UNABLE_TO_LOAD_NOT_ENOUGH_SPACE;
			break;
		case ERROR_AUTHENTICATION_FAILED:
		case ERROR_FATAL_AUTHENTICATION_ERROR:
		case ERROR_NOT_AUTHORIZED:
		case ERROR_NO_LOGIN_OPTIONS_FROM_IDP_QUERY:
		case ERROR_NO_UUID_FROM_USERS_QUERY:
		case ERROR_TOKEN_AND_TICKET_NOT_MATCHING:
		case ERROR_TOKEN_REVOKED:
		case ERROR_INVALID_USER:
			descriptionId = R.string.ERROR_AUTHENTICATION_FAILED;
			break;
		default:
			descriptionId = R.string.ERROR_BAD_SERVER_RESPONSE;
			break;
		}
		final Intent intent = new Intent(action);
		intent.setClass(this, RetryActivity.class);
		intent.putExtra("com.telteno.mobile.sync.RetryActivity.RETRY_TITLE", getString(titleId));
		intent.putExtra("com.telteno.mobile.sync.RetryActivity.RETRY_DESCRIPTION", getString(descriptionId));
		startActivityForResult(intent, RETRY_REQUEST_CODE);
	}

	private void restartApplication()
	{
		final Intent intent = new Intent(this, StartupActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
