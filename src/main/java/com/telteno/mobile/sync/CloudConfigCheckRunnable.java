/*
 * Runnable that writes a debug line and then asks the application to refresh its cloud
 * configuration each time it runs.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.util.Logger;

final class CloudConfigCheckRunnable implements Runnable
{
   final SyncApplication application;

   CloudConfigCheckRunnable(SyncApplication application_)
   {
      application = application_;
   }

   public final void run() {
      Logger.debug("SyncApplication", "Scheduled cloud configuration check");
      application.refreshCloudConfiguration();
   }
}
