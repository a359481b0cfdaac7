/*
 * Receives the outcome of a cloud configuration download and logs it by name. On success it stores
 * the new JSON in SyncSettings, clears the CloudConfiguration cache and has the application send
 * tracking events.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.cloudconfiguration.CloudConfigurationListener;
import com.telteno.mobile.sync.cloudconfiguration.CloudConfigurationResult;
import com.telteno.mobile.sync.util.CloudConfiguration;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import org.json.JSONObject;

final class CloudConfigDownloadListener implements CloudConfigurationListener
{
   final SyncApplication application;

   CloudConfigDownloadListener(SyncApplication application_)
   {
      application = application_;
   }

   @Override
   public final void onDownloadComplete(CloudConfigurationResult result, JSONObject configuration) {
      Logger.debug("SyncApplication", "Cloud configuration periodic download complete with result: " + result.name());
      // Only a FileFound result with a non-null body replaces the stored configuration; any other
      // result leaves the saved settings unchanged. The cache is cleared after storing so it does
      // not keep serving the previous values.
      if(result == CloudConfigurationResult.FileFound && configuration != null) {
         SyncSettings.setCloudConfiguration(configuration);
         CloudConfiguration.clearCache();
         application.sendTrackingEvents();
      }
   }
}
