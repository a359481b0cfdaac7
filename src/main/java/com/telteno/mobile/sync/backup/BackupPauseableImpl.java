/*
 * Pause control for the backup that works through the application's BackupController and
 * BackupService. Pausing sends the controller's shared backup intent with the pause action, but
 * only while the service runs. Resuming starts the backup again unless a Wi-Fi-only setting rules
 * out the current network. Paused state is read from BackupService, and canResume gathers the
 * conditions that block a resume.
 */
package com.telteno.mobile.sync.backup;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.fullscreen.FullScreenAudioFragment;
import com.telteno.mobile.sync.fullscreen.FullScreenVideoFragment;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.PauseControl;
import com.telteno.mobile.sync.util.SyncSettings;

public final class BackupPauseableImpl implements PauseControl {

	@Override
	public final void pause() {
		Logger.debug("BackupServicePauseableImpl", "Pause called.");
    Context context= SyncApplication.getAppContext();
    BackupController controller= ((SyncApplication) context.getApplicationContext()).getBackupController();
    if (BackupService.isRunning()) {
      Logger.debug("BackupController", "pauseBackup");
      // The controller's single intent object is reused, so its action remains pause until
      // something changes it.
      controller.backupIntent.setAction(BackupService.pauseAction);
      context.startService(controller.backupIntent);
    }
	}

	@Override
	public final void resume() {
		Logger.debug("BackupServicePauseableImpl", "Resume called.");
		Context context= SyncApplication.getAppContext();
		// With Wi-Fi only set, the backup stays paused if there is no active network or if that
		// network is neither Wi-Fi nor WiMAX.
		if (SyncSettings.isWifiOnly()) {
	    NetworkInfo activeNetwork = ((ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	    if (activeNetwork != null) {
	      // connected to the internet
	      int type= activeNetwork.getType();
	      if (type != ConnectivityManager.TYPE_WIFI && type != ConnectivityManager.TYPE_WIMAX) {
	        Logger.debug("BackupServicePauseableImpl", "resumeAutomaticBackup - wifi only");
	        return;
	      }
	    } else {
	      Logger.debug("BackupServicePauseableImpl", "resumeAutomaticBackup - network info is null");
	      return;
	    }
		}
		SyncApplication app =  (SyncApplication) context.getApplicationContext();
		BackupController controller= app.getBackupController();
		controller.startBackup(context);
	}

	@Override
	public final boolean isPaused() {
		return BackupService.isBackupPaused();
	}

	public final boolean canResume() {
		// Resume is allowed only when online, with no full-screen video broadcast sent, no audio
		// playing and no pending backup reported.
		return !OfflineState.isOffline() && !FullScreenVideoFragment.isBroadcastSent() 
				 && !FullScreenAudioFragment.isPlaybackActive()
				 && !((SyncApplication)SyncApplication.getAppContext()).hasPendingBackup();
	}
}
