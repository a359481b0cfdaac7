/*
 * Applies one batch of journal entries to the local SQLite cache on an AsyncTask background
 * thread, then reports to a JournalWriteCallback on the main thread. The unfiltered path inserts
 * the batch as is. The filtered path first works out which stored objects to delete and which
 * entries to insert, then deletes before inserting. All writes and the stored sync revision share
 * one transaction, and any exception is returned as the task result rather than thrown. An
 * AsyncTask executes only once, so each batch needs a new writer.
 */
package com.telteno.mobile.sync.journal;

import android.net.Uri;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.JournalEntry;
import com.telteno.mobile.sync.database.SyncDatabase;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Updates the downloaded journal items to cache.
 */
public final class JournalCacheWriter extends AsyncTask
{
    private final JournalWriteCallback callback;
    private final SQLiteDatabase database;
    /**
     * Set by writeBatch just before execute, and read on the background thread as the revision
     * saved to settings after the write.
     */
    private long                 revision;
    private boolean              skipFiltering = false;
    
    @Override
    protected final Object doInBackground(Object[] items)
    {
        return applyJournal((List[]) items);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        Exception error = (Exception)result;
        super.onPostExecute(error);
        // A null result means the entries were written and the revision was saved without an
        // exception.
        if (error == null)
        {
            callback.onComplete();
        }
        else
        {
            callback.onError(error);
        }
    }

    /**
     * Create a new cache writer.
     *
     * @param callback to notify about the completion of the write.
     * @param database to store the data into.
     */
    public JournalCacheWriter(JournalWriteCallback callback, SQLiteDatabase database)
    {
        this.callback = callback;
        this.database = database;
    }

    /**
     * Write the given journal batch without any filtering.
     */
    public final void writeUnfiltered(List batch, long syncRevision)
    {
        // Used by the initial download, whose batches skip the delete, version and older-entry
        // checks.
        skipFiltering = true;
        writeBatch(batch, syncRevision);
    }

    /**
     * Apply given batch on the local database and store the given revision.
     */
    public final void writeBatch(List batch, long syncRevision)
    {
        revision = syncRevision;
        // An AsyncTask instance can be executed only once, so calling this a second time on the
        // same writer fails.
        execute(new List[]{batch});
    }

