package com.telteno.mobile.sync.messages;

import android.view.View;

import com.telteno.mobile.backend.devicefolder.DeviceFolder;

final class SelectedItemClickListener implements View.OnClickListener
{
	/**
	 * the Messages fragment.
	 */
	final MessagesFragment fragment;
	
	/**
	 * The device.
	 */
	final DeviceFolder item;
	
	/**
	 * Constructor
	 * @param fragment the messages fragment.
	 * @param item the device.
	 */
	SelectedItemClickListener(final MessagesFragment fragment, final DeviceFolder item)
	{
		this.fragment = fragment;
		this.item = item;
	}

	/** {@inheritDoc} */
	@Override
	public final void onClick(final View view)
	{
		// The device is stored in the static field before the dialog is shown. It is fixed at
		// construction, unlike the tag lookup in ItemClickListener.
		MessagesFragment.selectedDevice = item;
		fragment.showOperationDialog();
	}
}
