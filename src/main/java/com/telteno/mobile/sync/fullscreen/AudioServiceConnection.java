/*
 * Links a FullScreenAudioFragment to the bound MediaPlayerService. On connect it stores the
 * service taken from the local binder and starts preparing playback; on disconnect it drops the
 * service.
 */
package com.telteno.mobile.sync.fullscreen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {

    final FullScreenAudioFragment fragment;

    AudioServiceConnection(FullScreenAudioFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // This cast only works for a binder from the same process, since MediaPlayerBinder is a
        // plain Binder subclass.
        MediaPlayerBinder binder = (MediaPlayerBinder) service;
        fragment.mediaService = binder.getService();
        // The service learns the current activity before the playback is prepared.
        fragment.mediaService.setForegroundActivity(fragment.getActivity());
        fragment.preparePlayback();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        fragment.mediaService.setForegroundActivity((Activity) null);
        fragment.mediaService = null;
    }
}
