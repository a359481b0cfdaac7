/*
 * Shows one modal dialog for each launch intent: the static factory methods build intents that
 * carry a marker extra, and onResume checks those markers in a fixed order and shows the first
 * dialog that matches. onNewIntent replaces the stored intent, so a relaunch of a running instance
 * is handled by the next onResume. Fragment dialogs are kept in fields so that a newer request
 * dismisses the older one. Their boolean markers are removed once shown so a later resume does not
 * show them again. The dialog callbacks finish the activity.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.telteno.mobile.sync.dialogs.ErrorDialog;
import com.telteno.mobile.sync.dialogs.FileListDialogFragment;
import com.telteno.mobile.sync.dialogs.InfoDialog;
import com.telteno.mobile.sync.dialogs.SubscriptionNagDialogFragment;
import com.telteno.mobile.sync.util.SyncSettings;

import java.io.File;

/**
 * Activity which is used to show modal alert dialogs. As Android
 * does not allow general-purpose modal dialogs, this activity is
 * started whenever such a dialog needs to be shown.
 */
public class DialogActivity extends FragmentActivity {
       
	/**
	 * Each field holds the last fragment shown for its kind, so a new request can dismiss it
	 * before showing a replacement.
	 */
	private SubscriptionNagDialogFragment subscriptionNagDialog;
	private InfoDialog infoDialog;
	private FileListDialogFragment fileListDialog;
	private ErrorDialog errorDialog;

	@Override
	protected void onNewIntent(Intent intent) {
		// Keep the latest intent so that onResume handles it.
		setIntent(intent);
	}
	
