/*
 * Battery broadcast receiver that pauses the owning BackupService when the charge falls low while
 * not charging. In every other case it resumes the service if the service is paused. batteryOk
 * records the latest verdict.
 */
package com.telteno.mobile.sync.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.telteno.mobile.sync.util.Logger;

final class BatteryReceiver extends BroadcastReceiver {
  public boolean batteryOk = true;
  final BackupService service;
  
  BatteryReceiver(BackupService service) {
    this.service= service;
  }

  // Package-level entry point used by BackupService
  BatteryReceiver(BackupService service, byte unused) {
    this(service);
  }
  
  @Override
  public final void onReceive(Context context, Intent intent) {
    if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
      int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      // Charge as a fraction of the scale: level 8 with scale 100 gives 0.08, which is below the
      // 0.1 limit.
      float percentage = (float)level / scale;
      int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      // True whenever the status is anything other than charging, including full or unknown.
      boolean charging = status != BatteryManager.BATTERY_STATUS_CHARGING;
      if (percentage < 0.1f && charging == true) {
        batteryOk = false;
        Logger.debug("BackupService", "pause due to battery level");
        service.pauseBackup();
      } else {
        batteryOk = true;
        if (BackupService.paused == true) {
          Logger.debug("BackupService", "resume due to battery level");
          service.resumeBackup();
        }
      }
    }
  }
}
