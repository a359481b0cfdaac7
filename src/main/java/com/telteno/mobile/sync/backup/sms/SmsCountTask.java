/*
 * Counts the SMS rows of one or more folders on a background thread and passes the sum to a
 * MessageCountCallback on completion. Each folder is counted with a content-resolver query for its
 * URI, which comes from SmsFetcherTask.uriFor.
 */
package com.telteno.mobile.sync.backup.sms;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;

import com.telteno.mobile.sync.backup.CancelableBackupTask;
import com.telteno.mobile.sync.util.Logger;

// AsyncTask that counts the SMS messages of the given folders
public final class SmsCountTask extends CancelableBackupTask {
    private final Context context;

    private final MessageCountCallback callback;

    public SmsCountTask(Context context, MessageCountCallback callback) {
        super();
        this.context = context;
        this.callback = callback;
    }

    private Integer countMessages(MailFolder... pTypes) {
        int result = 0;
        try {
            // The catch sits outside the loop, so a failing folder stops the count and the sum so
            // far is returned; with INBOX giving 10 and SENT failing, the callback gets 10.
            for (MailFolder type : pTypes) {
                result += countSmsOfType(this.context, type);
            }
        } catch(SmsException ex) {
            Logger.logException("SmsCountTask", "", ex);
        }
        return Integer.valueOf(result);
    }

    private static Integer countSmsOfType(Context ctx, MailFolder pType)
            throws SmsException {

        String uriStr = SmsFetcherTask.uriFor(pType);
        Uri type = Uri.parse(uriStr);
        Cursor c = null;
        try {
            try {
                // Only _id is requested, since getCount is the only thing read from the cursor.
                c = ctx.getContentResolver()
                        .query(type, new String[] { "_id" },
                                null, null, null);
                if (c == null) {
                    throw new SmsException(String.format(
                            "Cursor %s is null for type %s", uriStr,
                            pType));
                }
                int result = c.getCount();
                return Integer.valueOf(result);
            } catch (SQLiteDiskIOException e) {
                // Disk errors are rewrapped so countMessages handles them like a null cursor.
                throw new SmsException("Failed to get count of SMS. " + e.getMessage());
            }
        } finally {
            // The finally block closes the cursor on the return and on both throw paths.
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] mailFolders) {
        return countMessages((MailFolder[]) mailFolders);
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onCountReady((Integer) result);
    }
}
