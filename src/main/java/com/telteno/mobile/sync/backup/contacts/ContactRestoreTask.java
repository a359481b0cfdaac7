/*
 * Restores contacts from the journal onto the device, skipping ones already present. startRestore
 * stores the checksums of local contacts and starts the journal. removeDuplicates filters each
 * page, then a ContactCreatorTask creates the remaining contacts. On success it calls
 * onContactsCreated, which requests the next page. On failure it calls onCreateError, which
 * reports the error and cancels. At most one creator task runs at a time, because the next page is
 * fetched only after creation reports back.
 */
package com.telteno.mobile.sync.backup.contacts;

import android.content.Context;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.sync.backup.JournalCallback;
import com.telteno.mobile.sync.backup.sms.SmsException;
import com.telteno.mobile.sync.util.Logger;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

public class ContactRestoreTask extends ContactJournalProcessor implements ContactCreatorCallback {

    private static final String TAG = ContactRestoreTask.class.getSimpleName();
    private final Context context;
    private ContactCreatorTask creatorTask;
    private int createdCount;
    /**
     * Checksums of contacts already on the device, compared against computeChecksum of each remote
     * contact.
     */
    private Collection localContacts;
    private int pendingCount;

    public ContactRestoreTask(Context pContext, String pAccountName,
                              JournalCallback pObserver, FsioSessionWrapper sessionWrapper) {
        super(pAccountName, pObserver, sessionWrapper);
        context = pContext;
    }

    /**
     * Plain reset fails an assertion, so a run cannot start without localContacts being set.
     */
    @Override
    public final void reset() {
        // restoring must be started through startRestore
        Assert.fail();
    }

    /**
     * Must be used instead of reset. The collection is kept by reference and read on every page.
     */
    public final void startRestore(Collection pContacts) {
        localContacts = pContacts;
        super.reset();
    }

    /**
     * Drops remote contacts whose hash exists locally and creates the rest.
     *
     * @param pContacts contacts of one journal page
     */
    @Override
    protected final void onContactsReady(final List pContacts) {
        Assert.assertNotNull(localContacts);

        // Adding the page size before removeDuplicates and subtracting the remaining size after
        // raises pendingCount by the number of duplicates. Example: a page of 10 with 3 already
        // local adds 3.
        pendingCount += pContacts.size();

        removeDuplicates(pContacts, localContacts);

        pendingCount -= pContacts.size();
        reportProgress();

        // The filtered list, possibly empty, goes to a new creator task, and the journal does not
        // advance until it reports back.
        creatorTask = new ContactCreatorTask(context, this, pContacts);
        creatorTask.executeTask(new Void[0]);
    }

    /**
     * Removes in place, through the iterator, each remote contact whose checksum is in
     * pLocalContacts, so the caller's list changes. Example: remote [A, B, C] with B's checksum
     * present locally leaves [A, C].
     */
    static void removeDuplicates(final List pRemoteContacts, final Collection pLocalContacts) {
        int sizeBeforeRemove = pRemoteContacts.size();

        Logger.debug(TAG, "removeDuplicates, before : " + sizeBeforeRemove
                + ", local : " + pLocalContacts.size());

        int removedCount = 0;
        Iterator it = pRemoteContacts.iterator();
        while (it.hasNext()) {
            ContactRecord record = (ContactRecord) it.next();

            String hash = record.computeChecksum();
            if (pLocalContacts.contains(hash)) {
                Logger.info(TAG, "existing contact found for hash: " + hash);
                it.remove();
                removedCount++;
            }
        }

        Logger.debug(TAG, "removeDuplicates, after : " + pRemoteContacts.size());
        Logger.debug(TAG, "removed " + removedCount + " duplicate contacts");
    }

    @Override
    public final void onContactsCreated(final int pCreatedCount) {
        Logger.debug(TAG, String.format("onContactsCreateComplete: pCreatedCount:%d", pCreatedCount));

        createdCount += pCreatedCount;
        reportProgress();
        creatorTask = null;
        requestNext();
    }

    @Override
    public final void onCreateError(final String pMsg) {
        creatorTask = null;
        callback.onError(new SmsException(pMsg));
        cancelPending();
    }

    /**
     * Progress counts skipped duplicates plus contacts created so far, measured against the
     * journal's totalCount.
     */
    private void reportProgress() {
        int tempCreated = 0;
        int progress = pendingCount + createdCount + tempCreated;
        Logger.debug(TAG, String.format("onContactsCreateProgress: pProgress:%d, restored:%d, mTotalCount",
                0, progress, totalCount));
        callback.onProgress(progress, totalCount);
    }

    @Override
    public final void cancelPending() {
        if (creatorTask != null) {
            creatorTask.cancel(true);
        }
        super.cancelPending();
    }

    public final int getCreatedCount() {
        return createdCount;
    }
}
