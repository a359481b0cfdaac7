/*
 * Outcome reported to a DeviceFolderListener: Success or Failed.
 */
package com.telteno.mobile.backend.devicefolder;

public enum DeviceFolderResult {
    Success,
    Failed
}
