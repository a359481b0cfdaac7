/*
 * Closes the status dialog fragment when clicked and logs the dismissal under the SyncStatusDialog
 * tag.
 */
package com.telteno.mobile.sync.dialogs;

import android.view.View;

import com.telteno.mobile.sync.util.Logger;

final class StatusDismissClickListener implements View.OnClickListener {
	final StatusDialogFragment fragment;
	StatusDismissClickListener(final StatusDialogFragment f) {
		fragment = f;
	}
	@Override
	public final void onClick(final View view) {
		Logger.debug("SyncStatusDialog", "dismiss");
		fragment.dismiss();
	}
}
