/*
 * Lists the devices that hold backed-up text messages and runs delete and restore operations on a
 * chosen device. A static DeviceListDownloader fills the device list, onDevicesLoaded stores it,
 * and refresh rebuilds one row per device, with this device shown in its own status view. Choosing
 * a device leads to showOperationDialog; onOperationSelected then builds a confirmation dialog,
 * and onToggle carries out the recorded restoreAction. A restore first fetches messages through
 * the application's SmsFetchController and then writes them with an SmsCreatorTask, switching the
 * default SMS app around that step on KitKat and later. Static fields keep the loader, task,
 * action and selected device across fragment instances, and onAttach and loadDevices rebind them
 * to the current instance.
 */
package com.telteno.mobile.sync.messages;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.backend.model.requests.DeleteFolderRequest;
import com.telteno.mobile.sync.ActionsMenuController;
import com.telteno.mobile.sync.DialogActivity;
import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.MainFragment;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.backup.BackupScannerService;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.backup.sms.SmsCreatorListener;
import com.telteno.mobile.sync.backup.sms.SmsCreatorTask;
import com.telteno.mobile.sync.backup.sms.SmsFetchController;
import com.telteno.mobile.sync.backup.sms.SmsFetchObserver;
import com.telteno.mobile.sync.contacts.ContactsDeviceStatusView;
import com.telteno.mobile.sync.dialogs.BackupOperationConfirmationDialog;
import com.telteno.mobile.sync.dialogs.BooleanPairListener;
import com.telteno.mobile.sync.dialogs.OperationCallback;
import com.telteno.mobile.sync.dialogs.OperationSelectionDialogFragment;
import com.telteno.mobile.sync.notification.SyncState;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.DeviceListDownloader;
import com.telteno.mobile.sync.util.DeviceListObserver;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

/**
 * Fragment in charge of browsing messages.
 */
public class MessagesFragment extends MainFragment implements SmsCreatorListener, SmsFetchObserver, BooleanPairListener, OperationCallback, DeviceListObserver
{
	private static final String TAG  = MessagesFragment.class.getSimpleName();

	/**
	 * Sent whenever a restore ends: finishRestore, onError, onCancelled and cancelRestore each
	 * broadcast it.
	 */
	public static final String restoreFinishedAction = TAG + ".sms.restore.finished";

	/**
	 * SyncDialog shows the restore progress dialog under this tag, and dismissRestoreDialog and
	 * cancelRestore find the dialog again by it.
	 */
	static final String TAG_RESTORE_DIALOG = "com.telteno.sync.Dialog.message.restore";

	/**
	 * One listener shared by every other-device row built in refresh; each row carries its device
	 * name as view tag, which is also its key in devicesByName.
	 */
	private final ItemClickListener deviceClickListener = new ItemClickListener(this);
	/**
	 * Registered in onStart and unregistered in onStop, so connection errors are received only
	 * while the fragment is started.
	 */
	private final ConnectionReceiver errorReceiver = new ConnectionReceiver(this);

	/**
	 * Built with the fragment, so it uses the looper of the constructing thread; fetch and creator
	 * task callbacks post their runnables here instead of touching views on the caller's thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Static, so a download outlives the fragment instance. loadDevices rebinds the observer, onDetach()
	 * detaches it, and it is set to null when loading ends or is stopped, so the next loadDevices
	 * starts a fresh download.
	 */
	private static DeviceListDownloader deviceListLoader;

	// Devices
	    final HashMap devicesByName = new HashMap();
	/**
	 * Last list handed over by the loader, on success or failure; it starts empty so refresh can
	 * iterate before any load has finished.
	 */
	private List devices = new ArrayList(0);

	// Views
	private LinearLayout devicesLayout;
	/**
	 * Looked up in onStart; refresh makes it visible only when this device has messages or SMS
	 * backup is on.
	 */
	ContactsDeviceStatusView ownDeviceStatusView;
	private View otherDevicesTitle;
	private View titleDivider;
	private View notBackedUpInfo; // backup info that hints that messages aren't being backed up

