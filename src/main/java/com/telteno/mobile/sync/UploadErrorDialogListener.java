/*
 * Finishes the upload activity once the file-open error dialog returns, whatever the result value.
 */
package com.telteno.mobile.sync;

class UploadErrorDialogListener extends SyncDialog.SyncDialogListener {
    final UploadActivity activity;

    UploadErrorDialogListener(UploadActivity activity) {
        super();
        this.activity = activity;
    }

	@Override
	public final void onDialogResult(int result) {
		activity.finish();
	}

}
