/*
 * Counts the raw contacts on the device that are not marked deleted, then hands the count to a
 * ContactCountCallback. doInBackground computes the number, and onPostExecute unboxes it and
 * passes it on.
 */
package com.telteno.mobile.sync.backup.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.telteno.mobile.sync.backup.CancelableBackupTask;

public final class ContactScanTask extends CancelableBackupTask
{
    private final Context context;
    private final ContactCountCallback callback;

    private static final String CONTACT_COLUMNS[] = {
        "_id"
    };
    private static final int ID_COLUMN_INDEX = 0;

    @Override
    protected final Object doInBackground(Object[] aparams)
    {
        return Integer.valueOf(countContacts(context));
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Integer integer = (Integer) obj;
        callback.onCountFetched(integer.intValue());
    }

    public ContactScanTask(Context context, ContactCountCallback contactcountcallback)
    {
        this.context = context;
        callback = contactcountcallback;
    }

    /**
     * Queries RawContactsEntity, which can return several rows per raw contact (one per data
     * item), reading only the _id column. It returns 0 when the cursor is null or closed.
     */
    private static int countContacts(Context context)
    {
        int i = 0;
        ContentResolver contentresolver;
        Uri uri;
        String as[];
        String s;
        String s1;
        Cursor cursor;

        contentresolver = context.getContentResolver();
        uri = ContactsContract.RawContactsEntity.CONTENT_URI;
        as = CONTACT_COLUMNS;
        // Excludes raw contacts flagged as deleted; the sort order is what makes counting id
        // changes correct.
        s = "deleted<>1";
        s1 = "_id ASC";
        cursor = contentresolver.query(uri, as, s, null, s1);

        if(cursor != null && !cursor.isClosed())
        {
            int j;

            try {
                j = cursor.getColumnIndexOrThrow(CONTACT_COLUMNS[ID_COLUMN_INDEX]);

                // -1 works as a start value because row ids are never -1. For ids 4, 4, 7, 7, 7
                // the loop counts 4 and then 7, giving 2.
                Integer integer = Integer.valueOf(-1);

                // Rows are sorted by id, so each change of id is a new raw contact
                for(; cursor.moveToNext();)
                {
                    Integer integer1 = cursor.getInt(j);
                    if(integer1.intValue() != integer.intValue())
                    {
                        i++;
                        integer = integer1;
                    }
                }
            } finally {
                if(cursor != null)
                    cursor.close();
            }
        }

        return i;
    }
}
