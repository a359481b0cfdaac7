/*
 * Lets callers pause, resume and query uploads by sending action intents to FileTransferService
 * through the application context, so pause and resume return before the service acts. isPaused
 * mirrors the service's paused tasks, and canUpload reports whether uploads may run now.
 */
package com.telteno.mobile.sync.filetransfer;

import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.fullscreen.FullScreenAudioFragment;
import com.telteno.mobile.sync.fullscreen.FullScreenVideoFragment;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.PauseControl;

public final class UploadPauseControl implements PauseControl {

    @Override
    public final boolean isPaused() {
        return FileTransferService.hasPausedTasks();
    }

    @Override
    public final void pause() {
        Logger.debug("FileUploadServicePauseableImpl", "pauseUpload");
        final Context context = SyncApplication.getAppContext();
        Intent intent = new Intent(context, FileTransferService.class);
        intent.setAction(FileTransferService.ACTION_PAUSE_UPLOAD);
        context.startService(intent);
    }

    @Override
    public final void resume() {
        Logger.debug("FileUploadServicePauseableImpl", "resumeUpload");
        final Context context = SyncApplication.getAppContext();
        Intent intent = new Intent(context, FileTransferService.class);
        intent.setAction(FileTransferService.ACTION_RESUME);
        context.startService(intent);
    }

    public final boolean canUpload() {
       // True only when the device is not offline, no full-screen video broadcast has been sent
       // and no full-screen audio playback is active.
       return !OfflineState.isOffline() && !FullScreenVideoFragment.isBroadcastSent() &&
       !FullScreenAudioFragment.isPlaybackActive();
    }
}
