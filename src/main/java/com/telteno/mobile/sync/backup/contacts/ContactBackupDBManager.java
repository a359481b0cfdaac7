/*
 * Keeps the contact_backup table, which holds one row per device contact id with a stored key, a
 * hashCode checksum, JSON content and a backup state. insertContacts writes journal-fetched
 * contacts in state 1. saveChangedContacts marks matching unchanged rows 3 and writes new or
 * changed contacts in state 2, and markSynced sets 3 after an upload. loadPendingUploads turns
 * state-2 rows into ContactBackupTask batches, and loadStoredContacts turns rows still in state 1
 * into ContactDeleteTask batches. resetBackupState begins a pass either by clearing the table or
 * by returning all keyed rows to state 1.
 */
package com.telteno.mobile.sync.backup.contacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.contacts.ContactParser;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.BackupDbManager;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContactBackupDBManager extends BackupDbManager
{
  public static void createTable(SQLiteDatabase db)
  {
    // contact_id is the primary key, so there is at most one row per device contact id.
    // contact_checksum holds ContactRecord.hashCode, not computeChecksum.
    final String createCmd =
        "CREATE TABLE contact_backup ("
            + "contact_id INTEGER, "
            + "contact_fsio_key TEXT, "
            + "contact_checksum INTEGER, "
            + "contact_content TEXT, "
            + "contact_backup_state INTEGER, "
            + "contact_trashed_state INTEGER, "
            + "PRIMARY KEY (contact_id)"
            + ");";
  createTable(createCmd, db);
  }

  public static void dropTable(SQLiteDatabase db)
  {
    dropTable("contact_backup", db);
  }

  /**
   * With true, the table is emptied; ContactJournalFetchTask does this when the journal max has
   * grown and all journals are fetched again. With false, keyed rows stay and go back to state 1,
   * so saveChangedContacts must match each one again.
   */
  public static void resetBackupState(boolean resetAllRecords)
  {
      SQLiteDatabase db = getDatabase();
      if(resetAllRecords)
      {
          clearTable("contact_backup", db);
      }
      else
      {
          // Unkeyed rows are removed in their own transaction before the update, so they stay
          // deleted even if the update below fails.
          deleteUnkeyed();
          ContentValues updateMap = new ContentValues();
          updateMap.put("contact_backup_state", 1);

          db.beginTransaction();
          try
          {
              // There is no where clause, so every remaining row is set to state 1 whatever its
              // earlier state.
              final int updated = db.update("contact_backup", updateMap, null, null);
              Logger.debug("BackupDBManager", "Reset to FSIO state for " + updated + " contacts");
              // End Transaction as successful
              db.setTransactionSuccessful();
          }
          catch(SQLException ex)
          {
              ex.printStackTrace();
              // Rethrown after printing, so the transaction ends without success and the caller
              // sees the failure.
              throw ex;
          }
          finally
          {
              // End Transaction
              db.endTransaction();
          }
      }
  }

  /**
   * Each element must be a ContactRecord. Each is written in state 1 and not trashed (0), with
   * hashCode as checksum, so isUnchanged later matches a device contact whose fields are equal.
   */
  public static void insertContacts(Collection contacts)
  {
    SQLiteDatabase db = getDatabase();
    db.beginTransaction();
    try
    {
      for(Object c : contacts)
      {
          final ContactRecord contact = (ContactRecord)c;
          ContentValues values = new ContentValues();
          final String contactAsString = ContactParser.toJson(contact).toString();
          values.put("contact_id", contact.getContactId());
          values.put("contact_fsio_key", contact.getFsioKey());
          values.put("contact_checksum", contact.hashCode());
          values.put("contact_content", contactAsString);
          values.put("contact_backup_state", 1);
          values.put("contact_trashed_state", 0);
          insertRow("contact_backup", values, db);
      }
      // End Transaction as successful
      db.setTransactionSuccessful();
    }
    catch(Throwable ex)
    {
        // Any Throwable, a ClassCastException included, is printed and not rethrown, so the whole
        // batch rolls back without the caller being told.
        ex.printStackTrace();
    }
    finally
    {
      // End Transaction
      db.endTransaction();
    }
  }

  /**
   * Reads at most 1000 state-2 rows and groups them, in cursor order, into lists of up to 100,
   * each wrapped in a ContactBackupTask; for example, 250 rows give tasks of 100, 100 and 50.
   */
  public static Collection loadPendingUploads()
  {
    // Fetch and prepare backup tasks
    final SQLiteDatabase db = getDatabase();
    final String query =
        "SELECT contact_id,contact_content"
        + " FROM contact_backup"
        + " WHERE contact_backup_state = 2 LIMIT " + Integer.toString(1000);
    
    final String accountId = SyncSettings.getDeviceId();
    final Collection result = new ArrayList();
    List batch = new ArrayList(100); 
    
    Cursor cursor = db.rawQuery(query, null);
    
    try
    {
      while(cursor.moveToNext())
      {
        long id = cursor.getLong(0);
        String content = cursor.getString(1);
        
        try
        {
          ContactRecord contact = ContactParser.fromJson(new JSONObject(content));
          // The row's id and the device id are set on the parsed record, replacing whatever the
          // JSON carried for them.
          contact.setContactId(id);
          contact.setAccountId(accountId);
          batch.add(contact);

          // Create backup task when batch is full or this is the last item
          if(batch.size() == 100 || cursor.isLast())
          {
              result.add(new ContactBackupTask(batch));
              // A new list is needed for each task, because the task keeps the very list it was
              // given.
              batch = new ArrayList(100);
          }
        }
        catch(JSONException ex)
        {
          // A row whose content fails to parse is skipped and stays in state 2.
          ex.printStackTrace();
        }
      }
    }
    finally
    {
      if(cursor != null)
      {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Rows still in state 1 with content, meaning rows not marked 3 by saveChangedContacts since the
   * last reset, are grouped the same way into ContactDeleteTask batches of up to 100, with at most
   * 1000 rows read.
   */
  public static Collection loadStoredContacts()
  {
    // Fetch and prepare retrieval tasks
    final SQLiteDatabase db = getDatabase();
    final String query =
        "SELECT contact_fsio_key,contact_content"
        + " FROM contact_backup"
        + " WHERE contact_backup_state = 1 AND contact_content IS NOT NULL" + " LIMIT " + Integer.toString(1000);

    final String accountId = SyncSettings.getDeviceId();
    final Collection result = new ArrayList();
    List batch = new ArrayList(100); 
    
    Cursor cursor = db.rawQuery(query, null);
    
    try
    {
      while(cursor.moveToNext())
      {
        String fsioKey = cursor.getString(0);
        String content = cursor.getString(1);
        try
        {
          ContactRecord contact = ContactParser.fromJson(new JSONObject(content));
          // Each record carries the row's stored key and the device id as account id.
          contact.setFsioKey(fsioKey);
          contact.setAccountId(accountId);
          batch.add(contact);

          // Create task when batch is full or this is the last item
          if(batch.size() == 100 || cursor.isLast())
          {
              result.add(new ContactDeleteTask(batch));
              batch = new ArrayList(100);
          }
        }
        catch(JSONException ex)
        {
          ex.printStackTrace();
        }
      }
    }
    finally
    {
      if(cursor != null)
      {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Unchanged contacts are marked state 3; new or changed ones are written in state 2, a changed
   * one with the fsio key of its stored row. One transaction covers all of them, and errors are
   * printed and roll the whole batch back.
   */
  public static void saveChangedContacts(Collection contacts)
  {
    final SQLiteDatabase db = getDatabase();
    // Begin Transaction, data modification starts here
    db.beginTransaction();
    try
    {
      for(Object c : contacts)
      {
        final ContactRecord contact = (ContactRecord)c;
        // Check if the contact is stored with the same checksum and is backed up or in FSIO state
        if(!isUnchanged(contact))
        {
          // New or changed contact: store it with backup state 2. A changed one keeps the key it
          // is stored under, so that its upload replaces the stored copy.
          contact.setFsioKey(getStoredKey(contact));
          ContentValues values = new ContentValues();
          final String contactAsString = ContactParser.toJson(contact).toString();
          values.put("contact_id", contact.getContactId());
          values.put("contact_fsio_key", contact.getFsioKey());
          values.put("contact_checksum", contact.hashCode());
          values.put("contact_content", contactAsString);
          values.put("contact_backup_state", 2);
          insertRow("contact_backup", values, db);
        }
        else
        {
          // markSynced opens its own transaction, which Android's SQLiteDatabase nests inside this
          // one, so its update commits or rolls back with the batch.
          markSynced(contact);
        }
      }
      // End Transaction as successful
      db.setTransactionSuccessful();
    }
    catch(Throwable ex)
    {
        ex.printStackTrace();
    }
    finally
    {
      // End Transaction
      db.endTransaction();
    }
  }

  /**
   * Returns true when a row has the same contact id and hashCode checksum in state 1 or 3. A
   * state-2 row, such as one whose upload has not yet succeeded, counts as changed and is written
   * again.
   */
  private static boolean isUnchanged(ContactRecord contact)
  {
    final SQLiteDatabase db = getDatabase();
    final String query =
        "SELECT count(*) FROM contact_backup"
        + " WHERE contact_id = '" + contact.getContactId() + "'"
        + " AND contact_checksum = " + contact.hashCode()
        + " AND (contact_backup_state = 3" + " OR contact_backup_state = 1)";
    SQLiteStatement statement = db.compileStatement(query);
    try
    {
      // Because contact_id is the primary key, this count is only ever 0 or 1.
      long count = statement.simpleQueryForLong();
      if(count > 0)
      {
        return true;
      }
      return false;
    }
    finally
    {
      statement.close();
    }
  }

  /**
   * The key of the stored row with the contact's id, or null when there is none.
   */
  private static String getStoredKey(ContactRecord contact)
  {
    // Matches on contact id alone, so a row in any state gives its key, and that key may itself be
    // null.
    Cursor cursor = getDatabase().query("contact_backup", new String[] {"contact_fsio_key"}, "contact_id = ?",
        new String[] {String.valueOf(contact.getContactId())}, null, null, null);
    try
    {
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    }
    finally
    {
      cursor.close();
    }
  }

  /**
   * Returns 0 without querying unless contacts are flagged pending in SyncSettings. Otherwise it
   * counts rows awaiting upload (state 2) plus rows still unmatched (state 1).
   */
  public static long countPendingSync()
  {
    long count = 0;

    if(SyncSettings.isTypePending(ContentType.CONTACTS))
    {
        SQLiteDatabase db = getDatabase();
        final String query =
            "SELECT count(*) FROM contact_backup WHERE contact_backup_state = 2 OR contact_backup_state = 1";
        SQLiteStatement statement = db.compileStatement(query);
        try
        {
           count = statement.simpleQueryForLong();
           Logger.debug("BackupDBManager", "Count of contacts needing sync: " + count);
        }
        finally
        {
          statement.close();
        }
    }
    return count;
  }

  public static void markSynced(ContactRecord contact)
  {
    SQLiteDatabase db = getDatabase();
    ContentValues values = new ContentValues();
    // Sets state 3 on the row with the contact's id; an id with no row updates nothing and is not
    // an error.
    values.put("contact_backup_state", 3);

    // Begin Transaction
    db.beginTransaction();
    try
    {
      // A failed junit assertion throws AssertionFailedError, an Error the SQLException catch does
      // not take, so it propagates after the transaction ends without success.
      final long numRowsUpdated = db.update("contact_backup", values, "contact_id = ?", new String[] {String.valueOf(contact.getContactId())});
      // Must be 1 row or 0 row updated, if more, assert
      Assert.assertTrue(numRowsUpdated < 2);
      // End Transaction as successful
      db.setTransactionSuccessful();
    }
    catch(SQLException ex)
    {
        ex.printStackTrace();
        throw ex;
    }
    finally
    {
      // End Transaction
      db.endTransaction();
    }
  }

  private static SQLiteDatabase getDatabase()
  {
    // The application context must be a SyncApplication, or the cast throws.
    return ((SyncApplication)SyncApplication.getAppContext()).getSecondaryDatabase();
  }

  /**
   * Returns the number of deleted rows; resetBackupState does not use it.
   */
  private static long deleteUnkeyed()
  {
    // Delete contacts without key
    final String where =
        "contact_fsio_key IS NULL";
    SQLiteDatabase db = getDatabase();
    // Begin Transaction
    db.beginTransaction();
    try
    {
      long rowsDeleted = db.delete("contact_backup",
                                   where,
                                   null);
      // End Transaction as successful
      db.setTransactionSuccessful();
      // Returning inside try still runs endTransaction in finally after setTransactionSuccessful,
      // so the delete commits.
      return rowsDeleted;
    }
    finally
    {
      // End Transaction
      db.endTransaction();
    }
  }
}
