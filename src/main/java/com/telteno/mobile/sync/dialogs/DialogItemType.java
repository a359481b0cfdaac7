/*
 * Lists three dialog item kinds: FOLDER, COLLECTION and ADD_TO_COLLECTION.
 */
package com.telteno.mobile.sync.dialogs;

public enum DialogItemType {
    FOLDER, COLLECTION, ADD_TO_COLLECTION
}
