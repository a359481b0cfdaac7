/*
 * Connects the video fragment to the bound media player service: on connect it stores the service,
 * registers the fragment's activity as foreground and prepares the video; on disconnect it
 * unregisters the activity and drops the service.
 */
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
     * The binder must be a MediaPlayerBinder. The activity is set on the service before the video is
     * prepared.
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        fragment.m_playerService = ((MediaPlayerBinder) service).getService();
        fragment.m_playerService.setForegroundActivity(fragment.getActivity());
        fragment.prepareVideo();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The foreground activity is cleared through the field before the field itself is nulled.
        fragment.m_playerService.setForegroundActivity((Activity) null);
        fragment.m_playerService = null;
    }
}
