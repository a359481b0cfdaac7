/*
 * Listens for the app's error broadcast while the backup wizard is open. A logout error closes the
 * wizard. An expired subscription shows a warning dialog with a retry listener, at most once per
 * receiver instance. Other actions and error classes are ignored.
 */
package com.telteno.mobile.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.SyncError;
import com.telteno.mobile.sync.util.Logger;

final class ErrorBroadcastReceiver extends BroadcastReceiver {
		
		/**
		 * Set before the warning dialog is shown, so repeated expiry broadcasts to this same
		 * receiver do not stack dialogs.
		 */
		private boolean subscriptionDialogShown;
		
		final AutoBackupWizardActivity activity;
		
		private ErrorBroadcastReceiver(AutoBackupWizardActivity activity) {
			this.activity = activity;
		}
		
		// package-visible access to the private constructor
		ErrorBroadcastReceiver(AutoBackupWizardActivity activity, byte marker) {
			// The marker value is ignored; it only gives this constructor a signature distinct
			// from the private one.
			this(activity);
		}
		
		@Override
		public final void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if(action.equals("com.telteno.mobile.sync.ERROR_BROADCAST")){
                
            	SyncError syncError = new SyncError(intent);
            	ErrorClass errorClass = syncError.getErrorClass();
            	
            	if(errorClass.equals(ErrorClass.ERROR_CLASS_LOGOUT)){
                    activity.finish();
                }else if(errorClass.equals(ErrorClass.ERROR_CLASS_SUBSCRIPTION_EXPIRED)){
                    Logger.verbose("AutoBackupWizardActivity", "Broadcast expired subscription, we have to logout.");
                    if (!subscriptionDialogShown) {
                        subscriptionDialogShown = true;
                        SyncDialog.showWarningDialog(activity,"com.telteno.mobile.sync.MainActivity.SUBCHECKDIALOG",activity.getString(R.string.SUBSCRIPTION_EXPIRED_NOTIFICATION)
                                ,new ErrorRetryListener(this));
                    }
                }   
            }
		}
		
}
