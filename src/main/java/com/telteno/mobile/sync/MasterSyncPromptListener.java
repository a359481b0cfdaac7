/*
 * Handles the answer to a prompt about Android's master auto-sync: a positive answer turns master
 * sync on, and any other answer unchecks the owner activity's contacts checkbox.
 */
package com.telteno.mobile.sync;

import android.content.ContentResolver;
import android.content.DialogInterface;

class MasterSyncPromptListener extends SyncDialog.SyncDialogListener {
    final ContactsCheckedListener owner;

    MasterSyncPromptListener(ContactsCheckedListener owner) {
        this.owner = owner;
    }

    @Override
    protected final void onDialogResult(int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Turn master auto sync on.
            ContentResolver.setMasterSyncAutomatically(true);
        } else {
            // Every non-positive button, including neutral, ends up here.
            owner.activity.contactsCheckbox.setChecked(false);
        }
    }
}
