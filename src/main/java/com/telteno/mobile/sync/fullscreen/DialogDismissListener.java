/*
 * Decides what follows a closed dialog for a FullScreenAudioFragment. Buffering restarts if
 * ChoiceClickListener set pendingSeek to 1; otherwise the hosting activity finishes.
 */
package com.telteno.mobile.sync.fullscreen;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnDismissListener {

    final FullScreenAudioFragment fragment;

    DialogDismissListener(FullScreenAudioFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (fragment.pendingSeek == 1) {
            fragment.startBuffering();
            // The reset means a later dismissal without a button press finishes the activity.
            fragment.pendingSeek = 0;
        } else {
            // finishing playback activity
            fragment.getActivity().finish();
        }
        fragment.errorDialog = null;
    }
}
