/*
 * Kinds of device a folder can belong to, with case-insensitive parsing.
 */
package com.telteno.mobile.backend.devicefolder;

import java.util.Locale;

public enum DeviceCategory {
    mobile,
    tablet,
    computer,
    laptop,
    cloud,
    unknown;

    public static DeviceCategory parse(String category) {
        DeviceCategory result;
        try {
            // A null string or an unrecognised name throws here and is caught, so parse yields
            // unknown and never throws.
            result = DeviceCategory.valueOf(category.toLowerCase(Locale.US));
        } catch (Exception e) {
            result = DeviceCategory.unknown;
        }
        return result;
    }
}
