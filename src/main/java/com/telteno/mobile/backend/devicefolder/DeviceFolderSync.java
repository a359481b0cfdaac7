/*
 * Updates this device's entry on the server with the given metadata and reports the result to a
 * listener. createFolder builds a PUT for the stored device id, then posts a DeviceFolderPoster to
 * the main looper. The poster sends the request with this object as its listener, and
 * onRequestDone maps the response to Success or Failed.
 */
package com.telteno.mobile.backend.devicefolder;

import android.os.Handler;
import android.os.Looper;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.sync.util.SyncSettings;

import junit.framework.Assert;

public class DeviceFolderSync implements RequestListener {
    private final DeviceFolderListener listener;
    final FsioSessionWrapper backendService;
    /**
     * Package-private so the poster can read it when it runs, not when it is posted.
     */
    UpdateDeviceRequest request;

    private static final String TAG = DeviceFolderSync.class.getSimpleName();

    public DeviceFolderSync(FsioSessionWrapper backendService, DeviceFolderListener listener) {
    	this.backendService=backendService;
        this.listener = listener;
    }

    public final void createFolder(DeviceFolderMetadata metadata) {
        Assert.assertNotNull(backendService);
        String deviceId=SyncSettings.getDeviceId();// this device id
        request=new UpdateDeviceRequest(deviceId, metadata);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new DeviceFolderPoster(this));
    }

	@Override
	public final void onRequestDone(BackendRequest response) {
		// With a null listener, the result is dropped.
		if (response.isSuccessful()) {
        	if (listener!=null)
        		listener.onResult(DeviceFolderResult.Success);
        } else {
        	if (listener!=null)
        		listener.onResult(DeviceFolderResult.Failed);
        }
	}
}
