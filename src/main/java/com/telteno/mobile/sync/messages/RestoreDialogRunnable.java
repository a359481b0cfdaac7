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
		// Uses the same tag string as RestoreCheckRunnable, since both dismiss the same dialog;
		// change them together.
		SyncDialog.dismissDialog(fragment.n(), "DIALOG_MESSAGE_RESTORE_DIALOG_TAG");
	}
}
