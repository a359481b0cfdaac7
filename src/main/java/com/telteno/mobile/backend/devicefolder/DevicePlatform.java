/*
 * Platforms a device folder can come from, with case-insensitive parsing that falls back to
 * unknown.
 */
package com.telteno.mobile.backend.devicefolder;

import java.util.Locale;

public enum DevicePlatform {
    android,
    ios,
    windows,
    mac,
    contentportal,
    web,
    google_picasa,
    facebook,
    dropbox,
    unknown;

    public static DevicePlatform parse(String platform) {
        DevicePlatform result;
        try {
            result = DevicePlatform.valueOf(platform.toLowerCase(Locale.US));
        } catch (Exception e) {
            result = DevicePlatform.unknown;
        }
        return result;
    }

    @Override
    public String toString() {
        // contentportal's text form is "web", so parsing that text back gives web, not
        // contentportal.
        return (this==contentportal) ? "web" : super.toString();
    }
}
