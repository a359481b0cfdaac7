/*
 * Restores SMS entries into the device's inbox and sent folders on a background thread. Messages
 * are grouped per folder into lists of ContentValues and written with bulkInsert in batches of
 * five, and any remainder is flushed after the loop. Each insert publishes the running total to
 * the listener. The background result is an error string or null, and onPostExecute turns it into
 * onCreated or onFailed unless the task was cancelled.
 */
package com.telteno.mobile.sync.backup.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONException;

import com.telteno.mobile.sync.backup.BackupCancelledException;
import com.telteno.mobile.sync.backup.CancelableBackupTask;
import com.telteno.mobile.sync.util.Logger;

public final class SmsCreatorTask extends CancelableBackupTask {
    /**
     * Pending rows per folder; insertBatch empties a list after writing it, so each list holds at
     * most five rows between inserts.
     */
    private final ArrayList inboxBatch = new ArrayList();
    private final ArrayList sentBatch = new ArrayList();

    private final Uri inboxUri = Uri.parse("content://sms/inbox");
    private final Uri sentUri = Uri.parse("content://sms/sent");
    private final List messages;
    /**
     * Sum of the row counts that bulkInsert returns, used as the progress value.
     */
    private int insertedTotal = 0;
    /**
     * Not final: setListener can swap it while the task runs, and the UI-thread callbacks use
     * whichever listener is set at that time.
     */
    private SmsCreatorListener listener;
    private final Context context;

    public SmsCreatorTask(Context pContext,
            SmsCreatorListener pListener,
            List messages) {
        super();
        context = pContext;
        listener = pListener;
        this.messages = messages;
    }

    /**
     * Replaces the listener.
     *
     * @param pListener new listener
     */
    public void setListener(SmsCreatorListener pListener) {
        listener = pListener;
    }

    private String createMessages() {
        String result = null;

        // A null list counts as success: null is returned and the listener gets onCreated.
        if (messages == null)
        {
            Logger.debug("SmsCreatorTask", "No messages to create.");
            Logger.debug("SmsCreatorTask", "doInBackground: done");
            return result;
        }

        try {
            for (Object m : messages) {
                SmsEntry message = (SmsEntry) m;
                // Checked for each message, so a cancel stops the loop between rows.
                checkCancelled();

                String body = message.getBody();
                String address = message.getAddress();
                MailFolder type = message.getSource();
                long time = message.getTimestamp();

                ContentValues cv = new ContentValues();
                cv.put("body", body);
                cv.put("address", address);
                cv.put("date", Long.valueOf(time));
                // Every restored message is written as read.
                cv.put("read", Integer.valueOf(1));
                if (type.equals(MailFolder.INBOX)) {
                    inboxBatch.add(cv);
                    // Worked example: 12 inbox entries are inserted at the 5th and 10th entry,
                    // then the final flush writes the last 2, publishing 5, 10 and 12 when every
                    // row is inserted.
                    if (inboxBatch.size() == 5) {
                        insertBatch(inboxBatch, inboxUri);
                    }
                } else if (type.equals(MailFolder.SENT)) {
                    sentBatch.add(cv);
                    if (sentBatch.size() == 5) {
                        insertBatch(sentBatch, sentUri);
                    }
                } else {
                    // Entries from any other folder are skipped and not counted.
                    Logger.warn("SmsCreatorTask", "Unknown message type: " + type);
                }
            }

            // Both flushes run even when a list is empty.
            insertBatch(inboxBatch, inboxUri); // insert remains
            insertBatch(sentBatch, sentUri);
        } catch (BackupCancelledException ex) {
            // A cancellation leaves result null, the same value that success returns.
            Logger.debug("SmsCreatorTask", "cancelled by exception");
        } catch (JSONException ex) {
            result = "Error while parsing JSON: " + ex.getMessage();
        } catch (RemoteException ex) {
            result =
                    "Content resolver error while restoring SMS's: " + ex.getMessage();
        } catch (OperationApplicationException ex) {
            result =
                    "Insertion error while restoring SMS's: " + ex.getMessage();
        }
        Logger.debug("SmsCreatorTask", "doInBackground: done");
        return result;
    }

    @Override
    protected Object doInBackground(Object[] paramArrayOfParams) {
        return createMessages();
    }

    @Override
    protected void onProgressUpdate(Object[] paramArrayOfProgress) {
        Integer[] values = (Integer[]) paramArrayOfProgress;
        // Progress that arrives after a cancel is dropped.
        if (isCancelled() || cancelRequested) {
            Logger.debug("SmsCreatorTask", "onProgressUpdate when cancelled");
            return;
        }
        listener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Object paramObject) {
        String error = (String) paramObject;
        if (isCancelled() || cancelRequested) {
            Logger.error("SmsCreatorTask", "onPostExecute called when request was cancelled");
            return;
        }
        if (error == null) {
            listener.onCreated();
        } else {
            Logger.error("SmsCreatorTask", "creation failed: " + error);
            listener.onFailed();
        }
    }

    private void insertBatch(ArrayList pCvList, Uri pMailUri)
            throws BackupCancelledException, JSONException, RemoteException,
            OperationApplicationException {
        Assert.assertNotNull(pMailUri);
        checkCancelled();

        // The list is cleared only after bulkInsert returns, so an insert that throws leaves its
        // rows in the list.
        ContentValues[] values = (ContentValues[]) pCvList.toArray(new ContentValues[pCvList.size()]);
        ContentResolver resolver = context.getContentResolver();
        int result = resolver.bulkInsert(pMailUri, values);
        pCvList.clear();
        insertedTotal += result;
        publishProgress(new Integer[] { insertedTotal });
    }

}
