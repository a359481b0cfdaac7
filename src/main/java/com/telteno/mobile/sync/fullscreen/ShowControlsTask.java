package com.telteno.mobile.sync.fullscreen;

final class ShowControlsTask implements Runnable {

    final FullScreenVideoFragment fragment;

    ShowControlsTask(final FullScreenVideoFragment aFragment) {
        this.fragment = aFragment;
    }

    @Override
    public final void run() {
        // m_controller is read when the task runs, not when it was created.
        fragment.m_controller.show();
    }
}
