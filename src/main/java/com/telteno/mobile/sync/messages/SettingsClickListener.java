package com.telteno.mobile.sync.messages;

import android.content.Intent;
import android.view.View;

import com.telteno.mobile.sync.AutoBackupSettingsActivity;

/**
 * Opens the auto backup settings.
 */
final class SettingsClickListener implements View.OnClickListener
{
	/** The messages fragment. */
	final MessagesFragment fragment;

	/**
	 * Constructor.
	 * @param fragment the messages fragment.
	 */
	SettingsClickListener(final MessagesFragment fragment)
	{
		this.fragment = fragment;
	}

	/** {@inheritDoc} */
	@Override
	public final void onClick(View view)
	{
		// Builds an explicit intent for AutoBackupSettingsActivity, with fragment.getActivity() as the
		// context, and passes it to fragment.startActivity().
		final Intent intent = new Intent(fragment.getActivity(), AutoBackupSettingsActivity.class);
		fragment.startActivity(intent);
	}
}
