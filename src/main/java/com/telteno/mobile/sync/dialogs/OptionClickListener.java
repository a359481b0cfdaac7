/*
 * Passes a view click to the MenuOption it was built with, via invoke.
 */
package com.telteno.mobile.sync.dialogs;

import android.view.View;

final class OptionClickListener implements View.OnClickListener {
	final MoreOptionsDialogFragment fragment;
    final MenuOption option;
	OptionClickListener(final MoreOptionsDialogFragment f, final MenuOption o) {
		fragment = f;
		option = o;
	}
    @Override
    public final void onClick(final View arg0) {
        option.invoke();
    }
}
