/*
 * Runs the first-setup backup wizard: the user names this device and picks which content types to
 * back up, while counts of photos, videos, SMS and contacts are shown to help them decide.
 * onResume starts the background counts, which report back through the BackupView callbacks and
 * the count listeners. On continue, onClick validates the name and restarts a
 * DeviceListDownloader. Its observer callbacks check the name against existing device folders,
 * create a "Web" device folder first when none has the web platform, and then send the create
 * request for this device. saveSettingsAndFinish stores the checkbox choices and moves on to
 * StartupActivity.
 */
package com.telteno.mobile.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.devicefolder.CreateDeviceFolderRequest;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.backend.devicefolder.DeviceFolderMetadata;
import com.telteno.mobile.backend.devicefolder.DevicePlatform;
import com.telteno.mobile.backend.devicefolder.FolderType;
import com.telteno.mobile.error.ApplicationSyncError;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.sync.backup.BackupSyncAccount;
import com.telteno.mobile.sync.backup.cache.BackupFolder;
import com.telteno.mobile.sync.backup.cache.BackupStats;
import com.telteno.mobile.sync.backup.cache.BackupView;
import com.telteno.mobile.sync.backup.cache.FileScanner;
import com.telteno.mobile.sync.backup.cache.ScanConfig;
import com.telteno.mobile.sync.backup.contacts.ContactScanTask;
import com.telteno.mobile.sync.backup.sms.MailFolder;
import com.telteno.mobile.sync.backup.sms.SmsCountTask;
import com.telteno.mobile.sync.util.DeviceListDownloader;
import com.telteno.mobile.sync.util.DeviceListObserver;
import com.telteno.mobile.sync.util.FileNameValidator;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;
import com.telteno.mobile.sync.util.ViewTint;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import junit.framework.Assert;

/**
 * The activity is itself the click listener, scan view, Refreshable and device-list observer, so
 * every callback works on this instance's fields.
 */
