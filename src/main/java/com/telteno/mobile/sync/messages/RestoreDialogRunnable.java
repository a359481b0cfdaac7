package com.telteno.mobile.sync.messages;

import com.telteno.mobile.sync.SyncDialog;

/**
 * Dismisses the message restore dialog.
 */
final class RestoreDialogRunnable implements Runnable
{
	/** The messages fragment. */
	final MessagesFragment fragment;

	/**
	 * Constructor.
	 * @param fragment the messages fragment.
	 */
	RestoreDialogRunnable(final MessagesFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public final void run()
	{
		// The tag the progress dialog is shown with, as in RestoreCheckRunnable.
		SyncDialog.dismissDialog(fragment.getFragmentManager(), MessagesFragment.TAG_RESTORE_DIALOG);
	}
}
