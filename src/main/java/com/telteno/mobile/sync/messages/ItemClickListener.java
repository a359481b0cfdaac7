package com.telteno.mobile.sync.messages;

import android.view.View;

import com.telteno.mobile.backend.devicefolder.DeviceFolder;

/**
 * Item click listener.
 */
final class ItemClickListener implements View.OnClickListener
{
	/** The messages fragment. */
	final MessagesFragment fragment;
	
	/**
	 * Constructor.
	 * @param fragment the messages fragment.
	 */
	ItemClickListener(final MessagesFragment fragment)
	{
		this.fragment = fragment;
	}
	
	/** {@inheritDoc} */
	@Override
	public final void onClick(final View view)
	{
		// The view's tag is the lookup key into devicesByName, so tags must match the keys the map
		// is filled with.
		MessagesFragment.selectedDevice = (DeviceFolder) fragment.devicesByName.get(view.getTag());
		fragment.showOperationDialog();
	}
}
