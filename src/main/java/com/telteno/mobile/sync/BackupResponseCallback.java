package com.telteno.mobile.sync;

import com.telteno.mobile.backend.devicefolder.CreateDeviceFolderRequest;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.sync.util.SyncSettings;

final class BackupResponseCallback implements RequestListener {
    final AutoBackupWizardActivity activity;
    final String accountName;
    final String serverId;
    
    BackupResponseCallback(AutoBackupWizardActivity activity, String accountName, String serverId) {
        this.activity = activity;
        this.accountName = accountName;
        this.serverId = serverId;
    }
    
    /**
     * Handles the server response.
     *
     * @param request the related request with response data attached to it
     */
	@Override
	public final void onRequestDone(BackendRequest request) {
		// On failure the progress dialog is dismissed before the error is shown, and no settings
		// are written.
		if (!request.isSuccessful()) {
			SyncProgressDialog.dismissByTag(activity, AutoBackupWizardActivity.progressDialogTag);
			SyncDialog.showDialog(activity, AutoBackupWizardActivity.dialogTag, activity.getString(R.string.ERROR_BAD_SERVER_RESPONSE));
			return;
		}

		// Account name and server id are stored only after a successful response.
		SyncSettings.setDeviceName(accountName);
		SyncSettings.setDeviceId(serverId);
		// This listener is valid only for CreateDeviceFolderRequest; any other request type fails
		// the cast.
		CreateDeviceFolderRequest deviceFolderRequest = (CreateDeviceFolderRequest) request;
		SyncSettings.setDeviceId(deviceFolderRequest.getFolderInfo().getId());

		// The device list task is no longer needed; the wizard then stores the chosen backup
		// types and moves on.
		activity.refresh();
		AutoBackupWizardActivity.saveSettingsAndFinish(activity);
	}
}
