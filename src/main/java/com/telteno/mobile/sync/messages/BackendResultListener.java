/*
 * Reacts to a finished backend request by refreshing or emptying the device list of a
 * MessagesFragment. On success the shared device loader is stopped before devices are loaded
 * again; on failure an error is shown and the list is cleared.
 */
package com.telteno.mobile.sync.messages;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;

/**
 * Backend result listener.
 */
final class BackendResultListener implements RequestListener
{
	/** The messages fragment. */
	final MessagesFragment fragment;
	
	/**
	 * Constructor.
	 * @param fragment the messages fragment.
	 */
	BackendResultListener(final MessagesFragment fragment)
	{
		this.fragment = fragment;
	}
	
	/** {@inheritDoc} */
	@Override
	public final void onRequestDone(final BackendRequest request)
	{
		if (request.isSuccessful())
		{
			MessagesFragment.stopDeviceLoader();
			fragment.loadDevices();
		}
		else
		{
			fragment.showLoadError();
			fragment.clearDevices();
		}
	}
}
