/*
 * Lets the user choose which content types (photos, videos, contacts, SMS) are backed up
 * automatically, and shows how many of each exist. onCreate sets each checkbox from SyncSettings,
 * attaches a listener per type, and hides the SMS and contact rows when the application disables
 * those features. Each onResume aligns the contacts box with the Android sync account and starts
 * background counts: a count-only file scan that reports to this activity's BackupView methods, a
 * contact scan and an SMS count. backupScanner is set while a file scan runs and is cleared when
 * counts arrive or the scan stops, so onPause stops only a live scan.
 */
package com.telteno.mobile.sync;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.sync.backup.BackupSyncAccount;
import com.telteno.mobile.sync.backup.cache.BackupFolder;
import com.telteno.mobile.sync.backup.cache.BackupStats;
import com.telteno.mobile.sync.backup.cache.BackupView;
import com.telteno.mobile.sync.backup.cache.FileScanner;
import com.telteno.mobile.sync.backup.cache.ScanConfig;
import com.telteno.mobile.sync.backup.contacts.ContactScanTask;
import com.telteno.mobile.sync.backup.sms.MailFolder;
import com.telteno.mobile.sync.backup.sms.SmsCountTask;
import com.telteno.mobile.sync.database.SyncDatabase;
import com.telteno.mobile.sync.util.SyncSettings;
import com.telteno.mobile.sync.util.StringUtils;
import com.telteno.mobile.sync.util.ViewTint;

import java.util.List;

public class AutoBackupSettingsActivity extends FragmentActivity implements BackupView {

    static final String TAG = AutoBackupSettingsActivity.class.getSimpleName();

    private TextView photoFilesText;
    private TextView videoFilesText;
    TextView smsText;
    TextView contactText;
    CheckBox smsCheckbox;
    CheckBox contactsCheckbox;
    CheckBox photosCheckbox;
    CheckBox videosCheckbox;

    /** Reference to this activity. */
    FragmentActivity self;

    /**
     * Set in onResume and cleared in onCountsReady or onScanStopped.
     */
    private FileScanner backupScanner;

    /**
     * Applies the current backup settings to the backup controller.
     */
    static void applyBackupSettings(AutoBackupSettingsActivity activity) {
        ((SyncApplication) activity.getApplicationContext()).getBackupController().restartBackup(
                activity.getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.autobackup_settings);

        this.self = this;

        // Destination directory name, update settings title.
        final TextView destDirText = (TextView)findViewById(R.id.settingsAutoUploadDestDirText);
        // The destination device is looked up by the stored device ID in the primary database; if
        // none is found, the raw ID is shown instead of a name.
        final DeviceFolder destFolder = SyncDatabase.getDeviceById(SyncSettings.getDeviceId(), ((SyncApplication)(SyncApplication.getAppContext())).getPrimaryDatabase());
        if (destFolder != null) {
            destDirText.setText(destFolder.getName());
        } else {
            destDirText.setText(SyncSettings.getDeviceId());
        }

        // Photo file count.
        photoFilesText = (TextView)findViewById(R.id.settingsPhotoFilesText);

        // Video file count.
        videoFilesText = (TextView)findViewById(R.id.settingsVideoFilesText);

        // SMS message count.
        smsText = (TextView)findViewById(R.id.settingsSmsText);

        // Contact count.
        contactText = (TextView)findViewById(R.id.settingsContactText);

        // Photo backup checkbox.
        photosCheckbox = (CheckBox) this.findViewById(R.id.settingsPhotosAutoSyncCheckbox);
        photosCheckbox.setChecked(SyncSettings.isBackupEnabled(ContentType.MEDIA_IMAGE));
        // setChecked runs before the listener is attached, so setting the initial state does not
        // fire the listener.
        photosCheckbox.setOnCheckedChangeListener(new ImageCheckedListener(this));

        this.findViewById(R.id.upButton).setOnClickListener(new SettingsClickListener(this));

        // Video backup checkbox.
        videosCheckbox = (CheckBox) this.findViewById(R.id.settingsVideosAutoSyncCheckbox);
        videosCheckbox.setChecked(SyncSettings.isBackupEnabled(ContentType.MEDIA_VIDEO));
        videosCheckbox.setOnCheckedChangeListener(new VideoCheckedListener(this));

        // Contact backup checkbox.
        contactsCheckbox = (CheckBox) this.findViewById(R.id.settingsContactAutoSyncCheckbox);
        contactsCheckbox.setChecked(SyncSettings.isBackupEnabled(ContentType.CONTACTS));
        contactsCheckbox.setOnCheckedChangeListener(new ContactsCheckedListener(this));

        // SMS backup checkbox.
        smsCheckbox = (CheckBox) this.findViewById(R.id.settingsSmsAutoSyncCheckbox);
        smsCheckbox.setChecked(SyncSettings.isBackupEnabled(ContentType.SMS));
        smsCheckbox.setOnCheckedChangeListener(new SmsCheckedListener(this));

        // Hide SMS backup UI elements if the feature is disabled.
        if (!SyncApplication.isSmsBackupEnabled()) {
            smsCheckbox.setVisibility(View.GONE);
            smsText.setVisibility(View.GONE);
        }

        // Hide Contact backup UI elements if the feature is disabled.
        if (!SyncApplication.isContactsBackupEnabled()) {
            contactsCheckbox.setVisibility(View.GONE);
            contactText.setVisibility(View.GONE);
        }

        // Each checkbox's drawables are tinted with the app's resources.
        ViewTint.tintViewDrawables(smsCheckbox, getResources());
        ViewTint.tintViewDrawables(contactsCheckbox, getResources());
        ViewTint.tintViewDrawables(photosCheckbox, getResources());
        ViewTint.tintViewDrawables(videosCheckbox, getResources());

        // hide the powered by logo if necessary.
        View poweredByLogo = findViewById(R.id.poweredByLogo);
        if (!getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO)) {
            poweredByLogo.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Update Contact backup checkbox from the sync account settings.
        if (SyncApplication.isContactsBackupEnabled()) {
            Account account = BackupSyncAccount.getOrCreateAccount(this.getApplicationContext());
            if (account != null) {
                // Because the listener was attached in onCreate, this setChecked fires
                // ContactsCheckedListener whenever the sync account's state differs from the box.
                boolean enabled = ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY);
                contactsCheckbox.setChecked(enabled);
            }
        }
        