	@Override
	protected void onResume() {

		super.onResume();

		// The intent returned here may be one stored by onNewIntent, and the branches below may
		// modify it by removing their markers.
		final Intent intent = this.getIntent();
		
		// Only the first matching branch runs, so an intent carrying several markers shows just
		// the earliest one in this chain.
		if (intent.hasExtra("com.telteno.sync.file_transfer_paused")) {
			// The current time is used as the dialog tag, so each dialog shown gets a distinct
			// tag.
			SyncDialog.showYesNoDialog(this, String.valueOf(System.currentTimeMillis()),
					intent.getExtras().getString("file_transfer_paused_msg"),
					new SyncDialog.SyncDialogListener() {
						@Override
						public void onDialogResult(int result) {
							SyncApplication app = (SyncApplication) getApplication();
							// A positive answer stops transfers and shows a toast; any other
							// answer only closes the activity.
							if (result == DialogInterface.BUTTON_POSITIVE) {
								app.stopFileTransfers();
								Toast.makeText(DialogActivity.this, getString(R.string.FILE_TRANSFER_CANCELLED_LABEL), Toast.LENGTH_SHORT).show();
							}
							DialogActivity.this.finish();
						}});
			
		} else if (intent.hasExtra(DETAILED_ERROR_EXTRA)) {
			// The extra must be present and also true; if it is false, this branch still claims
			// the intent and nothing is shown.
			if (intent.getBooleanExtra(DETAILED_ERROR_EXTRA, false)) {
				Bundle bundle = new Bundle();
				bundle.putString(ErrorDialog.TITLE_ARG, intent.getStringExtra(ErrorDialog.TITLE_ARG));
				bundle.putString(ErrorDialog.BODY_TEXT_ARG, intent.getStringExtra(ErrorDialog.BODY_TEXT_ARG));
				bundle.putString(ErrorDialog.DESCRIPTION_TEXT_ARG, intent.getStringExtra(ErrorDialog.DESCRIPTION_TEXT_ARG));
				bundle.putString(ErrorDialog.CONFIRMATION_BUTTON_ARG, intent.getStringExtra(ErrorDialog.CONFIRMATION_BUTTON_ARG));
				
				// Remove the previous dialog instance.
				if (errorDialog != null) {
					errorDialog.dismiss();
				}
				
				// Create and show the new dialog.
				errorDialog = new ErrorDialog();
				errorDialog.setListener(new DialogFinishListener(this));
				errorDialog.setArguments(bundle);
				errorDialog.show(getSupportFragmentManager().beginTransaction(), "detailed_error_dialog_tag");
				
				// Once the marker is removed, hasExtra fails on a later resume, so the error is
				// not shown twice; that resume falls through to the later checks.
				intent.removeExtra(DETAILED_ERROR_EXTRA);
			}
		} else if (intent.hasExtra(BACKUPRESULTS_EXTRA)) {
			// A null title is passed, so this dialog shows only the message carried in the extra.
			SyncDialog.showOptionalTitleDialog(this,
					String.valueOf(System.currentTimeMillis()),
					null,
					intent.getExtras().getString(BACKUPRESULTS_EXTRA),
					new SyncDialog.SyncDialogListener() {
						
						@Override
						public void onDialogResult(int result) {
							DialogActivity.this.finish();
						}
					});
    	} else if (intent.hasExtra(CANCEL_DOWNLOAD_INTENT_EXTRA) 
    			|| intent.hasExtra(CANCEL_UPLOAD_INTENT_EXTRA)
    			|| intent.hasExtra(CANCEL_OFFLINE_INTENT_EXTRA)) {
    		
    		// The download marker is checked first, so an intent that carries both the download
    		// and upload markers is handled as a download.
    		final boolean isDownload = intent.hasExtra(CANCEL_DOWNLOAD_INTENT_EXTRA);
    		String message;
    		// Upload and offline cancellations both use the upload confirmation text; only
    		// downloads get their own wording.
    		if (isDownload) {
    			message = getString(R.string.CONFIRM_DOWNLOAD_CANCEL);
    		} else {
    			message = getString(R.string.CONFIRM_UPLOAD_CANCEL);
    		}

    		SyncDialog.showTwoButtonDialog(this,
    				String.valueOf(System.currentTimeMillis()),
    				getString(R.string.PRODUCT_NAME),
    				message,
    				getString(R.string.YES), getString(R.string.NO),
    				new SyncDialog.SyncDialogListener() {
    					
    					@Override
    					public void onDialogResult(int result) {
    						if (result == DialogInterface.BUTTON_POSITIVE) {
    							SyncApplication app = (SyncApplication) getApplication();
    							// The first matching case wins: a download calls
    							// startTransferRetry, the public auto-upload marker cancels the
    							// backup, the offline marker starts the offline service, and any
    							// other case calls startPendingTransfers.
    							if (isDownload) {
    								app.startTransferRetry();
    							} else if (intent.hasExtra(CANCEL_AUTO_UPLOAD_INTENT_EXTRA)) {
    								app.getBackupController().cancelBackup(getApplicationContext());
    							} else if (intent.hasExtra(CANCEL_OFFLINE_INTENT_EXTRA)) {
    								app.startOfflineService();
    							} else {
    								app.startPendingTransfers();
    							}
    						}
							// Runs for every answer, so a negative answer only closes the
							// activity.
							DialogActivity.this.finish();
    					}
    				});
    	} else if (intent.hasExtra(SUBSCRIPTION_NAG_INTENT_EXTRA)) {
    		if (intent.getBooleanExtra(SUBSCRIPTION_NAG_INTENT_EXTRA, false)) {
				Bundle bundle = new Bundle();
				
				// Both dates default to 0 when the intent lacks them, which is the case for
				// intents from createSubscriptionNagIntent unless the caller adds them.
				bundle.putLong(SubscriptionNagDialogFragment.EXTRA_SERVER_DATE, 
						intent.getLongExtra(SubscriptionNagDialogFragment.EXTRA_SERVER_DATE, 0));
				bundle.putLong(SubscriptionNagDialogFragment.EXTRA_EXPIRATION_DATE, 
						intent.getLongExtra(SubscriptionNagDialogFragment.EXTRA_EXPIRATION_DATE, 0));
				bundle.putString(SubscriptionNagDialogFragment.EXTRA_MESSAGE, 
						intent.getStringExtra(SubscriptionNagDialogFragment.EXTRA_MESSAGE));
				
				// Remove the previous dialog instance.
				if (subscriptionNagDialog != null) {
					subscriptionNagDialog.dismiss();
				}
				
				// Create and show the new dialog.
				subscriptionNagDialog = new SubscriptionNagDialogFragment();
				subscriptionNagDialog.setDismissListener(new DialogDismissListener(this));
				subscriptionNagDialog.setArguments(bundle);
				subscriptionNagDialog.show(getSupportFragmentManager().beginTransaction(), "subscription_dialog_tag");
				
				// Removing the marker stops the nag from showing again on the next resume.
				intent.removeExtra(SUBSCRIPTION_NAG_INTENT_EXTRA);
    		}
    	} else if (intent.hasExtra(EXTRA_NOTIFICATION)) {
    		if (intent.getBooleanExtra(EXTRA_NOTIFICATION, false)) {
				Bundle bundle = new Bundle();
				bundle.putString(InfoDialog.TITLE_ARG, intent.getStringExtra(InfoDialog.TITLE_ARG));
				bundle.putString(InfoDialog.BODY_TEXT_ARG, intent.getStringExtra(InfoDialog.BODY_TEXT_ARG));
				bundle.putString(InfoDialog.DESCRIPTION_TEXT_ARG, intent.getStringExtra(InfoDialog.DESCRIPTION_TEXT_ARG));
				bundle.putString(InfoDialog.CONFIRMATION_BUTTON_ARG, intent.getStringExtra(InfoDialog.CONFIRMATION_BUTTON_ARG));
				// This value is null when createNotificationIntent was given no receiver, because
				// the extra is then never set.
				bundle.putParcelable(InfoDialog.RESULT_RECEIVER_ARG, intent.getParcelableExtra(InfoDialog.RESULT_RECEIVER_ARG));
    				
				// Remove the previous dialog instance.
				if (infoDialog != null) {
					infoDialog.dismiss();
				}
				
				// Create and show the new dialog.
				infoDialog = new InfoDialog();
				infoDialog.setArguments(bundle);
				infoDialog.show(getSupportFragmentManager().beginTransaction(), "notification_dialog_tag");

				intent.removeExtra(EXTRA_NOTIFICATION);
    		}
    	} else if (intent.hasExtra(OPT_IN_INTENT_EXTRA)){
    		// Tracking is set to true only for the positive button; any other result stores false
    		// before the settings are saved.
    		SyncDialog.showTwoButtonDialog(this, String.valueOf(System.currentTimeMillis()),
    				getString(R.string.APP_TRACKING_TITLE_ANDROID),
    				getString(R.string.APP_TRACKING_DESCRIPTION),
    				getString(R.string.YES),
    				getString(R.string.NO), new SyncDialog.SyncDialogListener() {
						@Override
						public void onDialogResult(int result) {
							if (result == DialogInterface.BUTTON_POSITIVE){
								SyncSettings.setTrackingEnabled(true);
							} else {
								SyncSettings.setTrackingEnabled(false);
							}
							SyncSettings.save();
							// This local intent shadows the outer one. CLEAR_TOP with NEW_TASK
							// restarts StartupActivity on top of a cleared stack before this
							// activity finishes.
							Intent intent = new Intent(DialogActivity.this, StartupActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		                  		     | Intent.FLAG_ACTIVITY_CLEAR_TOP);   
				   			startActivity(intent);
				   			finish();
						}});
    	} else if (intent.hasExtra("com.telteno.sync.extra.downloaded_files_list")) {
				// Remove the previous dialog instance.
				if (fileListDialog != null) {
					fileListDialog.dismiss();
				}
				
				// Create and show the new dialog.
				fileListDialog = new FileListDialogFragment();
				// All extras are passed as fragment arguments, so the path and title keys from
				// createDownloadedFilesIntent reach the fragment along with the marker.
				fileListDialog.setArguments(intent.getExtras());
				fileListDialog.setListener(new FileOpenListener(this));
				fileListDialog.show(getSupportFragmentManager().beginTransaction(), "downloadedfiles_dialog_tag");
    	}
	}
	
