/*
 * Handles the confirmation for removing collections from the selection in
 * MoreOptionsDialogFragment. On a -1 result it collects the paths of the items whose isFsioList()
 * is true, passes them to restoreItems on the application, and closes the action menu.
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

class RemoveCollectionListener extends SyncDialogListener {
    final RemoveCollectionRunnable action;

    RemoveCollectionListener(RemoveCollectionRunnable runnableimpl) {
        action = runnableimpl;
    }

    @Override
    public final void onDialogResult(int i) {
        // Any other result does nothing.
        if (i == -1) {
            ArrayList list = new ArrayList();
            Set items = action.fragment.selectedItems;
            for(Iterator iterator = items.iterator(); iterator.hasNext();)
            {
                ContentMedia contentMedia = (ContentMedia)iterator.next();
                // Other items are only logged and left out.
                if(contentMedia.isFsioList()) {
                    list.add(contentMedia.path);
                } else {
                    Logger.log("MoreOptionsDialogFragment", (new StringBuilder()).append("Item was not collection skipping ").append(contentMedia.uniqueKey).toString());
                }
            }
            // With no qualifying item restoreItems is not called, but the menu still closes.
            if(list.size() > 0)
            {
                String array[] = new String[list.size()];
                list.toArray(array);
                ((SyncApplication)SyncApplication.getAppContext()).restoreItems(array);
            }
            MainActivity.sendCloseActionMenu();
        }
    }
}
