/*
 * On a click, asks the FullScreenAudioFragment to schedule hiding its controls; the clicked view
 * is not inspected.
 */
package com.telteno.mobile.sync.fullscreen;

import android.view.View;

final class PlayClickListener implements View.OnClickListener {

    final FullScreenAudioFragment fragment;

    PlayClickListener(FullScreenAudioFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.scheduleHideControls();
    }
}
