/*
 * Decodes each incoming broadcast into a SyncError and, only when its class is
 * ERROR_CLASS_CONNECTION_ESTABLISHED, makes the MessagesFragment load devices and refresh its
 * restore status.
 */
package com.telteno.mobile.sync.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.SyncError;

/**
 * Connection receiver.
 */
final class ConnectionReceiver extends BroadcastReceiver
{
	/** The messages fragment. */
	final MessagesFragment fragment;
	
	/**
	 * Constructor.
	 * @param fragment the messages fragment.
	 */
	ConnectionReceiver(final MessagesFragment fragment)
	{
		this.fragment = fragment;
	}
	
	/** {@inheritDoc} */
	@Override
	public final void onReceive(final Context context, final Intent intent)
	{
		final SyncError error = new SyncError(intent);
		// Every other error class carried by the broadcast is ignored.
		if (ErrorClass.ERROR_CLASS_CONNECTION_ESTABLISHED == error.getErrorClass())
		{
			fragment.loadDevices();
			fragment.refreshRestoreStatus();
		}
	}
}
