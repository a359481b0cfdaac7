/*
 * Adapts a Runnable to the ActionCallback of the sync package, running it when onComplete fires.
 */
package com.telteno.mobile.sync.dialogs;

import com.telteno.mobile.sync.ActionCallback;

final class RunnableCallbackAdapter implements ActionCallback {
	final MoreOptionsDialogFragment fragment;
    final Runnable action;
    RunnableCallbackAdapter(final MoreOptionsDialogFragment f, final Runnable r) {
    	fragment = f;
        action = r;
    }
    @Override
    public final void onComplete() {
        // A null action makes completion a no-op.
        if (action != null) {
            action.run();
        }
    }
}