	// Restore operation state
     private static SmsCreatorTask restoreTask;
     /**
      * String id of the operation whose confirmation dialog was last shown; onToggle branches on
      * it. It is static, so it outlives the fragment that showed the dialog.
      */
     private static int restoreAction;
     OperationSelectionDialogFragment operationDialog;
     BackupOperationConfirmationDialog confirmationDialog;
     /**
      * Static so it survives fragment recreation; showOperationDialog, onOperationSelected,
      * onToggle and onJournalProgress all dereference it, so it must be set first.
      */
     static DeviceFolder selectedDevice;
     /**
      * Fetch taken from, or started through, the application; null means this fragment tracks no
      * running fetch, which is what cancelRestore checks before acting.
      */
     private SmsFetchController restoreOperation;

     // True if the selected device is this device.
 	boolean ownDeviceSelected;

	/**
	 * Offers delete and download for selectedDevice as string ids that come back to
	 * onOperationSelected. When this device is refused during a backup or scan, the method returns
	 * before ownDeviceSelected is updated, so the flag keeps its earlier value.
	 */
	final void showOperationDialog() {
		if (SyncSettings.getDeviceName().equals(selectedDevice.getName())) {
			// Own device can't be handled while its messages are being backed up
			if (BackupService.getInstance().getState().equals(SyncState.BACKING_UP_SMS)
					|| BackupScannerService.getInstance().getState().equals(SyncState.SCANNING_SMS)) {
				Logger.debug(TAG, "refusing to open operation selection dialog for own device while backup is ongoing");
				return;
			}
			ownDeviceSelected = true;
		} else {
			ownDeviceSelected = false;
		}
		String title = String.format(getString(R.string.AUTO_BACKUP_MESSAGES_FROM_TITLE), selectedDevice.getName());
		ArrayList<Integer> operations = new ArrayList<>();
		operations.add(Integer.valueOf(R.string.ACTION_DELETE_TITLE_ANDROID));
		operations.add(Integer.valueOf(R.string.ACTION_DOWNLOAD_TITLE));
		Bundle args = new Bundle();
		args.putString(OperationSelectionDialogFragment.TITLE_ARGUMENT, title);
		args.putIntegerArrayList(OperationSelectionDialogFragment.OPERATION_STRING_IDS_ARGUMENT, operations);
		operationDialog = new OperationSelectionDialogFragment();
		// The listener is set on the dialog class rather than on this dialog, so the fragment that
		// last opened a dialog receives the selection.
		OperationSelectionDialogFragment.setOperationListener(this);
		operationDialog.setArguments(args);
		operationDialog.show(getActivity().getSupportFragmentManager(), "operation_selection_dlg");
	}

	/**
	 * Clears the field; the caller has dismissed the dialog.
	 */
	final void dismissOperationDialog() {
		operationDialog = null;
	}

	/**
	 * Clears the field; the caller has dismissed the dialog.
	 */
	final void dismissConfirmationDialog() {
		confirmationDialog = null;
	}

	/**
	 * Shown when deleting a device's messages failed.
	 */
	final void showLoadError() {
		// Shows the delete-failed message through showError, which does nothing while the fragment
		// is detached.
		showError(R.string.ERROR_MESSAGES_DELETE_FAILED_TITLE);
	}

	/**
	 * Hides the progress bar that was shown while the delete ran.
	 */
	final void clearDevices() {
		setProgressVisible(false);
	}

	final void refreshRestoreStatus() {
		// Passing -1 makes showNotification hide the label.
		showNotification(-1);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    // Inflated without a parent; onStart finds the child views through the activity, not
	    // through this returned view.
	    return inflater.inflate(R.layout.messages, null);
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// Removes any restore progress dialog left by an earlier instance before the running fetch
		// and creator task are pointed at this fragment, so their callbacks reach live views.
		dismissRestoreDialog();

		// The application holds the fetch, so a fetch started by an earlier instance of this
		// fragment is found here and rebound.
		restoreOperation = ((SyncApplication)getActivity().getApplication()).getBackupTask();
		if (null != restoreOperation) {
			restoreOperation.setObserver(this);
		}

		if (null != restoreTask) {
			restoreTask.setListener(this);
		}
	}

