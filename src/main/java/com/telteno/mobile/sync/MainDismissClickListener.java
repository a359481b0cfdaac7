/*
 * Dismisses the help overlay by storing the dismissed flag, hiding the overlay with GONE so it
 * takes no layout space, and then resyncing the sidebar selection.
 */
package com.telteno.mobile.sync;

import android.view.View;

import com.telteno.mobile.sync.util.SyncSettings;

final class MainDismissClickListener implements View.OnClickListener {
    final MainActivity activity;

    MainDismissClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        SyncSettings.setHelpOverlayDismissed(true);
        activity.helpOverlay.setVisibility(View.GONE);
        activity.syncSidebarSelection();
    }
}
