package com.telteno.mobile.sync;

import com.telteno.mobile.sync.dialogs.BooleanListener;
import com.telteno.mobile.sync.util.Logger;

final class AboutDialogCallback implements BooleanListener {
	final AboutActivity activity;

	AboutDialogCallback(final AboutActivity activity) {
		this.activity = activity;
	}

	/**
	 * Only a confirmed click deletes the sent logs. Dismissing the dialog changes nothing.
	 */
	@Override
	public final void onChanged(boolean buttonClicked) {
		if (buttonClicked) {
			Logger.clearLogs();
		}
	}
}
