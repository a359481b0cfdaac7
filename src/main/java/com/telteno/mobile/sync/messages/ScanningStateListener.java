/*
 * Mirrors the tracker's SMS scanning state into a MessagesFragment. While the state is
 * SCANNING_SMS and the own device is selected, any open operation or confirmation dialog is
 * closed, and the own device status view shows updating only during that state.
 */
package com.telteno.mobile.sync.messages;

import com.telteno.mobile.sync.notification.ProgressListener;
import com.telteno.mobile.sync.notification.ProgressTracker;
import com.telteno.mobile.sync.notification.SyncState;

final class ScanningStateListener implements ProgressListener
{
	/**
	 * The messages fragment.
	 */
	final MessagesFragment fragment;
	
	/**
	 * Constructor
	 * @param fragment the message fragment.
	 */
	ScanningStateListener(final MessagesFragment fragment)
	{
		this.fragment = fragment;
	}
	
	/** {@inheritDoc} */
	@Override
	public final void onProgressChanged(final ProgressTracker tracker)
	{
		final boolean status = tracker.getState().equals(SyncState.SCANNING_SMS);
		if (status && fragment.ownDeviceSelected)
		{
			if (fragment.operationDialog != null)
			{
				fragment.operationDialog.dismiss();
				fragment.dismissOperationDialog();
			}
			if (fragment.confirmationDialog != null)
			{
				fragment.confirmationDialog.dismiss();
				fragment.dismissConfirmationDialog();
			}
		}
		// This is called on every progress change, so any other state turns the updating indicator
		// off again.
		fragment.ownDeviceStatusView.setUpdating(status);
	}
}