    private Exception applyJournal(List... journalEntries)
    {
        database.beginTransaction();
        
        try
        {
            List entriesToInsert;
            if (skipFiltering)
            {
                entriesToInsert = journalEntries[0]; // insert without filtering
            }
            else
            {
            	JournalEntry entry;
            	List journalBatch = journalEntries[0];
                SQLiteDatabase db = database;
                
                entriesToInsert = new ArrayList();
                // Keyed by object key. A later entry for the same key replaces the value but keeps
                // the first position, and the stored entry's type picks the table to delete from.
                Map objectsToRemove = new LinkedHashMap();
                
                Iterator iterator = journalBatch.iterator();
                // Entries are processed in one pass: when a newer entry for the same object
                // arrives, the earlier entry is dropped from the insert list.
                while (iterator.hasNext())
                {
                    entry = (JournalEntry) iterator.next();
                    switch (entry.operation)
                    {
                        case Update:
                            // Device and list updates remove the old object before inserting the new one
                            if (entry.objectType.equals(ContentType.DEVICE)
                                || entry.objectType.equals(ContentType.FSIO_LIST))
                            {
                                objectsToRemove.put(entry.key, entry);
                                entriesToInsert.add(entry);
                                break;
                            }

                            // Apply a file update only if it is newer than the cached file
                            ContentMedia cached = SyncDatabase.getFileByPath(entry.key,
                                db);
                            if (cached == null)
                            {
                                entriesToInsert.add(entry);
                                break;
                            }

                            // Only a strictly higher versionId replaces the cached file: the old
                            // row is queued for deletion and the new entry is inserted. An equal
                            // or lower version is skipped.
                            if (cached.versionId < entry.versionId)
                            {
                                objectsToRemove.put(cached.path, entry);
                                entriesToInsert.add(entry);
                            }
                            else
                            {
                                Logger.warn("JournalCacheWriter", "Received update journal entry but local version ID "
                                                                   + "is greater.");
                            }
                            break;

                        case Rename:
                            // The old key is queued for deletion, and the entry is inserted under
                            // its new key.
                            objectsToRemove.put(entry.oldKey, entry);
                            entriesToInsert.add(entry);
                            break;

                        case Create:
                            entriesToInsert.add(entry);
                            break;

                        case Delete:
                            // Deleting this device aborts the whole update
                            final String device = Uri.decode(SyncSettings.getDeviceId());
                            // The stored device ID is URI-decoded before it is compared with the
                            // entry key.
                            boolean thisDevice = entry.objectType.equals(ContentType.DEVICE)
                                                 && entry.key.equals(device);
                            if (thisDevice)
                            {
                                // Throwing rolls back the whole transaction. JournalUpdater turns
                                // this IllegalStateException into completion code 11.
                                throw new IllegalStateException("Device removed.");
                            }
                            else
                            {
                                objectsToRemove.put(entry.key, entry);
                            }
                            break;
                    }

                    // find an older entry related to this operation and drop it
                    ArrayList oldEntries = new ArrayList();
                    // This pass runs for every entry, including ones that were skipped or only
                    // deleted. It drops at most one earlier entry that has the same key or old key
                    // and a lower journalId, and the current entry never matches itself. Example:
                    // Create a (ID 5) followed by Delete a (ID 7) drops the Create, so a is
                    // deleted and not inserted. Create a (ID 3) followed by Rename a to b (ID 4)
                    // keeps only the rename.
                    for (Object object : entriesToInsert)
                    {
                        JournalEntry prevEntry = (JournalEntry) object;
                        if (!prevEntry.key.equals(entry.key)
                            && !prevEntry.key.equals(entry.oldKey))
                        {
                            continue;
                        }
                        if (prevEntry.journalId < entry.journalId)
                        {
                            oldEntries.add(prevEntry);
                            break;
                        }
                    }
                    entriesToInsert.removeAll(oldEntries);
                }
                // remove replaced and deleted objects from the database
                iterator = objectsToRemove.keySet().iterator();
                // Deletions run before insertEntries below, so the old row of a replaced object is
                // gone before its new entry is inserted.
                while (iterator.hasNext())
                {
                    String key = (String) iterator.next();
                    entry = (JournalEntry) objectsToRemove.get(key);
                    // Folders go through deleteFileCached. Anything that is not a device, list or
                    // folder goes through deleteFile.
                    if (entry.objectType.equals(ContentType.DEVICE))
                    {
                        SyncDatabase.deleteDevice(key, db);
                    }
                    else if (entry.objectType.equals(ContentType.FSIO_LIST))
                    {
                        SyncDatabase.deleteFsioList(key, db);
                    }
                    else if (entry.objectType.equals(ContentType.FOLDER))
                    {
                        SyncDatabase.deleteFileCached(key, db);
                    }
                    else
                    {
                        SyncDatabase.deleteFile(key, db);
                    }
                }
            }

            // finally insert file and folder objects to database
            SyncDatabase.insertEntries(entriesToInsert, database);

            // The transaction is marked successful before the revision is saved. endTransaction in
            // finally commits it, or rolls back if an exception came before this line.
            database.setTransactionSuccessful();

            // save new revision, just downloaded
            SyncSettings.setJournalRevision(Long.valueOf(revision));
            return null;
        }
        catch (Exception error)
        {
            Logger.debug("JournalCacheWriter", "Failed to update cache: " + error.getMessage());
            // Returning the error instead of throwing it lets onPostExecute route it to
            // callback.onError.
            return error;
        }
        finally
        {
            database.endTransaction();
        }
    }
}
