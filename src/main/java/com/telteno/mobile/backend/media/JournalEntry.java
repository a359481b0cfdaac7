/*
 * Parses one journal item from backend JSON into immutable fields and a RelatedObject, which holds
 * whichever related file, folder, contact, message, device or list the item carried. The getters
 * read through to that object and return null for kinds it did not parse. relatedObject is set in
 * the constructor.
 */
package com.telteno.mobile.backend.media;

import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.backend.media.lists.ListInfo;
import com.telteno.mobile.sync.backup.contacts.ContactRecord;
import com.telteno.mobile.sync.backup.sms.SmsEntry;

import org.json.JSONException;
import org.json.JSONObject;

public final class JournalEntry {

    public final String source;

    public final JournalOperation operation;

    public final String key;

    public final long versionId;

    public final String oldKey;

    public final ContentType objectType;

    public final Long journalId;

    private final RelatedObject relatedObject;

    public final SmsEntry getMessage() {
        return relatedObject.message;
    }

    public final ContactRecord getContact() {
        return relatedObject.contact;
    }


    /**
     * Retrieves the file related to this journal entry
     * @return the related file
     */
    public final ContentMedia getFile() {
        return relatedObject.file;
    }

    /**
     * Retrieves the device folder related to this journal entry
     * @return the related folder
     */
    public final DeviceFolder getDevice() {
        return relatedObject.device;
    }

    public final ListInfo getList() {
        return relatedObject.list;
    }

    /**
     * journal_id, operation and key are required and throw JSONException when missing. source and
     * old_key become null, and version_id 0, when absent. The content type comes from mime_type
     * first; only when that gives null is type read, and then type is required too. An unknown
     * operation name throws IllegalArgumentException.
     */
    public JournalEntry(final JSONObject json) throws JSONException {
        long defaultVersion = 0L;

        ContentType type = ContentTypeRegistry.fromMimeType(json.optString("mime_type"));
        if (type == null) {
            type = ContentTypeRegistry.fromObjectType(json.getString("type"));
        }
        objectType = type;
        journalId = json.getLong("journal_id");
        source = json.optString("source", null);
        operation = JournalOperation.fromWireName(json.getString("operation"));
        key = json.getString("key");
        versionId = json.optLong("version_id", defaultVersion);
        oldKey = json.optString("old_key", null);
        relatedObject = new RelatedObject(json);

    }


}
