/*
 * Mirrors the tracker's SMS backup state into a MessagesFragment. While the state is
 * BACKING_UP_SMS and the own device is selected, any open operation or confirmation dialog is
 * closed. The own device status view shows updating only in that state, and COMPLETED makes the
 * fragment reload devices and refresh.
 */
package com.telteno.mobile.sync.messages;

import com.telteno.mobile.sync.notification.ProgressListener;
import com.telteno.mobile.sync.notification.ProgressTracker;
import com.telteno.mobile.sync.notification.SyncState;

/**
 * Backing up SMS state listener.
 */
final class BackingUpStateListener implements ProgressListener
{
	/** The messages fragment. */
	final MessagesFragment fragment;
	
	/**
	 * Constructor.
	 * @param fragment the messages fragment.
	 */
	BackingUpStateListener(final MessagesFragment fragment)
	{
		this.fragment = fragment;
	}
	
	/** {@inheritDoc} */
	@Override
	public final void onProgressChanged(final ProgressTracker tracker)
	{
		final boolean status = tracker.getState().equals(SyncState.BACKING_UP_SMS);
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
		// This runs on every progress change, so any state other than BACKING_UP_SMS turns the
		// updating indicator off again.
		fragment.ownDeviceStatusView.setUpdating(status);
		if (tracker.getState().equals(SyncState.COMPLETED))
		{
			MessagesFragment.stopDeviceLoader();
			fragment.loadDevices();
			fragment.refresh(false, false);
		}
	}
}
