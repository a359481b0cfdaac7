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
      // Media stays enabled while either photos or videos is checked, so unchecking one type
      // leaves the other backing up.
      SyncSettings.setMediaEnabled(isChecked || activity.videosCheckbox.isChecked());
      SyncSettings.setTypeEnabled(ContentType.MEDIA_IMAGE, isChecked);
      AutoBackupSettingsActivity.updateBackupState(activity);
   }
}