	@Override
	public final void onStart()
	{
		super.onStart();

		FragmentActivity activity = getActivity();

		// Views are searched in the activity's hierarchy, so the inflated layout must already be
		// attached by onStart.
		ownDeviceStatusView = (ContactsDeviceStatusView) activity.findViewById(R.id.messagesOwnDevice);
		ownDeviceStatusView.showMessages();

		devicesLayout = (LinearLayout) activity.findViewById(R.id.messagesDevicesLayout);
		otherDevicesTitle = activity.findViewById(R.id.messagesOtherDevicesTitle);
		titleDivider = activity.findViewById(R.id.messagesTitleDivider);

		notBackedUpInfo = activity.findViewById(R.id.messagesNotBackedupInfo);
		notBackedUpInfo.setOnClickListener(new SettingsClickListener(this));

		//Register for connection error receiver
		activity.registerReceiver(errorReceiver, new IntentFilter("com.telteno.mobile.sync.ERROR_BROADCAST"));

		// Called after the views are found so that setProgressVisible and the refresh triggered by
		// a finished load can reach them.
		loadDevices();

		final BackupService backupService = BackupService.getInstance();
		// Both progress listeners set here are cleared again in onStop.
		backupService.setProgressListener(new BackingUpStateListener(this));
		
		final BackupScannerService backupScannerService = BackupScannerService.getInstance();
		backupScannerService.setProgressListener(new ScanningStateListener(this));
		
		// Marks this device as updating if an SMS backup or scan is already running when the
		// fragment starts, before any listener event arrives.
		ownDeviceStatusView.setUpdating(backupService.getState().equals(SyncState.BACKING_UP_SMS) ||
				backupScannerService.getState().equals(SyncState.SCANNING_SMS));
	}

