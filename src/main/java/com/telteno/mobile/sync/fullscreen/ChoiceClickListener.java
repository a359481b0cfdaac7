/*
 * Sets the fragment's pendingSeek to 1 whichever dialog button is pressed; DialogDismissListener
 * acts on that flag when the dialog closes.
 */
package com.telteno.mobile.sync.fullscreen;

import android.content.DialogInterface;

final class ChoiceClickListener implements DialogInterface.OnClickListener {

    final FullScreenAudioFragment fragment;

    ChoiceClickListener(FullScreenAudioFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.pendingSeek = 1;
    }
}
