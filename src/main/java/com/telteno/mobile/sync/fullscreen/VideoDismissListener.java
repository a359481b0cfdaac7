/*
 * Runs when the fragment's alert dialog closes: if a click set retryState to 1, the player is torn
 * down, buffering restarts and the flag is reset; otherwise the hosting activity finishes, and
 * m_alertDialog is cleared in both cases.
 */
package com.telteno.mobile.sync.fullscreen;

import android.content.DialogInterface;

final class VideoDismissListener implements android.content.DialogInterface.OnDismissListener {
    final FullScreenVideoFragment fragment;

    VideoDismissListener(FullScreenVideoFragment video) {
        fragment = video;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        FullScreenVideoFragment fragment1 = fragment;
        if (fragment1.retryState == 1) {
            fragment.cleanUpMediaPlayer();
            fragment.startBuffering();
            fragment.retryState = 0;
        } else {
            fragment.getActivity().finish();
        }
        fragment.m_alertDialog = null;
    }
}
