/*
 * Runnable that sends its owner's pending update request through the owner's backend service, with
 * the owner listening for the result.
 */
package com.telteno.mobile.backend.devicefolder;

final class DeviceFolderPoster implements Runnable {
    final DeviceFolderSync owner;

    DeviceFolderPoster(DeviceFolderSync owner) {
        this.owner=owner;
    }

    @Override
    public final void run() {
    	owner.backendService.sendRequest(owner.request, owner);
    }
}
