package com.telteno.mobile.sync;

class ErrorRetryListener extends SyncDialog.SyncDialogListener {

	final AutoBackupWizardBroadcastReceiver errorReceiver;

	ErrorRetryListener(AutoBackupWizardBroadcastReceiver receiver) {
		this.errorReceiver = receiver;
	}

	@Override
	public final void onButtonClicked(int item) {
		((SyncApplication) SyncApplication.getInstance())
				.getErrorHandler().retry();
	}

}
