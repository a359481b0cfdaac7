/*
 * Maps PauseControl onto the application's MetadataWorker. Paused means the worker is stopped.
 * pause stops the worker if it is running, and resume stops it and starts it again. isOnline is
 * the inverse of the offline state.
 */
package com.telteno.mobile.sync.metadata;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.PauseControl;
import com.telteno.mobile.sync.util.Logger;

public final class PauseableWorker implements PauseControl {

    @Override
    public final boolean isPaused() {
        return SyncApplication.getSyncManager().isStopped();
    }

    @Override
    public final void pause() {
        MetadataWorker worker = SyncApplication.getSyncManager();
        // stop worker
        if (worker.isStopped()) {
            Logger.debug("MetaDataWorkerPauseableImpl", "MetadataWorker already stopped.");
        } else {
            worker.stop();
        }
    }

    @Override
    public final void resume() {
        // restart worker
        MetadataWorker worker = SyncApplication.getSyncManager();
        // Stopping first cancels any running download and query and clears the running flag; start
        // only acts when not running, so this begins a fresh round.
        worker.stop();
        worker.start();
    }

    public final boolean isOnline() {
        return !OfflineState.isOffline();
    }

}
