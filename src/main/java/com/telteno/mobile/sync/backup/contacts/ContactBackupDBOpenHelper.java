/*
 * Opens the contact_backup_DB database at version 1 and builds its contact_backup table through
 * ContactBackupDBManager. Both onCreate and onUpgrade drop and recreate the table, so raising
 * DB_VERSION discards every stored contact row. Neither method reads oldVersion or newVersion
 * beyond logging them.
 */
package com.telteno.mobile.sync.backup.contacts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.mobile.sync.util.Logger;

/**
 * Open helper for the contact backup database; recreates the table on create and upgrade
 */
public final class ContactBackupDBOpenHelper extends SQLiteOpenHelper
{
  private static final String DB_NAME = "contact_backup_DB";
  private static final int DB_VERSION = 1;

  public ContactBackupDBOpenHelper(Context context)
  {
    super(context, DB_NAME, null, DB_VERSION);
  }

  @Override
  public final void onCreate(SQLiteDatabase db)
  {
    Logger.debug("ContactBackupDBOpenHelper", "creating tables, version: " + DB_VERSION);
    ContactBackupDBManager.dropTable(db);
    ContactBackupDBManager.createTable(db);
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    Logger.debug("ContactBackupDBOpenHelper", "upgrading table to version " + DB_VERSION + " old: " + oldVersion + " new: " + newVersion);
    ContactBackupDBManager.dropTable(db);
    ContactBackupDBManager.createTable(db);
  }
}
