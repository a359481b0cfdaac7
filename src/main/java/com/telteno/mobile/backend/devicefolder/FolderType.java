/*
 * Kinds of device folder; parse maps a string to one of them ignoring case, and maps null or
 * unrecognised text to unknown.
 */
package com.telteno.mobile.backend.devicefolder;

import java.util.Locale;

public enum FolderType {
    physical,
    sync,
    cloud,
    unknown;

    public static FolderType parse(String folderType) {
        FolderType result;
        try {
            result = FolderType.valueOf(folderType.toLowerCase(Locale.US));
        } catch (Exception e) {
            result = FolderType.unknown;
        }
        return result;
    }
}