        // Scan file system for files.
        final List roots = FileScanner.buildScanRoots(new ContentType[] { ContentType.MEDIA_IMAGE,
                ContentType.MEDIA_VIDEO });
        // roots is a raw List, so it is copied into a BackupFolder array of the same size for
        // ScanConfig.
        final BackupFolder[] rootDirs = new BackupFolder[roots.size()];
        backupScanner = new FileScanner();

        final ScanConfig config = new ScanConfig();
        roots.toArray(rootDirs);
        config.setRoots(rootDirs);

        // Count-only mode reports totals through onCountsReady; onProgress and onScanDone do
        // nothing here.
        config.setCountOnly();
        config.setView(this);

        // This placeholder stays until onCountsReady replaces it.
        photoFilesText.setText(R.string.PROGRESS_SCANNING);
        videoFilesText.setText(R.string.PROGRESS_SCANNING);

        // Runs asynchronously; results arrive on this activity through the BackupView methods.
        backupScanner.startScanAsync(config);

        if (SyncApplication.isContactsBackupEnabled()) {
            contactText.setText(R.string.PROGRESS_SCANNING);
            final ContactCountDisplay disp = new ContactCountDisplay(this);
            // An empty Void array fills the varargs parameter of executeTask.
            final Void[] voidType = new Void[0];
            new ContactScanTask(SyncApplication.getAppContext(), disp).executeTask(voidType);
        }

        if (SyncApplication.isSmsBackupEnabled()) {
            smsText.setText(R.string.PROGRESS_SCANNING);
            final MessageCountDisplay messageDisp = new MessageCountDisplay(this);
            final SmsCountTask countTask = new SmsCountTask(getApplicationContext(), messageDisp);
            // Only the inbox and the sent folder are counted.
            final MailFolder[] folders = { MailFolder.INBOX, MailFolder.SENT };
            countTask.executeTask(folders);
        }
    }

    @Override
    protected void onPause() {
        // onCountsReady clears backupScanner, so only a scan still running is stopped here.
        if (backupScanner != null) {
            backupScanner.stopScan();
        }
        super.onPause();
    }

    /* BackupView implementation methods below. */

    /**
     * Updates UI when file scan has been stopped.
     * 
     * @see com.telteno.mobile.sync.backup.cache.BackupView#
     *      onScanStopped()
     */
    @Override
    public final void onScanStopped() {
        // Cleared so that onPause does not try to stop a scan that has already ended.
        backupScanner = null;
        String cancelText = this.getString(R.string.CANCELLED);
        this.photoFilesText.setText(cancelText);
        this.videoFilesText.setText(cancelText);
    }

    /**
     * Called when file scan has completed; nothing to update here.
     * 
     * @see com.telteno.mobile.sync.backup.cache.BackupView#
     *      onScanDone()
     */
    @Override
    public final void onScanDone() {
    }

    /**
     * Updates UI after file scan has computed file counts.
     * 
     * @see com.telteno.mobile.sync.backup.cache.
     *      BackupView#onCountsReady()
     */
    @Override
    public final void onCountsReady(BackupStats stats) {
        // Cleared first, because the scan is finished once counts arrive.
        backupScanner = null;

        int photoFileCount = stats.getCount(ContentType.MEDIA_IMAGE);
        long photoFileSize = stats.getBytes(ContentType.MEDIA_IMAGE);

        int videoFileCount = stats.getCount(ContentType.MEDIA_VIDEO);
        long videoFileSize = stats.getBytes(ContentType.MEDIA_VIDEO);

        String photoFilesLabel = buildFileCountLabel(this, photoFileCount,
                photoFileSize);
        String videoFilesLabel = buildFileCountLabel(this, videoFileCount,
                videoFileSize);

        photoFilesText.setText(photoFilesLabel);
        videoFilesText.setText(videoFilesLabel);
    }

    /**
     * Called with file scan progress.
     * <p>
     * This implementation doesn't do anything.
     * 
     * @see com.telteno.mobile.sync.backup.cache
     *      .BackupView#onProgress(int)
     */
    @Override
    public final void onProgress(int progress) {
    }

    /** Helper methods below. */

    public static String buildFileCountLabel(Activity activity,
            int count, long size) {
        StringBuilder sb = new StringBuilder();

        // Example: a count of 1 gives ONE_FILE_LABEL plus the formatted size in parentheses; a
        // count of 0 gives NUMBER_OF_FILES_LABEL with 0 and no size; a count of 12 gives the
        // number label with 12 plus the size.
        if (count == 1) {
            sb.append(activity.getString(R.string.ONE_FILE_LABEL));
        } else {
            sb.append(activity.getString(R.string.NUMBER_OF_FILES_LABEL,
                    Integer.valueOf(count)));
        }
        if (count > 0) {
            sb.append(" (");
            sb.append(StringUtils.formatSize(activity, Long.valueOf(size)));
            sb.append(")");
        }

        return sb.toString();
    }
}
