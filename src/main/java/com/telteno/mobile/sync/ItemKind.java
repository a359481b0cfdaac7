/*
 * Item kinds that pick the wording for some backend error codes.
 */
package com.telteno.mobile.sync;

public enum ItemKind {
    CONTACT,
    DEVICE,
    FILE,
    SHARE,
    SMS,
    COLLECTIONS
}
