/*
 * Handles the confirmation for removing the selected items from a collection. On a -1 result it
 * gathers the effective time of each versioned item, passes the list to removeItems on the
 * application, and closes the action menu.
 */
package com.telteno.mobile.sync.dialogs;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.SyncDialog.SyncDialogListener;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

class RemoveFromCollectionListener extends SyncDialogListener {
    final RemoveFromCollectionRunnable action;

    RemoveFromCollectionListener(RemoveFromCollectionRunnable action) {
        this.action = action;
    }

    @Override
    protected final void onDialogResult(int i) {
        if (i == -1) {
            ArrayList list = new ArrayList();
            Set items = this.action.fragment.selectedItems;
            for (Iterator iterator = items.iterator(); iterator.hasNext();) {
                ContentMedia contentMedia = (ContentMedia) iterator.next();
                if (contentMedia.hasVersionTime()) {
                    // Items are identified here by their effective time as a Long, not by path as
                    // in the other listeners.
                    list.add(Long.valueOf(contentMedia.getEffectiveTime()));
                } else {
                    Logger.log("MoreOptionsDialogFragment", (new StringBuilder()).append("Item was not collection skipping ").append(contentMedia.uniqueKey).toString());
                }
            }

            // An empty list skips removeItems; items without a version time were only logged.
            if (list.size() > 0) {
                ((SyncApplication) SyncApplication.getAppContext()).removeItems(list);
            }
            MainActivity.sendCloseActionMenu();
        }
    }
}