	/**
	 * Creates the intent to error alert dialog with an input message to be shown.
	 */
	public static Intent createErrorIntent(Context context, String message) {
		// The message becomes the body text; the title and the confirmation button text are null.
		return createDetailedErrorIntent(context, null, message, null);
	}
	
	// Extras used for detailed error dialog.
	private static final String DETAILED_ERROR_EXTRA = "com.telteno.sync.extra.detailed_error";
	
	/**
	 * Creates the intent to detailed error alert dialog with an input message to be shown.
	 */
	public static Intent createDetailedErrorIntent(Context context, String title, String bodyText, String confirmationButtonText) {
		Intent intent = new Intent(context, DialogActivity.class);
		// A time-based action makes each intent differ from earlier ones under
		// Intent.filterEquals, which compares the action but not the extras.
		intent.setAction("dialog_action_"  + System.currentTimeMillis());
		// NEW_TASK is required when starting an activity from a non-activity context, as
		// DeleteService does with the intent it gets from createErrorIntent.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(DETAILED_ERROR_EXTRA, true);
		intent.putExtra(ErrorDialog.TITLE_ARG, title);
		intent.putExtra(ErrorDialog.BODY_TEXT_ARG, bodyText);
		// The description is always null, so only the title, the body and the button text come
		// from the caller.
		intent.putExtra(ErrorDialog.DESCRIPTION_TEXT_ARG, (String) null);
		intent.putExtra(ErrorDialog.CONFIRMATION_BUTTON_ARG, confirmationButtonText);
		
		return intent;
	}
	
	/**
	 * Creates the intent to backup results dialog with an input message to be shown.
	 */
	private static final String BACKUPRESULTS_EXTRA = "com.telteno.sync.DialogActivity.extra.backupresults"; 
    /**
     * The message travels as the value of the marker extra itself. Unlike the cancel intents, only
     * NEW_TASK is added, without NO_HISTORY.
     */
    public static Intent createBackupResultsIntent(Context context, String message) {
    	Intent intent = new Intent(context, DialogActivity.class);
    	intent.setAction("dialog_action_"  + System.currentTimeMillis());
    	intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.putExtra(BACKUPRESULTS_EXTRA, message);
    	return intent;
    }
	
