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
            FullScreenVideoFragment.access$900(fragment);
            fragment.startBuffering();
            fragment.retryState = 0;
        } else {
            fragment.getActivity().finish();
        }
        FullScreenVideoFragment.access$1100(fragment);
    }
}
