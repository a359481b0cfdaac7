/*
 * A broadcast receiver that logs each intent it receives and hands that intent, with its context,
 * to the ConnectionLostActivity it was built with.
 */
package com.telteno.mobile.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.sync.util.Logger;

final class ConnectionLostReceiver extends BroadcastReceiver
{
	final ConnectionLostActivity activity;

	private ConnectionLostReceiver(ConnectionLostActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * The byte argument is ignored; this constructor only delegates to the private one.
	 */
	ConnectionLostReceiver(ConnectionLostActivity activity, byte unused)
	{
		this(activity);
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		Logger.debug("ConnectionLostActivity", "Received broadcast");
		activity.onBroadcastReceived(context, intent);
	}
}
