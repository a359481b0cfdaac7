/*
 * Reads a journal of contact objects page by page and passes on the contacts that belong to the
 * account. JournalProcessor, configured with the CONTACT type, delivers each page to
 * onJournalPage. That method skips entries without a contact, keeps those matching the account tag
 * and calls onContactsReady. The default onContactsReady logs the contacts and requests the next
 * page. A subclass that overrides it must call requestNext itself for paging to continue.
 */
package com.telteno.mobile.sync.backup.contacts;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.JournalCommand;
import com.telteno.mobile.backend.media.JournalEntry;
import com.telteno.mobile.backend.media.JournalResponse;
import com.telteno.mobile.backend.media.ObjectType;
import com.telteno.mobile.sync.backup.JournalCallback;
import com.telteno.mobile.sync.backup.JournalProcessor;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactJournalProcessor extends JournalProcessor {

    private static final String TAG = ContactJournalProcessor.class.getSimpleName();
    /**
     * A single static list of object types, filled once and passed to every instance.
     */
    private static final ArrayList contactTypes = new ArrayList(1);

    static {
        contactTypes.add(ObjectType.CONTACT);
    }

    protected ContactJournalProcessor(String pAccountName,
                                 JournalCallback pObserver, FsioSessionWrapper sessionWrapper) {
        super(contactTypes, pAccountName, pObserver, sessionWrapper);
    }

    @Override
    protected final void onJournalPage(final JournalResponse pResponse) {

        List contacts = new ArrayList(100);
        List items = pResponse.getItems();

        for (Iterator it = items.iterator(); it.hasNext(); ) {
            JournalEntry ui = (JournalEntry) it.next();
            ContactRecord record = ui.getContact();

            // Entries without a related contact are logged with their type and key, then skipped.
            if (record == null) {
                Logger.debug(TAG, "entry: " + ui.objectType + " has null related object, key: " + ui.key);
                continue;
            }

            // tag comes from JournalProcessor; only contacts whose account matches it are kept.
            if (record.matchesAccount(tag)) {
                contacts.add(record);
            }
        }
        onContactsReady(contacts);
    }

    @Override
    protected final JournalCommand createRequest(final Long pFrom, final Long pTo) {
        JournalCommand command = super.createRequest(pFrom, pTo);
        // Every contact journal request asks for the small page size.
        command.useSmallPageSize();
        return command;
    }

    /**
     * Called with the contacts of one journal page that match the account.
     *
     * @param pContacts list of contacts
     */
    protected void onContactsReady(final List pContacts) {
        for (Iterator it = pContacts.iterator(); it.hasNext(); ) {
            ContactRecord record = (ContactRecord) it.next();
            Logger.info(TAG, "Contact: " + record);
        }
        // The next page is requested only after this one is handled, so pages are processed one at
        // a time.
        requestNext();
    }

}
