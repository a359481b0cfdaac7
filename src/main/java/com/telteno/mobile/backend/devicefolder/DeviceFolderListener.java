/*
 * Callback that receives the outcome, success or failure, of a device folder update.
 */
package com.telteno.mobile.backend.devicefolder;

public interface DeviceFolderListener {
    void onResult(DeviceFolderResult result);
}
