/*
 * Opens the SMS backup SQLite database through Android's SQLiteOpenHelper and builds its schema by
 * delegating to SmsDbManager.
 */
package com.telteno.mobile.sync.backup.sms;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.mobile.sync.util.Logger;

public final class SmsBackupDbHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "sms_backup_DB";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 5;

    public SmsBackupDbHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(final SQLiteDatabase egestionDB)
    {
		Logger.debug("SmsBackupDBOpenHelper", "creating tables");
        SmsDbManager.clearSmsTable(egestionDB);
        SmsDbManager.createSmsTable(egestionDB);
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
		Logger.debug("SmsBackupDBOpenHelper", "upgrading table to version 5" + " old: " + oldVersion + " new: " + newVersion);
        // An upgrade runs exactly the creation steps, clearSmsTable then createSmsTable, with no
        // column migration based on oldVersion.
        SmsDbManager.clearSmsTable(db);
        SmsDbManager.createSmsTable(db);
    }
}
