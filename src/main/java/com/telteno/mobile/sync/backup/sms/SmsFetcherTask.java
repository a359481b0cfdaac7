/*
 * Reads the messages of one SMS folder through the content resolver on a background thread, in
 * pages of 500 rows ordered by _id. Each row becomes an SmsEntry carrying the owner id. Depending
 * on the constructor flag, the task keeps either the entries or their hashes and publishes the
 * running count as progress. On completion the listener gets onFetched with both lists, one of
 * them null, unless the run was cancelled or failed; in that case either onFailed has already been
 * called or nothing is reported.
 */
package com.telteno.mobile.sync.backup.sms;

import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.BackupCancelledException;
import com.telteno.mobile.sync.backup.CancelableBackupTask;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class SmsFetcherTask extends CancelableBackupTask {
    
    private final String ownerId;
    private final List messagesOut;
    private final List serializedOut;
    private MailFolder currentType;
    private final boolean collectMessages;
    private final SmsFetchListener listener;
    /**
     * Written on the background thread and read in onPostExecute, hence volatile; it is set on
     * every path that calls onFailed.
     */
    private volatile boolean failed;

    private static final int BATCH_SIZE = 500;

    public SmsFetcherTask(String pOwnerId,
            boolean pReturnSms,
            SmsFetchListener pListener) {
        super();
        ownerId = pOwnerId;
        collectMessages = pReturnSms;
        listener = pListener;
        if (pReturnSms) {
            // Exactly one list exists, chosen by pReturnSms; the other stays null and is passed as
            // null to onFetched.
            messagesOut = new ArrayList();
            serializedOut = null;
        } else {
            messagesOut = null;
            serializedOut = new ArrayList();
        }
    }

    private Void fetchMessages(MailFolder ... pTypes) {
        // Only the first folder passed is fetched.
        currentType = pTypes[0];
        String uriStr;
        try {
            uriStr = uriFor(currentType);
        } catch (SmsException e) {
            failed = true;
            if (listener != null) {
                listener.onFailed(e);
            }
            return null;
        }
        Uri type = Uri.parse(uriStr);

        int batch = 0;
        boolean running = true;

        while (running && !cancelRequested) {
            Cursor c = null;
            try {
                checkCancelled();
                // Paging rides on the sort-order argument: the first pass asks for _id LIMIT 500
                // OFFSET 0, and the offset grows by 500 on each pass.
                String batchSize = String.format("%s LIMIT %s OFFSET %s ", "_id", BATCH_SIZE, batch);
                batch += BATCH_SIZE;

                c = SyncApplication.getAppContext().getContentResolver().query(type,
                        new String[] { "_id", "date",
                                        "address", "body",
                                        "subject" },
                        null, null, batchSize);
                if (c == null) {
                    failed = true;
                    if (listener != null) {
                        listener.onFailed(new SmsException(String.format(
                                "Cursor %s is null for type %s", uriStr,
                                currentType)));
                    }
                    return null;
                }
                // Local copies of the fields; exactly one of out and out2 is non-null, matching
                // collectMessages.
                List out = messagesOut;
                List out2 = serializedOut;
                MailFolder type2 = currentType;
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        try {
                            // Caps the kept list at 50000. The break leaves only this page's row
                            // loop, and the page-size check below still decides whether another
                            // page is queried.
                            if ((collectMessages && out.size() == 50000)
                                    || (!collectMessages && out2.size() == 50000)) {
                                Logger.warn("SmsFetcherTask",
                                        String.format(
                                                "More than %d messages, stopping",
                                                Integer.valueOf(50000)));
                                break;
                            }
                            // A missing column makes getColumnIndexOrThrow throw
                            // IllegalArgumentException; the catch below logs it, skips the row and
                            // moves on.
                            long id =
                                    c.getLong(c.getColumnIndexOrThrow("_id"));
                            String body =
                                    c.getString(c.getColumnIndexOrThrow("body"));
                            String address =
                                    c.getString(c.getColumnIndexOrThrow("address"));
                            c.getString(c.getColumnIndexOrThrow("subject"));
                            long date =
                                    c.getLong(c.getColumnIndexOrThrow("date"));
                            SmsEntry entry =
                                    new SmsEntry(type2, body, address, date);
                            entry.setSmsId(id);
                            entry.setOwnerId(ownerId);

                            int reportProgressCount;
                            if (collectMessages) {
                                out.add(entry);
                                reportProgressCount = out.size();
                            } else {
                                out2.add(entry.computeHash());
                                reportProgressCount = out2.size();
                            }
                            // Progress is the count kept across all pages so far, not the row
                            // count of this page.
                            publishProgress(new Integer[] { reportProgressCount });
                        } catch (IllegalArgumentException e) {
                            Logger.error("SmsFetcherTask", e.toString());
                        }
                        c.moveToNext();
                    }
                }

                int count = c.getCount();
                c.close();
                c = null;

                Logger.debug("SmsFetcherTask", String.format(
                        "fetched %s sms", count));

                // A full page of 500 means more rows may follow, and a shorter page ends the loop;
                // for example, 1120 rows take three queries returning 500, 500 and 120.
                running = (count >= BATCH_SIZE && count != 0);
                if (!running) {
                    Logger.debug("SmsFetcherTask", "no more messages");
                }
            } catch (BackupCancelledException e) {
                // A cancel ends the loop quietly, and onPostExecute then reports nothing.
                break;
            } catch (SQLiteDiskIOException e) {
                // A disk error ends the fetch after onFailed. onFetched does not follow in
                // onPostExecute.
                failed = true;
                if (listener != null) {
                    listener.onFailed(new SmsException("SMS fetch failed. " + e.getMessage()));
                }
                break;
            } finally {
                // Closes the cursor when an exception skipped the close above; the normal path
                // sets c to null so it is not closed twice.
                if (c != null) {
                    c.close();
                }
            }
        }
        return null;
    }

    /**
     * Shared with SmsCountTask; only INBOX and SENT have a URI, and any other folder throws.
     */
    static String uriFor(MailFolder pType)
            throws SmsException {
        String result = null;
        switch (pType) {
        case INBOX:
            result = "content://sms/inbox";
            break;
        case SENT:
            result = "content://sms/sent";
            break;
        default:
            throw new SmsException("Don't know type: " + pType);
        }
        return result;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchMessages((MailFolder[]) params);
    }

    @Override
    protected void onPostExecute(Object paramObject) {
        super.onPostExecute((Void) paramObject);
        // After a cancel or a failure the listener never gets onFetched.
        if (cancelRequested || failed) {
            return;
        }
        if (listener != null) listener.onFetched(messagesOut, serializedOut);
    }

    @Override
    protected void onProgressUpdate(Object[] paramArrayOfProgress) {
        Integer[] values = (Integer[]) paramArrayOfProgress;
        // Progress that arrives after a cancel is not forwarded.
        if (isCancelled() || cancelRequested) {
            Logger.debug("SmsFetcherTask", "onProgressUpdate when cancelled.");
            return;
        }
        if (listener != null) listener.onProgress(values[0]);
    }
}
