/*
 * When the query dialog is confirmed, marks the stored set of selected items offline through its
 * ActionsMenuController; the confirmed string is ignored.
 */
package com.telteno.mobile.sync;

import java.util.Set;

class OfflineQueryListener extends SyncDialog.QueryDialogListener {
    final ActionsMenuController owner;
    final Set selectedItems;

    OfflineQueryListener(ActionsMenuController owner, Set selectedItems) {
        this.owner = owner;
        this.selectedItems = selectedItems;
    }

    @Override
    public final void onQueryConfirmed(String s) {
        owner.setItemsOffline(selectedItems);
    }
}
