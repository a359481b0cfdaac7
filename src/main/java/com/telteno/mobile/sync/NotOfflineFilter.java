/*
 * Item filter used by the offline action that matches every item that is not a folder, whatever
 * its offline state.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.media.ContentMedia;

final class NotOfflineFilter implements ItemFilter {

    final ActionsMenuController controller;


    NotOfflineFilter(final ActionsMenuController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean matches(final ContentMedia item) {
        return !item.isFolder();
    }
}
