/*
 * Handles the answer to the delete confirmation for the items selected in
 * MoreOptionsDialogFragment. On a confirming result it broadcasts DELETE_SELECTED_ACTION, collects
 * the paths of the selected items that are not folders, passes them to purgeItems on the
 * application, and then closes the action menu.
 */
package com.telteno.mobile.sync.dialogs;

import android.content.Intent;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.SyncDialog.SyncDialogListener;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

class DeleteConfirmListener extends SyncDialogListener {
    /**
     * Gives access to the fragment whose selectedItems set is read when the answer arrives.
     */
    final DeleteConfirmRunnable action;

    DeleteConfirmListener(DeleteConfirmRunnable action) {
        this.action = action;
    }

    @Override
    public final void onDialogResult(int clickResult) {
        // Only a result of -1 acts; any other result leaves the selection and the menu untouched.
        if (-1 == clickResult) {
            // The broadcast goes out before filtering, so it is sent even when every selected item
            // is a folder and nothing is purged.
            SyncApplication.getAppContext().sendBroadcast(new Intent(MoreOptionsDialogFragment.DELETE_SELECTED_ACTION));
            ArrayList itemList = new ArrayList();
            Iterator selectedIterator = this.action.fragment.selectedItems.iterator();
            while (selectedIterator.hasNext()) {
                ContentMedia name = (ContentMedia) selectedIterator.next();
                if(name.isFolder()) {
                    Logger.log("MoreOptionsDialogFragment", "skipping delete for selected folder " + name.uniqueKey);
                } else {
                    itemList.add(name.path);
                }
            }

            if(itemList.size() > 0) {
                String stringArrayType[] = new String[itemList.size()];
                itemList.toArray(stringArrayType);
                ((SyncApplication)SyncApplication.getAppContext()).purgeItems(stringArrayType);
            } else {
                Logger.log("MoreOptionsDialogFragment", String.format("skipping delete as deletion list is empty."));
            }

            MainActivity.sendCloseActionMenu();
        }
    }
}
