/*
 * Translates broadcasts into calls on the held SyncApplication: streaming changes, restore
 * completion and explicit pause or resume requests decide whether services pause or resume, and
 * media mounts trigger a storage reload. The two static factories build the filters matching these
 * actions, split in two because the mount action needs a data scheme.
 */
package com.telteno.mobile.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.telteno.mobile.sync.fullscreen.FullScreenActivity;
import com.telteno.mobile.sync.fullscreen.FullScreenAudioFragment;
import com.telteno.mobile.sync.fullscreen.FullScreenVideoFragment;
import com.telteno.mobile.sync.messages.MessagesFragment;
import com.telteno.mobile.sync.util.Logger;

/**
 * Turns playback, restore and explicit pause or resume broadcasts into service pause and resume
 * calls, and media mounts into a reload of the external storage folder.
 */
final class ConnectivityReceiver extends BroadcastReceiver
{
   final SyncApplication application;

   ConnectivityReceiver(SyncApplication application_)
   {
      application = application_;
   }

   public static IntentFilter createSyncFilter() {
      IntentFilter intentFilter = new IntentFilter(FullScreenActivity.STREAMING_STATE_CHANGED_ACTION);
      intentFilter.addAction(MessagesFragment.restoreFinishedAction);

      // Resume pause intent
      intentFilter.addAction(SyncApplication.PAUSE_KEY);
      intentFilter.addAction(SyncApplication.RESUME_KEY);

      return intentFilter;
   }

   public static IntentFilter createMediaFilter() {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
      // Media mount broadcasts carry a file URI as their data, and a filter with no data scheme
      // would not match them; that is why the mount action has its own filter instead of joining
      // the sync filter.
      intentFilter.addDataScheme("file");
      return intentFilter;
   }

   public final void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Logger.debug("SyncApplication", "SyncApplicationBroadcastReceiver.onReceive " + action);
      if (action.equals(FullScreenActivity.STREAMING_STATE_CHANGED_ACTION)) {
         // Check whether video/audio playback has been started or stopped
         boolean streaming = FullScreenVideoFragment.isBroadcastSent() || FullScreenAudioFragment.isPlaybackActive();
         Logger.debug("SyncApplication", "Got " + action + ", isStreaming: " + streaming);
         // Streaming counts as active while either video or audio playback reports activity.
         // Services pause while either is active and resume only once both report false.
         if (streaming) {
            application.pauseServicesIfPossible();
         } else {
            application.resumePausedServices();
         }

      } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
         application.reloadExternalStorage();

      } else if (action.equals(MessagesFragment.restoreFinishedAction)) {
         // A finished restore resumes services without re-checking whether playback is still
         // streaming.
         application.resumePausedServices();

      } else if(action.equals(SyncApplication.PAUSE_KEY)) {
         application.pauseServicesIfPossible();

      } else if (action.equals(SyncApplication.RESUME_KEY)) {
         application.resumePausedServices();
         
      } else {
         // Actions outside the five matched above are only logged; a new action needs both a
         // branch here and an addAction in one of the factories.
         Logger.error("SyncApplication", "Unhandled broadcast received.");
      }
   }
}
