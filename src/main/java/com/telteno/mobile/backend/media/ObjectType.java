/*
 * Lists the kinds of backend object, each printed by toString as its wire name.
 */
package com.telteno.mobile.backend.media;

public enum ObjectType {
    FILE,
    FOLDER,
    CONTACT,
    MESSAGE_TEXT,
    DEVICE,
    LIST,
    UNKNOWN;

    /**
     * The names are lower case, and MESSAGE_TEXT prints as "message.text". UNKNOWN shares the
     * default branch.
     */
    @Override
    public final String toString() {
        String objectType;
        switch (this) {
        case FILE:
            objectType = "file";
            break;
        case FOLDER:
            objectType = "folder";
            break;
        case CONTACT:
            objectType = "contact";
            break;
        case MESSAGE_TEXT:
            objectType = "message.text";
            break;
        case DEVICE:
            objectType = "device";
            break;
        case LIST:
            objectType = "list";
            break;
        case UNKNOWN:
        default:
            objectType = "unknown";
        }
        return objectType;
    }
}
