/*
 * Menu item handler that opens MainActivity's create-folder dialog and returns true, marking the
 * item click as consumed.
 */
package com.telteno.mobile.sync;

import android.view.MenuItem;

final class MainMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    final MainActivity activity;

    MainMenuItemClickListener(MainActivity activity) {
        this.activity = activity;
    }

    // OnMenuItemClickListener
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        activity.showCreateFolderDialog();
        return true;
    }
}
