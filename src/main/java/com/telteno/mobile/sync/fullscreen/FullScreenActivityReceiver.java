/*
 * Handles two broadcasts for a FullScreenActivity. An offline-state change shows OfflineToast and
 * refreshes the action buttons. A cache change passes the changed row ids to the activity's static
 * dataSource.
 */
package com.telteno.mobile.sync.fullscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class FullScreenActivityReceiver extends BroadcastReceiver {

    final FullScreenActivity activity;

    FullScreenActivityReceiver(FullScreenActivity activity) {
        this.activity = activity;
    }

    /**
     * The byte argument is ignored; the call only forwards to the one-argument constructor.
     */
    FullScreenActivityReceiver(FullScreenActivity activity, byte vmValueSoAccessorWillWork) {
        this(activity);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("com.telteno.mobile.sync.offline.OfflineState.OFFLINE_STATE_CHANGED")) {
            OfflineToast.show(activity);
            activity.refreshActionButtons();
        } else if (action.equals("sync.action.cache.changed")) {
            // Without the row extra, null is passed to setRowIds.
            long[] ids = null;
            if (intent.hasExtra("sync.extra.cache.changed.rows")) {
                ids = intent.getLongArrayExtra("sync.extra.cache.changed.rows");
            }
            // dataSource is static, so the ids reach the data source shared by every
            // FullScreenActivity instance.
            FullScreenActivity.dataSource.setRowIds(ids);
        }
    }
}
