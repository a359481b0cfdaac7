/*
 * Each run builds a new VersionChecker from the application's API client and operator id resource,
 * then checks the app version read from SyncSettings.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.util.SyncSettings;
import com.telteno.mobile.sync.versioncheck.VersionChecker;

final class VersionCheckRunnable implements Runnable
{
   final SyncApplication application;

   VersionCheckRunnable(SyncApplication application_)
   {
      application = application_;
   }

   public final void run() {
      VersionChecker versionChecker = new VersionChecker(application.getApiClient(), null, application.getApplicationContext().getString(R.string.OPERATOR_ID));
      versionChecker.check(SyncSettings.getAppVersion(application.getApplicationContext()));
   }
}