	/**
	 * Shows the string with id res, or hides the label when res is -1; it returns quietly when the
	 * fragment is detached or the label is not in the layout.
	 */
	private void showNotification(int res) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		TextView notificationLabel = (TextView) activity.findViewById(R.id.messagesNotificationText);
		if (notificationLabel == null) {
			return;
		}
		if (-1 == res) {
			notificationLabel.setVisibility(View.GONE);
		} else {
			notificationLabel.setText(res);
			notificationLabel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts a new download only when no static loader exists, otherwise attaches this instance to
	 * the one already running. Example: a fragment recreated mid-download finds the loader,
	 * rebinds to it, and because isIdle is false the progress bar is shown again.
	 */
	final void loadDevices()
	{
		if (null == deviceListLoader) {
			FsioSessionWrapper host = ((SyncApplication) SyncApplication.getAppContext().getApplicationContext()).getApiClient();
			deviceListLoader = new DeviceListDownloader(host, this);
			deviceListLoader.restart();
		} else {
			// Reuse the running loader
			deviceListLoader.setObserver(this);
		}
		if (!deviceListLoader.isIdle()) {
			// Show progress while the loader is still working.
			setProgressVisible(true);
		}
	}

	/**
	 * Cancels and drops the static loader so the next loadDevices starts a new download; it does
	 * nothing when no loader exists.
	 */
	public static void stopDeviceLoader() {
    	if (null != deviceListLoader) {
    		deviceListLoader.cancel();
    		deviceListLoader = null;
    	}
    }

	private void setProgressVisible(boolean b) {
		Activity activity = getActivity();
		if (null != activity) {
			View progressBar = activity.findViewById(R.id.messagesProgressBar);
			if (null != progressBar) {
				if (b) {
					progressBar.setVisibility(View.VISIBLE);
				} else {
					progressBar.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public final void onOperationSelected(int operation, FragmentActivity activity) {
		// getString and the fragment manager need an attached fragment, so a selection arriving
		// after detach is only logged.
		if (!isAdded()) {
			Logger.warn(TAG, "Fragment not added");
			return;
		}

		Bundle args = new Bundle();

		if (R.string.ACTION_DELETE_TITLE_ANDROID == operation) {
			Logger.debug(TAG, "User wants to delete messages from " + selectedDevice.getName());
			args.putString(BackupOperationConfirmationDialog.TITLE_ARG, getString(R.string.AUTO_BACKUP_DELETE_MESSAGES_TITLE));
			args.putString(BackupOperationConfirmationDialog.BODY_TEXT_ARG, getString(R.string.AUTO_BACKUP_ACCESS_DELETED_MESSAGES_LABEL));
			// The checkbox for turning off SMS backup appears only when deleting this device's
			// messages while backup is on; onToggle receives its state as toggle.
			if (selectedDevice.getName().equals(SyncSettings.getDeviceName())) {
				if (SyncSettings.isBackupEnabled(ContentType.SMS)) {
					args.putString(BackupOperationConfirmationDialog.CHECK_ITEM_TEXT_ARG, getString(R.string.AUTO_BACKUP_DISABLE_MESSAGES_BACKUP_LABEL));
				}
			}
			args.putString(BackupOperationConfirmationDialog.POSITIVE_BUTTON_ARG, getString(R.string.ACTION_DELETE_TITLE_ANDROID));
			args.putString(BackupOperationConfirmationDialog.NEGATIVE_BUTTON_ARG, getString(R.string.CANCEL_ITEM_LABEL));

		} else if (R.string.ACTION_DOWNLOAD_TITLE == operation) {
			Logger.debug(TAG, "User wants to restore messages from " + selectedDevice.getName());
			String restoreNote;
			// From KitKat on, a second line naming the product is appended to the note. Example:
			// with 120 visible messages the first line is the restored-label text formatted with
			// 120.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// In KitKat the messages must be restored to the default SMS application.
				String appNote = getString(R.string.AUTO_BACKUP_MESSAGES_WILL_BE_RESTORED_ADDITIONAL_TEXT_LABEL);
				appNote = String.format(appNote, getString(R.string.PRODUCT_NAME));
				restoreNote = String.format(getString(R.string.AUTO_BACKUP_MESSAGES_WILL_BE_RESTORED_LABEL),selectedDevice.getVisibleMessageCount()) + "\n" + appNote;
			} else {
				restoreNote = String.format(getString(R.string.AUTO_BACKUP_MESSAGES_WILL_BE_RESTORED_LABEL), selectedDevice.getVisibleMessageCount());
			}

			args.putString(BackupOperationConfirmationDialog.TITLE_ARG, getString(R.string.AUTO_BACKUP_RESTORE_MESSAGES_TITLE));
			args.putString(BackupOperationConfirmationDialog.BODY_TEXT_ARG, restoreNote);
			args.putString(BackupOperationConfirmationDialog.POSITIVE_BUTTON_ARG, getString(R.string.ACTION_DOWNLOAD_TITLE));
			args.putString(BackupOperationConfirmationDialog.NEGATIVE_BUTTON_ARG, getString(R.string.CANCEL_ITEM_LABEL));

		} else if (R.string.NOTIFICATION_DOWNLOAD_COMPLETE == operation) {
			// This case is not offered by the operation dialog; finishRestore and onActivityResult
			// call it once a restore completes.
			args.putString(BackupOperationConfirmationDialog.TITLE_ARG, getString(R.string.NOTIFICATION_DOWNLOAD_COMPLETE));
			args.putString(BackupOperationConfirmationDialog.BODY_TEXT_ARG, getString(R.string.AUTO_BACKUP_ACCESS_RESTORED_MESSAGES_LABEL));
			args.putString(BackupOperationConfirmationDialog.NEGATIVE_BUTTON_ARG, getString(R.string.OK));
			// In KitKat the messages must be restored to the default SMS application.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				args.putString(BackupOperationConfirmationDialog.POSITIVE_BUTTON_ARG, getString(R.string.AUTO_BACKUP_ACCESS_RESTORED_MESSAGES_ACTION));
			}
		}

		confirmationDialog = new BackupOperationConfirmationDialog();
		confirmationDialog.setArguments(args);
		confirmationDialog.setListener(this);

		try{
			confirmationDialog.show(getActivity().getSupportFragmentManager(), "restore_confirmation_dlg");
			// Recorded only after show succeeds; when show throws IllegalStateException because
			// state was already saved, the earlier action stays in force.
			restoreAction = operation;
		} catch (IllegalStateException e) {
			Logger.warn(TAG, "Tried to show dialog past onSaveInstanceState");
		}
	}

	@Override
	public final void onToggle(boolean toggle, boolean positive) {
		if (R.string.ACTION_DELETE_TITLE_ANDROID == restoreAction) {
			if (positive) {
				if (toggle) {
					// Backup is switched off before the delete request is sent, so a checked box
					// takes effect even if the delete then fails.
					SyncSettings.setBackupEnabled(ContentType.SMS, false);
				}
				String encodedKey = selectedDevice.getEncodedKey();
				setProgressVisible(true);
				SyncApplication app = (SyncApplication)getActivity().getApplication();
				// The delete runs asynchronously through the API client, and its outcome is
				// delivered to BackendResultListener.
				app.getApiClient().sendRequest(new DeleteFolderRequest(encodedKey), new BackendResultListener(this));
			}
		} else if (R.string.ACTION_DOWNLOAD_TITLE == restoreAction) {
			if (positive) {
				Assert.assertNotNull(selectedDevice);
				// The progress dialog starts at 0 of the visible message count, the same total
				// onJournalProgress later passes on.
				showRestoreProgressDialog(0, selectedDevice.getVisibleMessageCount());
				// The application starts and keeps the fetch, which is what lets onAttach find it
				// again after the fragment is recreated.
				restoreOperation = ((SyncApplication)getActivity().getApplication()).startBackupTask(selectedDevice.getEncodedKey(), this);
				getActivity().sendBroadcast(new Intent(SyncApplication.PAUSE_KEY));
			}
		} else if (R.string.NOTIFICATION_DOWNLOAD_COMPLETE == restoreAction) {
			if (positive) {
				// Open the messaging app.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.putExtra("sms_body", "text");
				intent.setType("vnd.android-dir/mms-sms");
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Logger.error(TAG, "could not start messaging app: " + e);
				}
			}
		}
	}

	/**
	 * Acts only when a fetch is tracked: cancels it, removes the progress dialog and announces the
	 * end. It runs from the progress dialog's button and when the default SMS app switch is
	 * declined.
	 */
	final void cancelRestore() {
		Logger.debug(TAG, "cancelRestore");
		if (null != restoreOperation) {
			restoreOperation.cancel();
			restoreOperation = null;
			SyncDialog.dismissDialog(getFragmentManager(), TAG_RESTORE_DIALOG);
			getActivity().sendBroadcast(new Intent(restoreFinishedAction));
		}
	}

	/**
	 * Nothing is shown while detached; any result from the dialog's listener cancels the restore.
	 */
	final void showRestoreProgressDialog(int progress, int total) {
		if (isAdded()) {
			SyncDialog.showProgress(getActivity(), TAG_RESTORE_DIALOG,
					getString(R.string.AUTO_BACKUP_DOWNLOAD_MESSAGES_LABEL),
					progress, total, new SyncDialog.SyncDialogListener() {

						@Override
						public final void onDialogResult(int action) {
							cancelRestore();
						}});
		}
	}

    private void dismissRestoreDialog() {
    	// Commits allowing state loss, so removal still works when called from onPause or onAttach
    	// after state may have been saved.
    	FragmentManager fm = getFragmentManager();
        Fragment prev = fm.findFragmentByTag(TAG_RESTORE_DIALOG);
        if (prev != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.hide(prev);
            ft.remove(prev);
            ft.commitAllowingStateLoss();
        }
    }

    private void showError(int msgId) {
    	// Logs the message and shows it in a dialog tagged messages.error; when detached it does
    	// neither.
    	if (isAdded()) {
	    	FragmentActivity context = getActivity();
	    	String errorMsg = getString(msgId);
	    	Logger.error(TAG, "Operation failed: " + errorMsg);
	    	if (null != context) {
	    		SyncDialog.showDialog(getActivity(), "messages.error", errorMsg);
	    	}
    	}
    }

    @Override
	public final void onJournalProgress(int progress, int all) {
		// The total comes from selectedDevice rather than from all, so the dialog counts against
		// the visible messages only.
		Logger.verbose(TAG, "progress: " + progress + "/" + selectedDevice.getVisibleMessageCount() + ", all: "+ all);
		handler.post(new ListUpdateRunnable(this, progress, selectedDevice.getVisibleMessageCount()));
	}

    @Override
	public final void onRetrieved(int smsCount) {
    	for (int i = 0; i < smsCount; i++) {
    		AnalyticsWrapper.queueDownload(ContentType.SMS, true);
    	}
    	AnalyticsWrapper.flushDownloadQueue();

		// Get the list of downloaded SMS messages to insert into the local database
		List list = ((SyncApplication)SyncApplication.getAppContext()).getBackupTracker().getMessages();
		// A null or empty list ends the restore directly, so no default-app switch happens.
		if (null != list && list.size() > 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				/**
				 * Let user switch to use our SMS app for a moment to install Android 4.4
				 * and newer downloaded messages.
				 */
				Intent intent = new Intent(getActivity(), ChangeDefaultSmsAppActivity.class);
				intent.setAction("actDefault");

				// onActivityResult answers request code 47806: OK starts the creator task, any
				// other result cancels the restore.
				startActivityForResult(intent, 47806);
			} else {
				startRestoreTask();
			}
		} else {
			finishRestore();
		}
    }

	private void startRestoreTask() {
		// Reads the message list from the backup tracker again, and keeps the task in a static
		// field so onAttach can rebind its listener.
		restoreTask = new SmsCreatorTask(getActivity(), this, ((SyncApplication)SyncApplication.getAppContext()).getBackupTracker().getMessages());
		restoreTask.executeTask(new Void[0]);
	}

	final void finishRestore() {
		// Announces the end first, then either asks to switch the default SMS app back or offers
		// the completion dialog.
		SyncApplication.getAppContext().sendBroadcast(new Intent(restoreFinishedAction));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ChangeDefaultSmsAppActivity.isOwnAppDefault()) {
			// Our product app has been set to the default. So ask to change back.
			ResultReceiver resultReceiver = new ResultReceiver(null){
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					// Result code 4112 from the notification dialog triggers resetDefaultSmsApp;
					// other codes go to the base class.
					if (4112 == resultCode) {
						resetDefaultSmsApp();
					} else {
						super.onReceiveResult(resultCode, resultData);
					}
				}
			};

			Activity activity = getActivity();
			if (null != activity) {
				Intent intent = DialogActivity.createNotificationIntent(getActivity(), getString(R.string.AUTO_BACKUP_DOWNLOAD_MESSAGES_DOWNLOADED_TITLE_ANDROID), getString(R.string.AUTO_BACKUP_MESSAGES_RESTORED_LABEL), resultReceiver);
				startActivity(intent);
			}
		} else {
			// Let the user open the downloaded messages in the Messages app.
			if (null != getActivity()) {
				onOperationSelected(R.string.NOTIFICATION_DOWNLOAD_COMPLETE, getActivity());
			}
		}
		// Runs in both branches, so the progress dialog is removed and the fetch forgotten however
		// the completion is presented.
		dismissRestoreDialog();
		restoreOperation = null;
	}

    @Override
	public final void onError() {
    	// One failed download event is recorded, whatever the number of messages.
    	AnalyticsWrapper.queueDownload(ContentType.SMS, false);
    	AnalyticsWrapper.flushDownloadQueue();

    	SyncApplication.getAppContext().sendBroadcast(new Intent(restoreFinishedAction));

    	dismissRestoreDialog();
    	restoreOperation = null;
    	showError(R.string.ERROR_MESSAGE_DOWNLOAD_FAILED_LABEL);
    }

    @Override
	public final void onCancelled() {
		// Dereferences getActivity directly, so this callback needs an attached fragment.
		getActivity().sendBroadcast(new Intent(restoreFinishedAction));

		restoreOperation = null;

    	// Cancel the SMS restore to our database if it is pending.
    	if (null != restoreTask) {
    		restoreTask.cancel(true);
    	}
    	// Called on every cancel; below KitKat resetDefaultSmsApp does nothing.
    	resetDefaultSmsApp();
    }

    final void resetDefaultSmsApp() {
		// Request code 48826 is answered in onActivityResult; without an activity the reset is
		// only logged and not retried.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Our product app has been set to the default. So restore back.
			Activity activity = getActivity();
			if (null != activity) {
				Intent intent = new Intent(activity, ChangeDefaultSmsAppActivity.class);
				intent.setAction("restore");
				startActivityForResult(intent, 48826);
			} else {
				Logger.debug(TAG, "Could not reset SMS app at this time, no activity.");
			}
		}
    }

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes are sent only on KitKat and later, so earlier versions return here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}

		if (47806 == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				startRestoreTask();
			} else {
				cancelRestore();
			}
		} else if (48826 == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				onOperationSelected(R.string.NOTIFICATION_DOWNLOAD_COMPLETE, getActivity());
			} else {
				// If the previous default app is still installed, a decline calls
				// resetDefaultSmsApp again, so the request repeats until the user accepts or that
				// app is gone.
				if (ChangeDefaultSmsAppActivity.isOwnAppDefault()){
					// Default SMS app is still our product app, but user declined to set back.
					if (ChangeDefaultSmsAppActivity.isAppInstalled(SyncSettings.getPreviousDefaultSmsApp())) {
						Logger.debug(TAG, "Previous default messaging application still exists but user declined the switch back.");
						resetDefaultSmsApp();
					} else {
						// The previous default cannot be restored anymore, so just inform the user.
						Logger.debug(TAG, "Previous default messaging application does not exist anymore.");
						String title = getString(R.string.ERROR_MESSAGES_NO_SMS_APP_TITLE_ANDROID);
						String message = String.format(getString(R.string.ERROR_MESSAGES_NO_SMS_APP_LABEL), getString(R.string.PRODUCT_NAME));
						Intent intent = DialogActivity.createDetailedErrorIntent(getActivity(), title, message, (String) null);

						startActivity(intent);
					}
				} else {
					// Reached when this app is no longer the default after a non-OK result; the
					// completion dialog is offered only while a fetch is still tracked.
					if (null != restoreOperation) {
						onOperationSelected(R.string.NOTIFICATION_DOWNLOAD_COMPLETE, getActivity());
					}
				}

			}
		}
	}

	@Override
	public final void onResume()
	{
		super.onResume();

		// Hides any notification left by an earlier load failure before refreshing.
		showNotification(-1);
		if (null != ownDeviceStatusView) {
			ownDeviceStatusView.updateViews();
		}

		refresh(false, false);

		Activity a = getActivity();
        // Title and sidebar are set only when hosted by MainActivity; the action bar also needs
        // its static state helper.
        if (a instanceof MainActivity) {
            ActionsMenuController aserv = MainActivity.getStateHelper();
            if (null != aserv) {
                aserv.setTitle(a.getString(R.string.SIDEBAR_MESSAGES_TITLE), -1);
                aserv.showDefaultBar();
            }
            ((MainActivity) a).selectSidebarIndex(R.string.SIDEBAR_MESSAGES_TITLE);
        }
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		// The restore progress dialog is removed on pause and is not re-shown in onResume.
		dismissRestoreDialog();
	}

    @Override
	public final void onStop()
    {
        super.onStop();
        // Pairs with the registration in onStart; both progress listeners are cleared here too.
        getActivity().unregisterReceiver(errorReceiver);
        // Set again in onStart().
        BackupService.getInstance().setProgressListener(null);
        BackupScannerService.getInstance().setProgressListener(null);
    }

    @Override
	public final void onDetach()
    {
    	// Only unbinds the observer; the download keeps running, and the next instance's
    	// loadDevices picks it up.
    	if (null != deviceListLoader) {
    		deviceListLoader.setObserver(null);
    	}
    	super.onDetach();
    }

	@Override
	public final void refresh(boolean resetScroll, boolean all)
	{
		super.refresh(resetScroll, all);

		// Device views are rebuilt only once the views have been initialized
		if (deviceListLoader != null && devicesLayout != null) {
			devicesLayout.removeAllViews();
			devicesByName.clear();
			final FragmentActivity activity = getActivity();
			if (null == activity) {
				Logger.debug(TAG, "Refresh called but we have no activity reference, so ignoring.");
			} else {
				for (Iterator iterator = devices.iterator(); iterator.hasNext();) {
					DeviceFolder device = (DeviceFolder) iterator.next();
					String name = device.getName();
					if (SyncSettings.getDeviceName().equals(name)) {
						// Show own device separately
						if ((device.getVisibleMessageCount() > 0) || SyncSettings.isBackupEnabled(ContentType.SMS)){ // show also when SMS is being backed up and we don't have files
							ownDeviceStatusView.setVisibility(View.VISIBLE);
							ownDeviceStatusView.setDevice(device);
							RelativeLayout ownDevice = (RelativeLayout)ownDeviceStatusView.findViewById(R.id.contactsDeviceLayout);
							ownDevice.setOnClickListener(new SelectedItemClickListener(this, device));
						} else {
							ownDeviceStatusView.setVisibility(View.GONE);
						}
					} else {
						// Other devices with no visible messages get no row and no entry in
						// devicesByName.
						if (device.getVisibleMessageCount() > 0) {
							ContactsDeviceStatusView statusView = new ContactsDeviceStatusView(activity, null);
							statusView.showMessages();
							statusView.setDevice(device);
							RelativeLayout clickableLayout = (RelativeLayout)statusView.findViewById(R.id.contactsDeviceLayout);
							clickableLayout.setOnClickListener(deviceClickListener);
							clickableLayout.setTag(name);
							devicesByName.put(name, device);
							devicesLayout.addView(statusView);
						}
					}
				}
			}
		}
		// The other-devices title and divider show only when at least one other device row was
		// added.
		if ((null != otherDevicesTitle) && (null != devices) && !devicesByName.isEmpty()){
			otherDevicesTitle.setVisibility(View.VISIBLE);
			titleDivider.setVisibility(View.VISIBLE);
		} else {
			if (null != otherDevicesTitle) {
				otherDevicesTitle.setVisibility(View.GONE);
				titleDivider.setVisibility(View.GONE);
			}

		}

		if (null != notBackedUpInfo) {
			// The not-backed-up hint is shown exactly when SMS backup is off.
			if (SyncSettings.isBackupEnabled(ContentType.SMS)) {
				notBackedUpInfo.setVisibility(View.GONE);
			} else {
				notBackedUpInfo.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public final void onDevicesLoaded(List deviceList) {
		Assert.assertNotNull(deviceList);
		Logger.debug(TAG , "onDeviceList, items: " + deviceList.size());
		// Stored even when detached, so a later refresh uses the new list.
		devices = deviceList;

		// Check if the fragment has been detached.
		if (null != getActivity()) {
			setProgressVisible(false);
			refresh(false, false);
		}
		// Cleared after the refresh above so that refresh still rebuilds the rows; the next
		// loadDevices then starts a new download.
		deviceListLoader = null;
	}

	@Override
	public final void onDevicesLoadFailed(List deviceList, IOException exception) {
		FragmentActivity a = getActivity();
		Logger.error(TAG, "onDeviceListFailed, ex: " + exception);
		// Cleared before refresh, so that refresh skips the row rebuild; the rows are removed
		// below in any case.
		deviceListLoader = null;
		devices = deviceList;

		if (null != a){
			setProgressVisible(false);

			refresh(false, false);

			// The notification tells apart being offline from the service being unreachable.
			if (OfflineState.isOffline()) {
				showNotification(R.string.MESSAGES_MESSAGES_NOT_AVAILABLE_WHILE_OFFLINE_LABEL);
			} else {
				showNotification(R.string.HOST_SERVICE_UNAVAILABLE);
			}
		}
		// Cleanup runs even when detached, leaving no stale other-device rows or map entries.
		if (null != devicesLayout) {
			devicesLayout.removeAllViews();
		}
		if (null != otherDevicesTitle) {
			otherDevicesTitle.setVisibility(View.GONE);
		}
		if (null != titleDivider) {
			titleDivider.setVisibility(View.GONE);
		}
		devicesByName.clear();
	}

	@Override
	public final void onCreated() {
		// Creator task callbacks post runnables to the handler instead of touching views on the
		// calling thread.
		handler.post(new RestoreCheckRunnable(this));
	}

	@Override
	public final void onFailed() {
    	handler.post(new RestoreDialogRunnable(this));
	}

	@Override
	public final void onProgress(int progress) {
		handler.post(new TaskCountRunnable(this, progress));
	}
}
