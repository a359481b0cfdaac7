package com.telteno.mobile.sync;

import android.widget.CompoundButton;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.util.SyncSettings;

final class VideoCheckedListener implements CompoundButton.OnCheckedChangeListener {
   final AutoBackupSettingsActivity activity;

   VideoCheckedListener(AutoBackupSettingsActivity outer) {
      this.activity = outer;
   }

   @Override
   public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // Media stays enabled while either videos or photos is checked, so unchecking one type
      // leaves the other backing up.
      SyncSettings.setMediaEnabled(isChecked || activity.photosCheckbox.isChecked());
      SyncSettings.setTypeEnabled(ContentType.MEDIA_VIDEO, isChecked);
      AutoBackupSettingsActivity.updateBackupState(activity);
   }
}
