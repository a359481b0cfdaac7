/*
 * Wraps a MediaPlayerService in a Binder so an in-process client such as AudioServiceConnection
 * can reach the service object directly. Each lookup is logged.
 */
package com.telteno.mobile.sync.fullscreen;

import android.os.Binder;

import com.telteno.mobile.sync.util.Logger;

public final class MediaPlayerBinder extends Binder {

    final MediaPlayerService service;

    public MediaPlayerBinder(MediaPlayerService service) {
        this.service = service;
    }

    final MediaPlayerService getService() {
        Logger.debug(MediaPlayerService.TAG, "local binder: getService");
        return service;
    }
}
