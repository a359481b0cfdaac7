/*
 * Closes the upload activity whatever result ends the warning shown when no content picker exists.
 */
package com.telteno.mobile.sync;

class NoPickerDialogListener extends SyncDialog.SyncDialogListener {
    final UploadActivity activity;

    NoPickerDialogListener(UploadActivity activity) {
        super();
        this.activity = activity;
    }

	@Override
	public final void onDialogResult(int result) {
		activity.finish();
	}
}
