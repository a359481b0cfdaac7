/*
 * One of the menu actions of MoreOptionsDialogFragment. It shows a two-button confirmation through
 * SyncDialog, then closes the options dialog so that only the confirmation stays on screen.
 */
package com.telteno.mobile.sync.dialogs;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncDialog;

/**
 * Asks for confirmation before deleting the selected items. DeleteConfirmListener performs the
 * deletion. An empty selection only closes the dialog.
 */
final class DeleteConfirmRunnable implements Runnable {
	final MoreOptionsDialogFragment fragment;
	DeleteConfirmRunnable(final MoreOptionsDialogFragment f) {
		fragment = f;
	}
    @Override
    public final void run() {
    	// No items are selected, so there is nothing to confirm.
    	if (fragment.selectedItems.size() == 0) {
    		fragment.dismiss();
    		return;
        }
    	// The class name serves as the dialog tag, and the listener gets this runnable so it can
    	// reach the same fragment and its selection.
    	SyncDialog.showTwoButtonDialog(fragment.getActivity(),
                getClass().getName(),
                fragment.getResources().getString(R.string.ACTION_DELETE_ITEM_CONFIRMATION_TITLE_ANDROID),
                fragment.getResources().getString(R.string.ACTION_DELETE_SELECTED_ITEM_CONFIRMATION_DETAIL),
                fragment.getResources().getString(R.string.ACTION_DELETE_TITLE_ANDROID),
                fragment.getResources().getString(R.string.CANCEL_ITEM_LABEL),
                new DeleteConfirmListener(this));
    	// Dismissed right after the confirmation is shown, so the confirmation outlives the
    	// options dialog.
    	fragment.dismiss();
    }
}
