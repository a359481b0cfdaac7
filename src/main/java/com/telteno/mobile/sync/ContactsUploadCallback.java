/*
 * Continues the wizard after the device-folder request. Success registers the device with the held
 * contact list. A failure with error code 111 does the same, and any other failure closes the
 * progress dialog and shows a bad-response error.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.devicefolder.CreateDeviceFolderRequest;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;

import java.util.List;

final class ContactsUploadCallback implements RequestListener {
	final AutoBackupWizardActivity activity;
	final List contacts;
	
	ContactsUploadCallback(AutoBackupWizardActivity activity, List contacts) {
		this.activity = activity;
		this.contacts = contacts;
	}
	
	@Override
	public final void onRequestDone(BackendRequest request) {

			if (request.isSuccessful()) {
				activity.registerDevice(contacts);
			} else {
				CreateDeviceFolderRequest deviceFolderRequest = (CreateDeviceFolderRequest) request;
				// Missing error info gives code 0, which falls to the error branch. The cast
				// throws ClassCastException if this listener is attached to any other request
				// type.
				int resultCode = deviceFolderRequest.getErrorInfo() != null ? deviceFolderRequest.getErrorInfo().getCode() : 0;

				// result code 111 is handled like a success
				if (resultCode==111) {
					activity.registerDevice(contacts);
				} else {
					SyncProgressDialog.dismissByTag(activity, AutoBackupWizardActivity.progressDialogTag);
					SyncDialog.showDialog(activity, AutoBackupWizardActivity.dialogTag, activity.getString(R.string.ERROR_BAD_SERVER_RESPONSE));
				}
			}

		}

	}
