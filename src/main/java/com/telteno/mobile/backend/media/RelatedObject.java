/*
 * Parses the related object of a journal item and fills at most one field. The first key present,
 * in the order related_file, related_folder, related_contact, related_message, related_device,
 * related_list, decides which field is filled. A file and a folder both go through
 * MetadataUtil.parseItem into file. A null object, no matching key or a parse failure leaves every
 * field null. Failures are printed and not thrown, so JournalEntry construction goes on.
 */
package com.telteno.mobile.backend.media;

import com.telteno.mobile.backend.media.contacts.ContactParser;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.backend.devicefolder.DeviceFolderParser;
import com.telteno.mobile.backend.media.lists.ListInfo;
import com.telteno.mobile.backend.media.lists.ListParser;
import com.telteno.mobile.backend.media.messages.MessageParser;
import com.telteno.mobile.backend.metadata.MetadataUtil;
import com.telteno.mobile.sync.backup.contacts.ContactRecord;
import com.telteno.mobile.sync.backup.sms.SmsEntry;
import com.telteno.mobile.sync.util.Logger;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public final class RelatedObject {

    SmsEntry message;
    ContactRecord contact;
    ContentMedia file;
    DeviceFolder device;
    ListInfo list;

    public RelatedObject(final JSONObject json) {
        if (json != null) {
            try {
                // The order matters when several keys appear: a file wins over all the others.
                if (json.has("related_file")) {
                    parseFile(json.getJSONObject("related_file"));
                } else if (json.has("related_folder")) {
                    parseFile(json.getJSONObject("related_folder"));
                } else if (json.has("related_contact")) {
                    contact =
                        ContactParser.fromJson(json.getJSONObject("related_contact"));
                } else if (json.has("related_message")) {
                    message =
                        MessageParser.fromJson(json.getJSONObject("related_message"));
                } else if (json.has("related_device")) {
                    device =
                        DeviceFolderParser.parseDeviceFolder(json.getJSONObject("related_device"));
                } else if (json.has("related_list")) {
                    list =
                        ListParser.parseList(json.getJSONObject("related_list"));
                } else {
                    // Leaves every field null, so the JournalEntry getters return null.
                    Logger.debug("JournalRelatedObject", "Journal entry did not contain related object, "
                        + "normal case if operation is delete: "
                        + json.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
          } catch (ParseException e) {
                e.printStackTrace();
          }
        }
    }

    private void parseFile(final JSONObject fileJson) throws JSONException {
        file = MetadataUtil.parseItem(fileJson);
    }
}
