/*
 * Stores the image backup switch state and reapplies the activity's backup settings. Unlike the
 * contacts and SMS listeners, it marks no pending changes and does not touch account sync.
 */
package com.telteno.mobile.sync;

import android.widget.CompoundButton;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.util.SyncSettings;

final class ImageCheckedListener implements CompoundButton.OnCheckedChangeListener {
   final AutoBackupSettingsActivity activity;

   ImageCheckedListener(AutoBackupSettingsActivity outer) {
      this.activity = outer;
   }

   @Override
   public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      SyncSettings.setBackupEnabled(ContentType.MEDIA_IMAGE, isChecked);
      AutoBackupSettingsActivity.applyBackupSettings(activity);
   }
}
