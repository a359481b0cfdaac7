package com.telteno.mobile.sync;

import java.util.Set;

/**
 * Runs the confirmed action on the items captured when the query dialog was created. The dialog's
 * string is ignored.
 */
class ActionsMenuConfig$3 extends SyncDialog.QueryDialogListener {
    final ActionsMenuController owner;
    final Set selectedItems;

    ActionsMenuConfig$3(ActionsMenuController owner, Set selectedItems) {
        this.owner = owner;
        this.selectedItems = selectedItems;
    }

    @Override
    public final void onQueryConfirmed(String s) {
        owner.setItemsOffline(selectedItems);
    }
}
