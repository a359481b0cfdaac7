/*
 * Closes the owning DialogActivity when the nag dialog reports that it was dismissed, so the
 * activity does not stay open without it.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.dialogs.NagDismissListener;

final class DialogDismissListener implements NagDismissListener {
    final DialogActivity activity;    
    DialogDismissListener(DialogActivity activity2) {
        activity = activity2;
    }

    @Override
    public final void onDismissed() {
        activity.finish();
    }
}
