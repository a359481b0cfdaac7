/*
 * On click, opens the settings screen with FLAG_ACTIVITY_CLEAR_TOP added to the intent's flags. If
 * a settings activity is already running in the task, it is brought forward and the activities
 * above it are closed. The current activity is then finished.
 */
package com.telteno.mobile.sync;

import android.content.Intent;
import android.view.View;

final class SettingsClickListener implements View.OnClickListener {
   final AutoBackupSettingsActivity activity;

   SettingsClickListener(AutoBackupSettingsActivity outer) {
      this.activity = outer;
   }

   @Override
   public final void onClick(View v) {
      Intent intent;
      (intent = new Intent(activity, SettingsActivity.class)).setFlags(
              intent.getFlags()
                      | Intent.FLAG_ACTIVITY_CLEAR_TOP
      );

      activity.startActivity(intent);
      activity.finish();
   }
}
