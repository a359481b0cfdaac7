/*
 * Broadcast receiver that only writes a debug log line when an intent arrives; it reads neither
 * the intent nor the context.
 */
package com.telteno.mobile.sync.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.sync.util.Logger;

public class SmsReceiver extends BroadcastReceiver
{
	private static final String TAG = SmsReceiver.class.getSimpleName();

	/** {@inheritDoc} */
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		Logger.debug(TAG, "Received SMS intent.");
	}
}
