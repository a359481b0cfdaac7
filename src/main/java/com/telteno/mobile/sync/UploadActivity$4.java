package com.telteno.mobile.sync;

/**
 * Finishes the upload activity once the error warning is dismissed, whatever the result.
 */
class UploadActivity$4 extends SyncDialog.SyncDialogListener {
    final UploadActivity activity;

    UploadActivity$4(UploadActivity activity) {
        super();
        this.activity = activity;
    }

	@Override
	public final void onDialogResult(int result) {
		activity.finish();
	}

}
