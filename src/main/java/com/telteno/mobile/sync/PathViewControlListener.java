/*
 * Bridges the two callback types: a path selection is passed unchanged to the PathItemListener
 * held by the PathViewControl.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.media.ContentMedia;

final class PathViewControlListener implements PathSelectionListener {
    final PathViewControl pathViewControl;

    PathViewControlListener(PathViewControl pathViewControl) {
        this.pathViewControl = pathViewControl;
    }

    @Override
    public final void onPathSelected(ContentMedia path) {
        this.pathViewControl.listener.onPathItemSelected(path);
    }
}
