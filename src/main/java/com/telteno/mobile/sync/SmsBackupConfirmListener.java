package com.telteno.mobile.sync;

import android.content.DialogInterface;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.util.SyncSettings;

import junit.framework.Assert;

/**
 * Handles the SMS backup confirmation. smsEnabled and activity must be set before the dialog
 * reports. Positive stores and applies the settings; any other answer unchecks the SMS box.
 */
class SmsBackupConfirmListener extends SyncDialog.SyncDialogListener {
    boolean smsEnabled;
    AutoBackupSettingsActivity activity;

    @Override
    protected final void onDialogResult(int which) {
        if (DialogInterface.BUTTON_POSITIVE == which) {

            // SMS sync is on if requested or if the SMS checkbox is checked.
            SyncSettings.setBackupEnabled(ContentType.SMS, smsEnabled || activity.smsCheckbox.isChecked());

            // Store the SMS backup setting and apply it to the controller.
            SyncSettings.setBackupEnabled(ContentType.SMS, smsEnabled);

            ((SyncApplication) activity.getApplicationContext()).getBackupController().restartBackup(
                    activity.getApplicationContext());
        } else {
            // Uncheck SMS backup box.
            activity.smsCheckbox.setChecked(false);
            // A declined prompt expects SMS backup to be stored as off already.
            Assert.assertFalse(SyncSettings.isBackupEnabled(ContentType.SMS));
        }
    }
}
