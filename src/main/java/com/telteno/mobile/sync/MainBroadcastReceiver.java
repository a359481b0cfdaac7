/*
 * Receives broadcasts for MainActivity and turns each known action string into UI work on that
 * activity. This work includes refreshing the fragment, showing errors, updating the cloud status
 * view, reloading sidebar sources or collections, and resuming uploads when online. Actions are
 * tested in one if-else chain, so only one branch runs. An unknown action does nothing beyond the
 * debug log.
 */
package com.telteno.mobile.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.error.SyncError;
import com.telteno.mobile.sync.dialogs.MoreOptionsDialogFragment;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.Logger;

final class MainBroadcastReceiver extends BroadcastReceiver {
    final MainActivity activity;

    MainBroadcastReceiver(MainActivity activity) {
        this.activity = activity;
    }

    MainBroadcastReceiver(MainActivity activity, byte marker) {
        this(activity);
    }

    // BroadcastReceiver
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The action chooses the branch, and extras are read only inside the branch that needs
        // them.
        final String action = intent.getAction();
        Logger.debug("MainActivity", "received broadcast: " + intent.toString());
        if (action.equals("com.telteno.mobile.sync.METADATA_UPDATE_PROGRESS")) {
            activity.refreshFragment(false);
        } else if (action.equals("com.telteno.mobile.sync.METADATA_UPDATE_ERROR")) {
            // A missing error-code extra defaults to 0, which takes the generic metadata-error
            // path.
            final int errorCode = intent.getIntExtra("com.telteno.mobile.sync.METADATA_UPDATE_ERROR_CODE", 0);
            // not enough space to load the metadata
            if (errorCode == 10001) {
                // The warning dialog's listener is a SyncRestartListener built from this receiver.
                // The fragment is refreshed on both error paths.
                SyncDialog.showWarningDialog(activity,
                                "com.telteno.sync.Dialog.metadata_error",
                                activity.getString(R.string.ERROR_UNABLE_TO_LOAD_NOT_ENOUGH_SPACE),
                                new SyncRestartListener(this));
                activity.refreshFragment(false);
            } else {
                SyncApplication.getSyncManager().handleMetadataError();
                activity.refreshFragment(false);
            }
        } else if (action.equals("com.telteno.mobile.sync.ERROR_BROADCAST")) {
            // The SyncError is built from the broadcast intent's extras and shown by
            // ConnectionLostActivity.
            ConnectionLostActivity.showError(new SyncError(intent), activity);
        } else if (action.equals("sync.broadcast.servicestate.backup")) {
            activity.refreshFragment(false);
            activity.statusCloudView.update(((SyncApplication)activity.getApplication()).getApiClient());
        } else if (action.equals("com.telteno.mobile.sync.offline.OfflineState.OFFLINE_STATE_CHANGED")) {
            activity.updateButtonStates();
            activity.refreshFragment(true);
            activity.statusCloudView.refresh();
            // Going offline only updates the buttons, fragment and status view. Coming back online
            // also refreshes the content store, resumes auto-upload and starts the sync timer.
            if (!OfflineState.isOffline()) {
                ((SyncApplication)activity.getApplication()).getContentStore().refresh();
                ((SyncApplication)activity.getApplication()).resumeAutoUpload();
                ((SyncApplication)activity.getApplication()).startSyncTimer();
            }
        } else if (action.equals("sync.action.cache.changed")) {
            // Without the rows extra, updateFragmentWithIds receives null.
            long [] changedRows = intent.hasExtra("sync.extra.cache.changed.rows") ? intent.getLongArrayExtra("sync.extra.cache.changed.rows") : null;
            activity.updateFragmentWithIds(changedRows);

            // The devices and fsiolists extras are only checked for presence. Each one present
            // reloads its sidebar list and notifies the adapter, and both can apply in one
            // broadcast.
            if (intent.hasExtra("sync.extra.cache.changed.devices")) {
                activity.sidebarAdapter.loadSources();
                activity.sidebarAdapter.notifyDataSetChanged();
            }
            if (intent.hasExtra("sync.extra.cache.changed.fsiolists")) {
                activity.sidebarAdapter.loadCollections();
                activity.sidebarAdapter.notifyDataSetChanged();
            }
            // Unlike the offline-change branch, this branch does not start the sync timer.
            if (!OfflineState.isOffline()) {
                ((SyncApplication)activity.getApplication()).getContentStore().refresh();
                ((SyncApplication)activity.getApplication()).resumeAutoUpload();
            }
        } else if (action.equals("com.telteno.sync.ActionMenu.close")) {
            // When the action menu closes, the state helper is asked to show the search bar with a
            // null argument and true.
            MainActivity.getStateHelper().showSearchBar(null, true);
        } else if (action.equals(MoreOptionsDialogFragment.DELETE_SELECTED_ACTION)) {
            // The deleted items leave the grid once the delete service has marked them.
            activity.refreshFragment(true);
        }
    }
}