public class AutoBackupWizardActivity extends FragmentActivity implements
        View.OnClickListener, BackupView, Refreshable, DeviceListObserver {

	/**
	 * Tag for the error dialog, built from the Package's toString plus a fixed suffix so the
	 * dialog can be found and replaced by tag.
	 */
	final static String dialogTag = AutoBackupWizardActivity.class.getPackage()
			+ ".AutoBackupWizardActivity.DIALOG_TAG";
	/**
	 * Tag for the persistent progress dialog shown during folder creation; the callbacks and
	 * saveSettingsAndFinish dismiss it by this tag.
	 */
	final static String progressDialogTag = AutoBackupWizardActivity.class
			.getPackage() + ".AutoBackupWizardActivity.PROGRESS_DIALOG_TAG";

	FragmentActivity hostActivity;
	private ErrorBroadcastReceiver receiver;
	private EditText deviceNameField;
	private FileScanner backupScanner;
	CheckBox photosCheckBox;
	CheckBox videosCheckBox;
	CheckBox smsCheckBox;
	CheckBox contactsCheckBox;
	private TextView photoFilesText;
	private TextView videoFilesText;
	TextView smsText;
	TextView contactsText;
	/**
	 * Created on the first valid click and reused through restart() after that; onDestroy and
	 * refresh() cancel it and set it to null so the next click builds a new one.
	 */
	private DeviceListDownloader folderCreationTask;
	/**
	 * Created once per activity and attached before the contacts checkbox state is restored, so
	 * restored states pass through it too.
	 */
	private final CompoundButton.OnCheckedChangeListener contactsCheckedListener = new SyncToggleListener(
			this);

	// stores the selected backup settings and continues to the startup screen
	static void saveSettingsAndFinish(AutoBackupWizardActivity activity) {
		// Closes the folder-creation progress dialog before either branch, so it is gone whether
		// the wizard finishes or shows the error.
		SyncProgressDialog.dismissByTag(activity, progressDialogTag);
		// Uses the stored device name, not the text field; an empty stored name keeps the wizard
		// open with the empty-name error.
		String deviceName = SyncSettings.getDeviceName();
		if (deviceName.length() > 0) {
			boolean photos = activity.photosCheckBox.isChecked();
			boolean videos = activity.videosCheckBox.isChecked();
			boolean sms = activity.smsCheckBox.isChecked();
			boolean contacts = activity.contactsCheckBox.isChecked();
			// Each checkbox maps to exactly one ContentType flag, so hidden SMS or contacts boxes
			// still save their current checked state.
			SyncSettings.setAutoBackupEnabled(ContentType.MEDIA_IMAGE, photos);
			SyncSettings.setAutoBackupEnabled(ContentType.MEDIA_VIDEO, videos);
			SyncSettings.setAutoBackupEnabled(ContentType.SMS, sms);
			SyncSettings.setAutoBackupEnabled(ContentType.CONTACTS, contacts);
			Logger.info("AutoBackupWizardActivity", "Given device name: "
					+ deviceName + ", Auto Backup selected: "
					+ (photos || videos || sms || contacts));
			// Throws an assertion error if the settings still count as incomplete after the flags
			// above are written.
			Assert.assertTrue("All mandatory settings were not configured!",
					SyncSettings.areUserSettingsDefined());
			((SyncApplication) SyncApplication.getAppContext())
					.resumeServices();
			// CLEAR_TOP removes any activities above an existing StartupActivity, and finish()
			// takes the wizard off the back stack.
			Intent intent = new Intent(activity, StartupActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.finish();
		} else {
			SyncDialog.showDialog(activity, dialogTag,
					activity.getString(R.string.ERROR_DEVICE_NAME_EMPTY));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.autobackup_wizard);
		hostActivity = this;

		Logger.debug("AutoBackupWizardActivity", "onCreate");

		// register the receiver that will receive notifications from other parts
		// of
		// the application
		receiver = new ErrorBroadcastReceiver(this, (byte) 0);
		// Listens for offline-state changes and application error broadcasts; onDestroy
		// unregisters this receiver.
		IntentFilter filter = new IntentFilter("com.telteno.mobile.sync.offline.OfflineState.OFFLINE_STATE_CHANGED");
		filter.addAction("com.telteno.mobile.sync.ERROR_BROADCAST");
		registerReceiver(receiver, filter);

		deviceNameField = (EditText) findViewById(R.id.autoBackupWizardDeviceNameField);
		// On tablets the name field gets a tablet icon on its left side.
		if (((SyncApplication) SyncApplication.getAppContext())
				.isTablet()) {
			Drawable tabletIcon = getResources().getDrawable(
					R.drawable.backup_device_tablet);
			deviceNameField.setCompoundDrawablesWithIntrinsicBounds(tabletIcon,
					null, null, null);
		}

		final Button continueButton = (Button) findViewById(R.id.autoBackupWizardContinueButton);
		continueButton.setOnClickListener(this);

		String deviceName = SyncSettings
				.getDeviceName();
		if (deviceName.length() > 0) {
			deviceNameField.append(deviceName);
		}
		// Puts the cursor after any prefilled name so typing continues at the end.
		deviceNameField.setSelection(deviceNameField.getText().length());

		photosCheckBox = (CheckBox) findViewById(R.id.settingsPhotosAutoSyncCheckbox);
		photosCheckBox.setChecked(SyncSettings
				.isBackupEnabled(ContentType.MEDIA_IMAGE));

		videosCheckBox = (CheckBox) findViewById(R.id.settingsVideosAutoSyncCheckbox);
		videosCheckBox.setChecked(SyncSettings
				.isBackupEnabled(ContentType.MEDIA_VIDEO));

		contactsCheckBox = (CheckBox) findViewById(R.id.settingsContactAutoSyncCheckbox);
		// The listener is set before setChecked, so restoring a saved checked state also runs the
		// toggle listener.
		contactsCheckBox.setOnCheckedChangeListener(contactsCheckedListener);
		contactsCheckBox.setChecked(SyncSettings
				.isBackupEnabled(ContentType.CONTACTS));

		smsCheckBox = (CheckBox) findViewById(R.id.settingsSmsAutoSyncCheckbox);
		smsCheckBox.setChecked(SyncSettings
				.isBackupEnabled(ContentType.SMS));

		photoFilesText = (TextView) findViewById(R.id.settingsPhotoFilesText);
		videoFilesText = (TextView) findViewById(R.id.settingsVideoFilesText);

		contactsText = (TextView) findViewById(R.id.settingsContactText);
		smsText = (TextView) findViewById(R.id.settingsSmsText);

		// check for deleted backup folders
		String deletedFolder = SyncSettings
				.getDeletedDeviceFolder();
		// A non-empty stored name means a backup folder was deleted, and the user is told to
		// reconfigure; this dialog uses the class name as its tag, not dialogTag.
		if (deletedFolder.length() > 0) {
			SyncDialog
					.showDialog(
							this,
							getClass().getName(),
							String.format(
									getString(R.string.ERROR_DEVICE_FOLDER_DELETED_RECONFIGURE),
									deletedFolder));
		}

		// When SMS or contacts backup is off for the whole application, both the checkbox and its
		// count label are hidden.
		if (!SyncApplication.isSmsBackupEnabled()) {
			smsCheckBox.setVisibility(View.GONE);
			smsText.setVisibility(View.GONE);
		}

		if (!SyncApplication.isContactsBackupEnabled()) {
			contactsCheckBox.setVisibility(View.GONE);
			contactsText.setVisibility(View.GONE);
		}

		ViewTint.tintViewDrawables(smsCheckBox, getResources());
		ViewTint.tintViewDrawables(contactsCheckBox, getResources());
		ViewTint.tintViewDrawables(photosCheckBox, getResources());
		ViewTint.tintViewDrawables(videosCheckBox, getResources());
		ViewTint.tintViewDrawables(deviceNameField, getResources());

		// Hide logo unless it is configured to be shown
		View logo = this.findViewById(R.id.poweredByLogo);
		// The powered-by logo stays visible only when the boolean resource enables it.
		if (!getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO)) {
			logo.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Holds the account's automatic contacts-sync flag read below.
		boolean masterObserver;

		Logger.debug("AutoBackupWizardActivity", "onResume");

		// reflect the account's contacts sync setting in the checkbox
		if (SyncApplication.isContactsBackupEnabled()) {
			final Account account = BackupSyncAccount
					.getOrCreateAccount(getApplicationContext());
			if (account != null) {
				// The account's contacts-sync flag replaces the value restored in onCreate, so the
				// checkbox follows the system sync setting each time the activity resumes.
				masterObserver = ContentResolver.getSyncAutomatically(account,
						ContactsContract.AUTHORITY);
				contactsCheckBox.setChecked(masterObserver);
			}
		}

		// scan photos
		List<BackupFolder> backupRoots = FileScanner
				.buildScanRoots(new ContentType[] {
						ContentType.MEDIA_IMAGE,
						ContentType.MEDIA_VIDEO });
		// The array is sized to the list so toArray fills it in place rather than allocating a new
		// one.
		BackupFolder[] roots = new BackupFolder[backupRoots.size()];

		// scan files, selectively
		backupScanner = new FileScanner();
		ScanConfig scanTask = new ScanConfig();
		backupRoots.toArray(roots);
		scanTask.setRoots(roots);
		// Count-only scan: only totals are gathered, and they arrive in onCountsReady.
		scanTask.setCountOnly();
		scanTask.setView(this);
		photoFilesText.setText(R.string.PROGRESS_SCANNING);
		videoFilesText.setText(R.string.PROGRESS_SCANNING);
		// Runs in the background; onPause stops it unless onScanStopped has already cleared
		// backupScanner.
		backupScanner.startScanAsync(scanTask);

		// SMS and contacts are counted by separate tasks, each updating its own label through its
		// listener.
		if (SyncApplication.isSmsBackupEnabled()) {
			// set text to scanning
			smsText.setText(R.string.PROGRESS_SCANNING);

			// start scan of SMS messages
			new SmsCountTask(this, new MessageCountListener(this))
					.executeTask(new MailFolder[] { MailFolder.INBOX,
							MailFolder.SENT });
		}

		if (SyncApplication.isContactsBackupEnabled()) {
			// set text to scanning
			contactsText.setText(R.string.PROGRESS_SCANNING);

			// start scan of contacts
			ContactScanTask scanTask2 = new ContactScanTask(this,
					new ContactCountListener(this));
			// The empty Void array means the contact scan takes no inputs.
			scanTask2.executeTask(new Void[0]);
		}
	}

	@Override
	protected void onDestroy() {
		Logger.debug("AutoBackupWizardActivity", "onDestroy");
		// Stops any device-list download that is still running, before the error receiver
		// registered in onCreate is removed.
		if (folderCreationTask != null) {
			folderCreationTask.cancel();
			folderCreationTask = null;
		}
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Nothing to do here, because the labels are filled by onCountsReady.
	 */
	@Override
	public final void onScanDone() {
		// do nothing
	}

	/**
	 * Progress ticks are ignored; the labels only change on counts or on stop.
	 */
	@Override
	public final void onProgress(int i) {
	}

	@Override
	public final void onScanStopped() {
		// Cleared so that onPause does not stop a scan that has already stopped.
		backupScanner = null;
		// Both media labels show the cancelled text, because one scan covers both types.
		String cancelledText = getString(R.string.CANCELLED);
		photoFilesText.setText(cancelledText);
		videoFilesText.setText(cancelledText);
	}

	@Override
	public final void onCountsReady(BackupStats results) { // photo
		// Photo and video totals come from the same stats object and are formatted by
		// AutoBackupSettingsActivity's shared label builder.
		int files = results.getCount(ContentType.MEDIA_IMAGE);
		long bytes = results.getBytes(ContentType.MEDIA_IMAGE); // video
		int files2 = results.getCount(ContentType.MEDIA_VIDEO);
		long bytes2 = results.getBytes(ContentType.MEDIA_VIDEO);

		String photoFileLabel = AutoBackupSettingsActivity
				.buildFileCountLabel(this, files, bytes);
		String videoFileLabel = AutoBackupSettingsActivity
				.buildFileCountLabel(this, files2, bytes2);

		photoFilesText.setText(photoFileLabel);
		videoFilesText.setText(videoFileLabel);
	}

	@Override
	public void onClick(View v) {
		SyncApplication application = (SyncApplication) SyncApplication
				.getAppContext();

		// An empty name sets an inline error on the field and returns before any network work
		// starts.
		String deviceName = deviceNameField.getText().toString();
		if (deviceName.length() == 0) {
			deviceNameField.setError(getString(R.string.ERROR_DEVICE_NAME_EMPTY));
			return;
		}

		// validate device name
		boolean valid = FileNameValidator.isValidName(deviceName);

		if (valid) {
			if (folderCreationTask == null) {
				folderCreationTask = new DeviceListDownloader(application.getApiClient(), this);
			}

			// This activity is passed as the dialog's Refreshable, and its refresh() cancels and
			// drops folderCreationTask.
			SyncProgressDialog.showPersistent(this, progressDialogTag,
					getString(R.string.BACKUP_FOLDER_CREATION_PROGRESS_LABEL),
					this);
			// Clears any earlier inline error once the name has passed both checks.
			deviceNameField.setError(null);

			// Fetches the device list again; the result arrives in onDevicesLoaded or
			// onDevicesLoadFailed.
			folderCreationTask.restart();
		} else {
			deviceNameField
					.setError(getString(R.string.ERROR_ILLEGAL_DEVICE_NAME));
		}
	}

	@Override
	protected void onPause() {
		Logger.debug("AutoBackupWizardActivity", "onPause");
		// Null once onScanStopped has run, so a stopped scan is not stopped twice.
		if (backupScanner != null)
			backupScanner.stopScan();
		super.onPause();
	}

	/**
	 * Compares each folder name to the current field text, ignoring case; "Phone" counts as taken
	 * when "phone" exists, and an empty list never finds a clash.
	 */
	private boolean isDeviceNameTaken(List<DeviceFolder> existingDevices) {
		for (DeviceFolder f : existingDevices) {
			if (f.getName().equalsIgnoreCase(deviceNameField.getText().toString())) {
				return true;
			}
		}

		return false;
	}

	@Override
	public final void onDevicesLoaded(List devices) {
		// The raw list from the observer is treated as DeviceFolder elements without a check.
		final List<DeviceFolder> existingDevices = devices;

		// Check if web client device is already initialized. If not, then do so
		// before registering android device
		boolean webDeviceInitRequired = true;
		// Folders with a null platform are skipped; one web-platform folder is enough to skip
		// creating the "Web" device.
		for (DeviceFolder f : existingDevices) {
			if (f.getPlatform() != null
					&& f.getPlatform().equals(DevicePlatform.web.toString())) {
				webDeviceInitRequired = false;
				break;
			}
		}

		if (webDeviceInitRequired) {
			Logger.debug("AutoBackupWizardActivity", "Creating web device.");
			SyncApplication app = (SyncApplication) SyncApplication
					.getAppContext();
			FsioSessionWrapper session = app.getApiClient();
			// The web device request has no request id, uses the sync folder type, the path
			// devices/Web and web-platform metadata.
			CreateDeviceFolderRequest cdfr = new CreateDeviceFolderRequest(null,
					"Web", FolderType.sync, "devices/Web",
					new DeviceFolderMetadata(DevicePlatform.web, null, null,
							null, null));

			// The loaded device list goes to the callback along with the request, so the name
			// check can still run after the web folder exists.
			session.sendRequest(cdfr, new ContactsUploadCallback(this,
					existingDevices));
		} else {
			registerDevice(existingDevices);
		}

	}

	@Override
	public final void onDevicesLoadFailed(List devices,
			IOException e) {
		final List<DeviceFolder> existingDevices = devices;

		// Even after a failed load, the name is checked against whatever list was passed; a clash
		// shows the name-taken dialog instead of the login-failed error screen.
		if (isDeviceNameTaken(existingDevices)) {
			SyncDialog.showDialog(this, dialogTag,
					getString(R.string.ERROR_DEVICE_NAME_ALREADY_TAKEN));
		} else {
			ConnectionLostActivity
					.showError(new ApplicationSyncError(
							ApplicationSyncError
									.createApplicationErrorIntent(
											ErrorClass.ERROR_CLASS_LOGIN_FAILED,
											new SyncException(
													"Existing device name fetch failed.",
													SyncErrorType.DEVICE_NAME_LIST_REQUEST_FAILED))),
							this);
		}

		// Both branches end here, so the progress dialog is always closed on failure.
		SyncProgressDialog.dismissByTag(this, progressDialogTag);
	}

	final void registerDevice(List<DeviceFolder> existingDevices) {

		// On a name clash the progress dialog is closed and the user sees the error dialog, and
		// the soft keyboard is reopened on the name field.
		if (isDeviceNameTaken(existingDevices)) {
			SyncProgressDialog.dismissByTag(this, progressDialogTag);
			SyncDialog.showDialog(this, dialogTag,
					getString(R.string.ERROR_DEVICE_NAME_ALREADY_TAKEN));

			// Show keyboard again.
			InputMethodManager inputManager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null && deviceNameField != null) {
				// 1 is InputMethodManager.SHOW_IMPLICIT.
				inputManager.showSoftInput(deviceNameField, 1, null);
			}
		} else {
			String deviceName = deviceNameField.getText().toString();

			FsioSessionWrapper session = ((SyncApplication) SyncApplication
					.getAppContext()).getApiClient();
			// A lowercase random UUID tags the request, and the same id goes to
			// BackupResponseCallback along with the chosen name.
			final String reqID = UUID.randomUUID().toString().toLowerCase();
			CreateDeviceFolderRequest cdfr = new CreateDeviceFolderRequest(
					reqID, deviceName, null, null, null);

			session.sendRequest(cdfr, new BackupResponseCallback(
					this, deviceName, reqID));
		}
	}

	@Override
	public final void refresh() {
		// Called through the progress dialog; cancelling and clearing the task makes the next
		// click build a fresh downloader.
		if (folderCreationTask != null) {
			folderCreationTask.cancel();
			folderCreationTask = null;
		}
	}

}
