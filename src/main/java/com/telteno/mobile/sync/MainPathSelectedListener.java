/*
 * Forwards the node picked in a path view to MainActivity.openFolder with true as the second
 * argument, after logging the node at debug level.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.util.Logger;

final class MainPathSelectedListener implements PathItemListener {
    final MainActivity activity;

    MainPathSelectedListener(MainActivity activity) {
        this.activity = activity;
    }

    // PathItemListener
    @Override
    public final void onPathItemSelected(ContentMedia node) {
        Logger.debug("MainActivity", "onPathSelected: " + node);
        activity.openFolder(node, true);
    }
}