    /**
     * Creates an intent that asks the user to confirm cancelling the download.
     */
    private static final String CANCEL_DOWNLOAD_INTENT_EXTRA = "com.telteno.sync.cancel_download";
    /**
     * The cancel intents share createBaseIntent and differ only in the boolean marker, which
     * onResume tests just for presence.
     */
    public static Intent createCancelDownloadIntent(Context context) {
    	Intent intent = createBaseIntent(context);
    	intent.putExtra(CANCEL_DOWNLOAD_INTENT_EXTRA, true);
		return intent;
    }
    
    /**
     * Creates an intent that asks the user to confirm cancelling the upload.
     */
	public static final String CANCEL_UPLOAD_INTENT_EXTRA = "com.telteno.sync.cancel_upload";
	public static final String CANCEL_AUTO_UPLOAD_INTENT_EXTRA = "com.telteno.sync.cancel_auto_upload";
    /**
     * Callers may also put CANCEL_AUTO_UPLOAD_INTENT_EXTRA on this intent to make a positive
     * answer cancel the backup instead of calling startPendingTransfers.
     */
    public static Intent createCancelUploadIntent(Context context) {
    	Intent intent = createBaseIntent(context);
    	intent.putExtra(CANCEL_UPLOAD_INTENT_EXTRA, true);
    	return intent;
    }

    /**
     * Creates an intent that asks the user to confirm cancelling the offline transfer.
     */
    private static final String CANCEL_OFFLINE_INTENT_EXTRA = "com.telteno.sync.cancel_offline";
    public static Intent createCancelOfflineIntent(Context context) {
    	Intent intent = createBaseIntent(context);
    	intent.putExtra(CANCEL_OFFLINE_INTENT_EXTRA, true);
		return intent;
    }
    
    /**
     * Creates an intent that shows the subscription nag dialog.
     */
    private static final String SUBSCRIPTION_NAG_INTENT_EXTRA = "com.telteno.sync.subscription_nag";    
    public static Intent createSubscriptionNagIntent(Context context) {
    	Intent intent = new Intent(context, DialogActivity.class);
    	intent.putExtra(SUBSCRIPTION_NAG_INTENT_EXTRA, true);
    	intent.setAction("dialog_action_"  + System.currentTimeMillis());
		// NO_HISTORY drops the activity from the back stack once the user leaves it, and
		// EXCLUDE_FROM_RECENTS hides its task from the recent tasks list.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	
		return intent;
    }
    
    private static Intent createBaseIntent(Context context) {
    	Intent intent = new Intent(context, DialogActivity.class);
    	intent.setAction("dialog_action_"  + System.currentTimeMillis());
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		return intent;
    }
    
    private static final String EXTRA_NOTIFICATION = "com.telteno.sync.extra.notification";
    /**
     * NO_HISTORY is set but not EXCLUDE_FROM_RECENTS, and the receiver extra is added only when a
     * receiver is given.
     */
    public static Intent createNotificationIntent(Context context, String title, String message, ResultReceiver receiver) {
    	Intent intent = new Intent(context, DialogActivity.class);
    	intent.setAction("dialog_action_"  + System.currentTimeMillis());
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
    	intent.putExtra(EXTRA_NOTIFICATION, true);
    	intent.putExtra(InfoDialog.TITLE_ARG, title);
    	intent.putExtra(InfoDialog.BODY_TEXT_ARG, message);
    	intent.putExtra(InfoDialog.DESCRIPTION_TEXT_ARG, (String) null);
    	intent.putExtra(InfoDialog.CONFIRMATION_BUTTON_ARG, (String) null);
    	if (receiver != null) {
    		intent.putExtra(InfoDialog.RESULT_RECEIVER_ARG, receiver);
    	}
    	
    	return intent;
    }
    
    private static final String OPT_IN_INTENT_EXTRA = "com.telteno.sync.tracking.opt.in"; 
    
    public static Intent createDownloadedFilesIntent(Context context, File dir, String message) {
    	Intent intent = new Intent(context, DialogActivity.class);
    	intent.setAction("dialog_action_"  + System.currentTimeMillis());
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Bundle bundle = new Bundle();
		// dir must not be null, since its absolute path is read here.
		bundle.putString(FileListDialogFragment.PATH_ARGUMENT, dir.getAbsolutePath());
		bundle.putString(FileListDialogFragment.TITLE_ARGUMENT, message);

		intent.putExtras(bundle);
		// An empty string suffices because onResume checks this key only with hasExtra.
		intent.putExtra("com.telteno.sync.extra.downloaded_files_list", "");
	   	return intent;
     }
    
}
