/*
 * Runs the contacts screen. It downloads the account's device list, shows this phone's row plus a
 * row for each other device that has backed-up contacts, and offers delete and restore per device.
 * onStart wires views, listeners and the download, and onDevicesLoaded or onDevicesLoadFailed then
 * redraws through refresh. A chosen operation passes from the selection dialog to
 * onOperationSelected, which opens a confirmation dialog and records pendingAction, and then to
 * onToggle, which sends the delete request or starts the restore. Restore progress, completion and
 * failure come back through onProgress, onBatchDone and onError.
 */
package com.telteno.mobile.sync.contacts;

import android.accounts.Account;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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
import com.telteno.mobile.backend.media.request.DeleteContactsRequest;
import com.telteno.mobile.sync.ActionsMenuController;
import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.MainFragment;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.backup.BackupScannerService;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.backup.BackupSyncAccount;
import com.telteno.mobile.sync.backup.JournalCallback;
import com.telteno.mobile.sync.backup.contacts.ContactBackupController;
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

public class ContactsFragment extends MainFragment 
	implements JournalCallback, BooleanPairListener, OperationCallback, DeviceListObserver {

	private LinearLayout devicesLayout;
	ContactsDeviceStatusView ownDeviceStatus;
	private View otherDevicesTitle;
	private View titleDivider;
	private View notBackedUpInfo;

	/**
	 * Maps the name of each other device shown as a row to its DeviceFolder; the row carries the
	 * same name as its tag. Cleared whenever the rows are rebuilt.
	 */
	final HashMap deviceViews = new HashMap();
	/**
	 * Last list delivered by the downloader; it starts empty, so refresh has nothing to draw
	 * before the first load.
	 */
	private List deviceList = new ArrayList(0);
	
	/**
	 * Device that the operation dialogs act on. It is static, so it is shared by all instances and
	 * must be set before showOperationSelectionDialog or the operation handlers run.
	 */
	static DeviceFolder selectedDevice;
	
	/**
	 * Kept so BackupStateListener can dismiss these dialogs when a backup of this phone starts;
	 * onAttach reattaches them after recreation.
	 */
	OperationSelectionDialogFragment operationDialog;
	BackupOperationConfirmationDialog confirmationDialog;
	
	/**
	 * Shared download task; null means no download is running or attached. onDevicesLoaded and
	 * onDevicesLoadFailed clear it.
	 */
	private static DeviceListDownloader deviceListTask;
	
	/**
	 * True when selectedDevice is this phone; set by showOperationSelectionDialog and read by
	 * BackupStateListener.
	 */
	boolean isOwnDevice;
	/**
	 * Running restore, also held by the application so that onAttach can pick it up again.
	 */
	ContactBackupController restoreTask;
	/**
	 * Total shown in the restore progress dialog, taken from the device's visible contact count
	 * when the restore starts.
	 */
	private static int restoreContactCount;
	/**
	 * String id of the operation whose confirmation dialog was last shown; onToggle acts on it.
	 * Being static, it outlives fragment recreation.
	 */
	private static int pendingAction;

	/**
	 * One listener shared by every other-device row; the rows differ only by their name tag.
	 */
	private final ContactTagClickListener deviceClickListener = new ContactTagClickListener(this);
	private final ConnectionReceiver errorReceiver = new ConnectionReceiver(this);

	// Offers delete and restore for the selected device; refused for the own device while it is being backed up
	final void showOperationSelectionDialog() {
		// This phone's own entry is recognised by its name matching the local device name.
		if (SyncSettings.getDeviceName().equals(selectedDevice.getName())) {
			if (BackupService.getInstance().getState().equals(SyncState.BACKING_UP_CONTACTS)
					|| BackupScannerService.getInstance().getState().equals(SyncState.SCANNING_CONTACTS)) {
				Logger.debug("ContactsFragment",
						"refusing to open operation selection dialog for own device while backup is ongoing");
				return;
			}
			isOwnDevice = true;
		} else {
			isOwnDevice = false;
		}
		String title = String.format(getString(R.string.AUTO_BACKUP_CONTACTS_FROM_TITLE),
				selectedDevice.getDisplayName(getActivity()));
		// Operations are passed as string resource ids, and the chosen id comes back in
		// onOperationSelected.
		ArrayList<Integer> operations = new ArrayList<Integer>();
		operations.add(Integer.valueOf(R.string.ACTION_AUTO_BACKUP_CONTACTS_DELETE_TITLE_ANDROID));
		operations.add(Integer.valueOf(R.string.ACTION_AUTO_BACKUP_RESTORE_CONTACTS_TITLE));
		Bundle args = new Bundle();
		args.putString(OperationSelectionDialogFragment.TITLE_ARGUMENT, title);
		args.putIntegerArrayList(OperationSelectionDialogFragment.OPERATION_STRING_IDS_ARGUMENT, operations);
		operationDialog = new OperationSelectionDialogFragment();
		// setOperationListener is static, so onAttach calls it again for a dialog restored after
		// recreation.
		OperationSelectionDialogFragment.setOperationListener(this);
		operationDialog.setArguments(args);
		operationDialog.show(getActivity().getSupportFragmentManager(), "operation_selection_dlg");
	}
	final void showDeleteFailedError() {
		showErrorDialog(R.string.ERROR_CONTACTS_DELETE_FAILED_TITLE);
	}
	final void hideProgressBar() {
		setProgressBarVisible(false);
	}
	/**
	 * Cancels a running restore and drops the reference; a second call does nothing.
	 */
	final void cancelRestore() {
		Logger.debug("ContactsFragment", "cancelRestore");
		if (restoreTask != null) {
			restoreTask.cancel(); 
			restoreTask = null;
		}
	}
	final void hideNotificationText() {
		// -1 is the value showNotificationText treats as hide.
		showNotificationText(-1);
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.contacts, null);
	}
	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);

		// Dialogs restored by the fragment manager after recreation are found by tag and pointed
		// back at this instance.
		operationDialog = (OperationSelectionDialogFragment)
				getActivity().getSupportFragmentManager().findFragmentByTag("operation_selection_dlg");
		if (operationDialog != null) {
			OperationSelectionDialogFragment.setOperationListener(this);
		}
		confirmationDialog = (BackupOperationConfirmationDialog)
				getActivity().getSupportFragmentManager().findFragmentByTag("restore_confirmation_dlg");
		if (confirmationDialog != null) {
			confirmationDialog.setListener(this);
		}
		// Any old restore progress dialog is closed; the next onProgress call from a running
		// restore shows it again.
		dismissRestoreDialog();
		// A restore started earlier is kept by the application, so it is told to report to this
		// instance.
		restoreTask = ((SyncApplication) getActivity().getApplication()).getSmsBackupTask();
		if (restoreTask != null) {
			restoreTask.setObserver(this);
		}
	}
	@Override
	public final void onStart() {
		super.onStart();

		FragmentActivity activity = getActivity();

		// Views are looked up in the activity, so the fragment's layout must already be attached
		// by onStart.
		ownDeviceStatus = (ContactsDeviceStatusView) activity.findViewById(R.id.contactsOwnDevice);
		devicesLayout = (LinearLayout) activity.findViewById(R.id.contactsDevicesLayout);
		otherDevicesTitle = activity.findViewById(R.id.contactsOtherDevicesTitle);
		titleDivider = activity.findViewById(R.id.contactsTitleDivider);
		notBackedUpInfo = activity.findViewById(R.id.contactsNotBackedupInfo);
		notBackedUpInfo.setOnClickListener(new AutoBackupSettingsClickListener(this));
		
		// Unregistered in onStop().
		activity.registerReceiver(errorReceiver, new IntentFilter("com.telteno.mobile.sync.ERROR_BROADCAST"));
		
		loadDeviceList();
		
		// Listeners are replaced on each start and cleared in onStop, so progress reaches only a
		// started fragment.
		BackupService.getInstance().setProgressListener(new BackupStateListener(this));
		BackupScannerService.getInstance().setProgressListener(new ContactsStateListener(this));
		
		SyncState backupState = BackupService.getInstance().getState();
		SyncState scannerState = BackupScannerService.getInstance().getState();
		// This phone's row starts as updating if either a contacts backup or a contacts scan is
		// running.
		boolean status = backupState.equals(SyncState.BACKING_UP_CONTACTS) 
				|| scannerState.equals(SyncState.SCANNING_CONTACTS);
		ownDeviceStatus.setUpdating(status);
	}
	@Override
	public final void onResume() {
		super.onResume();
		
		// Hides any message left from an earlier failed load.
		showNotificationText(-1);
		if (ownDeviceStatus != null) {
			ownDeviceStatus.updateViews();
		}
		
		refresh(false, false);
		
		final Activity activity = getActivity();
		if (activity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) activity;
			ActionsMenuController stateHelper = MainActivity.getStateHelper();
			if (null != stateHelper) {
				stateHelper.setTitle(activity.getString(R.string.SIDEBAR_CONTACTS_TITLE), -1);
				stateHelper.showDefaultBar();
			}
			mainActivity.selectSidebarIndex(R.string.SIDEBAR_CONTACTS_TITLE);
		}
	}
	@Override
	public final void refresh(boolean animate, boolean addItems) {
		super.refresh(animate, addItems);
		
		// Clear the current device list
		if (deviceListTask != null && devicesLayout != null) {
			// Reached only while a download task is set. onDevicesLoaded calls refresh before
			// clearing the task, so this is where loaded rows get rebuilt.
			devicesLayout.removeAllViews();
			deviceViews.clear();

			final FragmentActivity activity = getActivity();
			if (activity == null) {
				Logger.debug("ContactsFragment", 
						"Refresh called but we have no activity reference, so ignoring.");
			} else {
				Iterator it = deviceList.iterator();
				while (it.hasNext()) {
					DeviceFolder device = (DeviceFolder) it.next();

					String name = device.getName();
					if (SyncSettings.getDeviceName().equals(name)) {
						// This phone's row is shown if it has backed-up contacts or if contacts
						// backup is on, and is hidden otherwise.
						if (device.getVisibleContactCount() > 0 || SyncSettings.isBackupEnabled(ContentType.CONTACTS)) {
							ownDeviceStatus.setVisibility(View.VISIBLE);
							
							ownDeviceStatus.setDevice(device);
							final RelativeLayout item = 
									(RelativeLayout) ownDeviceStatus.findViewById(R.id.contactsDeviceLayout);
							// This phone's row gets a listener bound to this device directly,
							// unlike the tag-based listener of the other rows.
							item.setOnClickListener(new ContactItemClickListener(this, device));
						} else {
							ownDeviceStatus.setVisibility(View.GONE);
						}
					} else {
						// Other devices with no visible contacts get no row.
						if (device.getVisibleContactCount() > 0) {
							
							final ContactsDeviceStatusView contactDeviceView =
									new ContactsDeviceStatusView(activity, null);
							final RelativeLayout item =
									(RelativeLayout) contactDeviceView.findViewById(R.id.contactsDeviceLayout);
							
							contactDeviceView.setDevice(device);
							item.setOnClickListener(deviceClickListener);
							// The tag carries the device name, which is also the key into
							// deviceViews.
							item.setTag(name);
							deviceViews.put(name, device);
		
							devicesLayout.addView(contactDeviceView);
						}
					}
				}
			}
		}
		if (otherDevicesTitle != null) {
			// The other-devices title and divider show only when at least one other-device row was
			// added.
			if (deviceList == null || deviceViews.isEmpty()) {
				otherDevicesTitle.setVisibility(View.GONE);
				titleDivider.setVisibility(View.GONE);
			} else {
				otherDevicesTitle.setVisibility(View.VISIBLE);
				titleDivider.setVisibility(View.VISIBLE);
			}
		}
		if (notBackedUpInfo != null) {
			// The hint that links to settings shows only while contacts backup is off.
			if (SyncSettings.isBackupEnabled(ContentType.CONTACTS)) {
				notBackedUpInfo.setVisibility(View.GONE);
			} else {
				if (notBackedUpInfo.getVisibility() != View.VISIBLE) {
					notBackedUpInfo.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	@Override
	public final void onStop() {
		super.onStop();
		
		FragmentActivity activity = getActivity();
		// Pairs with the registration in onStart.
		activity.unregisterReceiver(errorReceiver);
		// Set again in onStart().
		BackupService.getInstance().setProgressListener(null);
		BackupScannerService.getInstance().setProgressListener(null);
	}
	@Override
	public final void onDetach() {
		if (deviceListTask != null) {
			// The task is static and can outlive this fragment, so its callbacks are cut off
			// before detaching.
			deviceListTask.setObserver(null);
		}
		super.onDetach();
	}

	@Override
	public final void onDevicesLoaded(List deviceList) {
		junit.framework.Assert.assertNotNull(deviceList);

		Logger.debug("ContactsFragment", "onDeviceList, items: " + deviceList.size());

		this.deviceList = deviceList;
		FragmentActivity activity = getActivity();
		if (activity != null) {
			setProgressBarVisible(false);

			// refresh runs while deviceListTask is still set, so the rows are rebuilt from the new
			// list.
			refresh(false, false);
		}
		// Cleared last, so the next loadDeviceList starts a new download.
		deviceListTask = null;
	}
	@Override
	public final void onDevicesLoadFailed(List deviceList, IOException ex) {
		FragmentActivity activity = getActivity();
		Logger.error("ContactsFragment", "onDeviceListFailed, ex: " + ex);
		// Cleared before refresh runs, so refresh skips rebuilding rows; the old rows are removed
		// further down.
		deviceListTask = null;
		this.deviceList = deviceList;
		if (activity != null) {
			setProgressBarVisible(false);

			refresh(false, false);
			// The message tells being offline apart from the service failing.
			if (OfflineState.isOffline()) {
				showNotificationText(R.string.CONTACTS_CONTACTS_NOT_AVAILABLE_WHILE_OFFLINE_LABEL);
			} else {
				showNotificationText(R.string.HOST_SERVICE_UNAVAILABLE);
			}
		}
		if (devicesLayout != null) {
			devicesLayout.removeAllViews();
		}
		if (otherDevicesTitle != null) {
			otherDevicesTitle.setVisibility(View.GONE);
		}
		if (titleDivider != null) {
			titleDivider.setVisibility(View.GONE);
		}
		deviceViews.clear();
	}
	private void showNotificationText(int resId) {
		TextView notificationText = null;
		Activity activity = getActivity();
		if (activity != null) {
			notificationText = (TextView) activity.findViewById(R.id.contactsNotificationText);
			if (notificationText != null) {
				// -1 hides the text; any other value is a string resource to show.
				if (-1 == resId) {
					notificationText.setVisibility(View.GONE);
				} else {
					notificationText.setText(resId);
					notificationText.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	final void loadDeviceList() {
		// With no task, a new download starts. An existing task is reused and only gets this
		// fragment as its observer again.
		if (deviceListTask == null) {
			SyncApplication application = (SyncApplication) SyncApplication.getAppContext().getApplicationContext();
			FsioSessionWrapper sessionWrapper = application.getApiClient();
			deviceListTask = new DeviceListDownloader(sessionWrapper, this);
			deviceListTask.restart();
		} else {
			deviceListTask.setObserver(this);
		}
		// A task that has already finished shows no progress bar.
		if (!deviceListTask.isIdle()) {
			setProgressBarVisible(true);
		}
	}
	/**
	 * Static so BackupStateListener can make the next loadDeviceList start a fresh download after
	 * a backup completes.
	 */
	public static void cancelDeviceListLoad() {
		if (deviceListTask != null) {
			deviceListTask.cancel();
			deviceListTask = null;
		}
	}
	private void setProgressBarVisible(boolean visible) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			Logger.debug("ContactsFragment", "Activity was null at setProgressBarVisibility, not able to change visibility to: " + visible);
		} else {
			View progressView = activity.findViewById(R.id.contactsProgressBar);
			if (progressView == null) {
				Logger.debug("ContactsFragment", "Progress view was null at setProgressBarVisibility, not able to change visibility to: " + visible);
			} else {
				if (visible) {
					progressView.setVisibility(View.VISIBLE);
				} else {
					progressView.setVisibility(View.GONE);
				}
			}
		}
	}
	@Override
	public final void onOperationSelected(int operationId, FragmentActivity activity) {
		// Dialog callbacks can arrive after the fragment was removed, and nothing is shown then.
		if (!isAdded()) {
			Logger.warn("ContactsFragment", "Fragment not added");
		} else {
			Bundle args = new Bundle();
			if (R.string.ACTION_AUTO_BACKUP_CONTACTS_DELETE_TITLE_ANDROID == operationId) {
				Logger.debug("ContactsFragment", "User wants to delete backed up contacts from " + selectedDevice.getName());
				args.putString(BackupOperationConfirmationDialog.TITLE_ARG,
						getString(R.string.AUTO_BACKUP_DELETE_CONTACTS_TITLE));
				args.putString(BackupOperationConfirmationDialog.BODY_TEXT_ARG,
						getString(R.string.AUTO_BACKUP_ACCESS_DELETED_CONTACTS_LABEL));
				// The option to also turn off contacts backup is offered only for this phone while
				// its backup is on; onToggle acts on it through secondaryToggle.
				if (selectedDevice.getName().equals(SyncSettings.getDeviceName())
						&& SyncSettings.isBackupEnabled(ContentType.CONTACTS)) {
					args.putString(BackupOperationConfirmationDialog.CHECK_ITEM_TEXT_ARG,
							getString(R.string.AUTO_BACKUP_DISABLE_CONTACTS_BACKUP_LABEL));
				}
				args.putString(BackupOperationConfirmationDialog.POSITIVE_BUTTON_ARG, 
						getString(R.string.ACTION_AUTO_BACKUP_CONTACTS_DELETE_TITLE_ANDROID));
				args.putString(BackupOperationConfirmationDialog.NEGATIVE_BUTTON_ARG,
						getString(R.string.CANCEL_ITEM_LABEL));
			} else if (R.string.ACTION_AUTO_BACKUP_RESTORE_CONTACTS_TITLE == operationId) {
				Logger.debug("ContactsFragment", "User wants to restore backed up contacts from " + selectedDevice.getName());
				int visibleContactCount = selectedDevice.getVisibleContactCount();
				String format = getString(R.string.AUTO_BACKUP_CONTACTS_WILL_BE_RESTORED_LABEL);
				// For example, with 42 visible contacts the count 42 is filled into the restore
				// label.
				String bodyText = String.format(format, visibleContactCount);
				args.putString(BackupOperationConfirmationDialog.TITLE_ARG, 
						getString(R.string.AUTO_BACKUP_RESTORE_CONTACTS_TITLE));
				args.putString(BackupOperationConfirmationDialog.BODY_TEXT_ARG, bodyText);
				args.putString(BackupOperationConfirmationDialog.POSITIVE_BUTTON_ARG, 
						getString(R.string.ACTION_AUTO_BACKUP_RESTORE_CONTACTS_TITLE));
				args.putString(BackupOperationConfirmationDialog.NEGATIVE_BUTTON_ARG,
						getString(R.string.CANCEL_ITEM_LABEL));
			} else if (R.string.NOTIFICATION_DOWNLOAD_COMPLETE == operationId) {
				// This id is not offered in the selection dialog; onBatchDone passes it to
				// announce a finished restore.
				args.putString(BackupOperationConfirmationDialog.TITLE_ARG, 
						getString(R.string.NOTIFICATION_DOWNLOAD_COMPLETE));
				args.putString(BackupOperationConfirmationDialog.BODY_TEXT_ARG, 
						getString(R.string.AUTO_BACKUP_ACCESS_RESTORED_CONTACTS_LABEL));
				args.putString(BackupOperationConfirmationDialog.POSITIVE_BUTTON_ARG, 
						getString(R.string.AUTO_BACKUP_ACCESS_RESTORED_CONTACTS_ACTION));
				args.putString(BackupOperationConfirmationDialog.NEGATIVE_BUTTON_ARG,
						getString(R.string.OK));
			}
			BackupOperationConfirmationDialog dialog = new BackupOperationConfirmationDialog();
			dialog.setArguments(args);
			dialog.setListener(this);
			try {
				dialog.show(getActivity().getSupportFragmentManager(), "restore_confirmation_dlg");
				// Recorded only after the dialog is shown, so a failed show keeps the previous
				// pending action.
				pendingAction = operationId;
			} catch (IllegalStateException ex) {
				Logger.warn("ContactsFragment", "Tried to show dialog past onSaveInstanceState");
			}
		}
	}
	@Override
	public final void onToggle(boolean secondaryToggle, boolean positiveSelected) {
		// Dispatches on the operation confirmed in the last dialog; a negative answer does nothing
		// for any of them.
		if (R.string.ACTION_AUTO_BACKUP_CONTACTS_DELETE_TITLE_ANDROID == pendingAction) {
			if (positiveSelected) {
				if (secondaryToggle) {
					// Turning off backup also stops automatic sync of the contacts authority for
					// the backup account, if that sync was on.
					SyncSettings.setBackupEnabled(ContentType.CONTACTS, false);
					Account account = BackupSyncAccount.getOrCreateAccount(getActivity());
					if (account != null
							&& ContentResolver.getSyncAutomatically(account, "com.android.contacts")) {
						ContentResolver.setSyncAutomatically(account, "com.android.contacts", false);
					}
				}
				String encoded = selectedDevice.getEncodedKey();
				setProgressBarVisible(true);
				SyncApplication application = (SyncApplication) getActivity().getApplication();
				FsioSessionWrapper sessionWrapper = application.getApiClient();
				// The delete runs through the API session, and SyncResultListener receives its
				// outcome.
				sessionWrapper.sendRequest(new DeleteContactsRequest(encoded), new SyncResultListener(this));
			}
		} else if (R.string.ACTION_AUTO_BACKUP_RESTORE_CONTACTS_TITLE == pendingAction) {
			if (positiveSelected) {
				junit.framework.Assert.assertNotNull(selectedDevice);
				
				String encoded = selectedDevice.getEncodedKey();
				int visibleContactCount = selectedDevice.getVisibleContactCount();
				// Stored as the fixed total for every progress update of this restore.
				restoreContactCount = visibleContactCount;
				// The progress dialog opens at 0 of the total before the task starts.
				showRestoreDialog(0, restoreContactCount);
			    SyncApplication application = (SyncApplication) getActivity().getApplication();
			    // Started through the application so the task is held there and can be reattached
			    // in onAttach.
			    restoreTask = application.startSmsBackupTask(encoded, this);
			}
		} else if (R.string.NOTIFICATION_DOWNLOAD_COMPLETE == pendingAction) {
			if (positiveSelected) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opens the contacts app on the people list; if no app handles it, the failure is
				// only logged.
				intent.setData(Uri.parse("content://contacts/people/"));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					Logger.error("ContactsFragment", "could not start contacts app: " + ex);
				}
			}
		}
	}
	private void showRestoreDialog(int done, int total) {
		try {
			// Always uses the same tag, which dismissRestoreDialog uses to close the dialog.
			SyncDialog.showProgress(getActivity(), "com.telteno.sync.Dialog.contact.restore", 
					getString(R.string.AUTO_BACKUP_DOWNLOAD_CONTACTS_LABEL), done, total, 
					new SyncDialog.SyncDialogListener() {
						@Override
						public final void onDialogResult(int response) {
							// Any result from the progress dialog cancels the restore.
							cancelRestore();
						}
					});
		} catch (IllegalStateException ex) {
			// Thrown when the fragment manager cannot show a dialog after state is saved; the
			// dialog update is skipped.
			ex.printStackTrace();
		}
	}
	private void dismissRestoreDialog() {
		try {
			SyncDialog.dismissDialog(getFragmentManager(), "com.telteno.sync.Dialog.contact.restore");
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}
	private void showErrorDialog(int resId) {
		try {
			SyncDialog.showDialog(getActivity(), "contacts.error", getString(resId));
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final void onProgress(int progress, int items) {
		// The total is the count stored when the restore started, not the items value reported
		// here.
		int total = restoreContactCount;
		Logger.verbose("ContactsFragment", "progress: " + progress + "/" + total + ", all: " + items);
		showRestoreDialog(progress, total);
	}
	@Override
	public final void onBatchDone(int batchId) {
		// Queues one successful download event per restored contact and then flushes once; for
		// example, 3 restored contacts queue 3 events.
		int restoredCount = restoreTask.getRestoredCount();
		for (int i = 0; i < restoredCount; i++) {
			AnalyticsWrapper.queueDownload(ContentType.CONTACTS, true);
		}
		AnalyticsWrapper.flushDownloadQueue();
		dismissRestoreDialog();
		restoreTask = null;
		// Reuses the confirmation flow to show the completion dialog, whose positive button opens
		// the contacts app.
		onOperationSelected(R.string.NOTIFICATION_DOWNLOAD_COMPLETE, getActivity());
	}
	@Override
	public final void onError(Exception e) {
		// A failed restore counts as one failed download event, whatever the number of contacts.
		AnalyticsWrapper.queueDownload(ContentType.CONTACTS, false);
		AnalyticsWrapper.flushDownloadQueue();
		dismissRestoreDialog();
		restoreTask = null;
		showErrorDialog(R.string.ERROR_CONTACT_DOWNLOAD_FAILED_LABEL);
	}
}
