/*
 * Logs and stores the SMS backup switch state, and flags SMS as having pending changes when it is
 * switched on. It then reapplies the activity's backup settings.
 */
package com.telteno.mobile.sync;

import android.widget.CompoundButton;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

final class SmsCheckedListener implements CompoundButton.OnCheckedChangeListener {
   final AutoBackupSettingsActivity activity;

   SmsCheckedListener(AutoBackupSettingsActivity outer) {
      this.activity = outer;
   }

   @Override
   public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      Logger.info(AutoBackupSettingsActivity.TAG, "SMS checked: " + isChecked);
      SyncSettings.setBackupEnabled(ContentType.SMS, isChecked);
      // Turning SMS off leaves any existing pending flag as it was.
      if (isChecked) {
         // run backup first time
         SyncSettings.setPendingChanges(ContentType.SMS, true);
      }
      AutoBackupSettingsActivity.applyBackupSettings(activity);
   }
}
