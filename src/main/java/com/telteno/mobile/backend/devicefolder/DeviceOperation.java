/*
 * Batch operations on device folders; toString gives the value sent in the request body, such as
 * resynchronize_data.
 */
package com.telteno.mobile.backend.devicefolder;

public enum DeviceOperation {
    RESYNCHRONIZE_DATA("resynchronize_data");

    private String value;

    private DeviceOperation(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
