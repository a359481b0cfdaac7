/*
 * Menu action of MoreOptionsDialogFragment that loads the confirmation texts from string resources
 * and shows them in a two-button SyncDialog, then closes the options dialog. Unlike
 * DeleteConfirmRunnable, it does not check for an empty selection.
 */
package com.telteno.mobile.sync.dialogs;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncDialog;

/**
 * Asks for confirmation before removing the selection from a collection.
 * RemoveFromCollectionListener performs the removal.
 */
final class RemoveFromCollectionRunnable implements Runnable {
	final MoreOptionsDialogFragment fragment;
	RemoveFromCollectionRunnable(final MoreOptionsDialogFragment f) {
		fragment = f;
	}
    @Override
    public final void run() {
    	final String dialogTitle = fragment.getString(R.string.CONFIRM_REMOVE_FROM_COLLECTION_TITLE_ANDROID);
        final String dialogText = fragment.getString(R.string.CONFIRM_REMOVE_FROM_COLLECTION_LABEL);
        final String actionTitle = fragment.getString(R.string.REMOVE_BUTTON_LABEL);
        final String cancelTitle = fragment.getString(R.string.CANCEL_ITEM_LABEL);

        // The tag is a fixed string. The listener receives this runnable, through which it reaches
        // the fragment and its selection.
        SyncDialog.showTwoButtonDialog(fragment.getActivity(),
                "MoreOptionsDialogFragment",
                dialogTitle,
                dialogText,
                actionTitle,
                cancelTitle,
                new RemoveFromCollectionListener(this));
        // Closed right after the confirmation is shown, so only the confirmation stays visible.
        fragment.dismiss();
    }
}
