package com.telteno.mobile.sync.fullscreen;

final class HideControlsTask implements Runnable {


    final FullScreenVideoFragment fragment;

    HideControlsTask(final FullScreenVideoFragment aFragment) {
        this.fragment = aFragment;
    }
    @Override
    public final void run() {
        // m_controller is read when the task runs, not when it was created.
        fragment.m_controller.hide();
    }
}
