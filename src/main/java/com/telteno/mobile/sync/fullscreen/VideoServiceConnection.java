package com.telteno.mobile.sync.fullscreen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class VideoServiceConnection implements ServiceConnection {
    final FullScreenVideoFragment fragment;

    VideoServiceConnection(FullScreenVideoFragment video) {
        fragment = video;
    }

    /**
     * The binder must be a MediaPlayerBinder. The activity is set on the service before access$700
     * runs.
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        fragment.mediaPlayerService = ((MediaPlayerBinder) service).getService();
        fragment.mediaPlayerService.setActivity(fragment.getActivity());
        FullScreenVideoFragment.access$700(fragment);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        fragment.mediaPlayerService.setActivity((Activity) null);
        fragment.mediaPlayerService = null;
    }
}
