/*
 * Item filter matching items whose child count is exactly 1 or 2, which the offline action counts
 * as already offline.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.media.ContentMedia;

final class PartialOfflineFilter implements ItemFilter {

    final ActionsMenuController controller;

    PartialOfflineFilter(final ActionsMenuController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean matches(final ContentMedia item) {
        return item.getChildCount() == 2 || item.getChildCount() == 1;
    }
}
