package com.telteno.mobile.sync;

/**
 * Finishes the upload activity once the no-picker warning is dismissed, whatever the result.
 */
class UploadActivity$3 extends SyncDialog.SyncDialogListener {
    final UploadActivity activity;

    UploadActivity$3(UploadActivity activity) {
        super();
        this.activity = activity;
    }

	@Override
	public final void onDialogResult(int result) {
		activity.finish();
	}
}
