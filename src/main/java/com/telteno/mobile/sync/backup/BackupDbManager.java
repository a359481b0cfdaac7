package com.telteno.mobile.sync.backup;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.backup.cache.BackupCacheManager;
import com.telteno.mobile.sync.backup.contacts.ContactBackupDBManager;
import com.telteno.mobile.sync.backup.sms.SmsDbManager;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.ArrayList;
import java.util.Collection;

import junit.framework.Assert;

public class BackupDbManager {

  /**
   * Runs the given DDL statement. Any failure is printed and swallowed, so callers cannot tell
   * from here whether the table now exists.
   */
  protected static void createTable(String sql, SQLiteDatabase database) {
    Logger.debug("BackupDBManager", "creating table");
    try {
      database.execSQL(sql);
    } catch (SQLException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * IF EXISTS makes dropping a missing table a no-op rather than an error. On failure the
   * transaction ends without being marked successful, so it rolls back, and the error is only
   * logged.
   */
  protected static void dropTable(String tableName, SQLiteDatabase database) {
    database.beginTransaction();
    try {
      database.execSQL("DROP TABLE IF EXISTS " + tableName);
      database.setTransactionSuccessful();
    } catch (SQLiteException e) {
      Logger.error("BackupDBManager", "drop table failed", e);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Deletes every row (null where clause) in one transaction. Requires a writable database. A
   * failure rolls back the whole delete and is only logged.
   */
  protected static void clearTable(String tableName, SQLiteDatabase database) {
    Assert.assertFalse(database.isReadOnly());
    database.beginTransaction();
    try {
      database.delete(tableName, null, null);
      database.setTransactionSuccessful();
    } catch (SQLiteException e) {
      Logger.error("BackupDBManager", "clear table failed for: " + tableName, e);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Inserts a row, replacing any row it conflicts with.
   */
  protected static void insertRow(String tableName, ContentValues values,
                                  SQLiteDatabase database) {
    Assert.assertNotNull(tableName);
    Assert.assertFalse(database.isReadOnly());
    try {
      database.insertWithOnConflict(tableName, null, values,
          SQLiteDatabase.CONFLICT_REPLACE);
    } catch (SQLiteException sql) {
      // A failed insert is printed and not rethrown, so the caller carries on.
      sql.printStackTrace();
    }
  }

  /**
   * Returns a mixed list of at most 10 items to back up, taken from the
   * content types enabled in settings.
   *
   * @return Mixed list of items to back up
   */
  public static Collection getPendingItems() {
    // Types are filled in a fixed order: images, videos, SMS, contacts. Each later type is asked
    // only while fewer than 10 items are pending, and media get the remaining slots. For example,
    // 7 images leave room for 3 videos.
    Collection pending = new ArrayList();
    if (SyncSettings.isBackupEnabled(ContentType.MEDIA_IMAGE)) {
      pending.addAll(BackupCacheManager.getFilesNeedingBackup(10 - pending.size(),
          ContentType.MEDIA_IMAGE));
    } else {
      // A disabled type has its waiting cache entries removed, so re-enabling it does not resume
      // the old queue.
      BackupCacheManager.removeWaitingFilesOfType(ContentType.MEDIA_IMAGE);
    }
    if (pending.size() < 10) {
      if (SyncSettings.isBackupEnabled(ContentType.MEDIA_VIDEO)) {
        pending.addAll(BackupCacheManager.getFilesNeedingBackup(10 - pending.size(),
            ContentType.MEDIA_VIDEO));
      } else {
        BackupCacheManager.removeWaitingFilesOfType(ContentType.MEDIA_VIDEO);
      }
      // This count covers all cached files. Both media types stop being pending only when none is
      // left; the user's backup setting stays as it is.
      long count = BackupCacheManager.getCountOfFilesNeedingBackup();
      if (count == 0) {
        Logger.debug("BackupDBManager", "no files left to backup");
        SyncSettings.setPendingChanges(ContentType.MEDIA_IMAGE, false);
        SyncSettings.setPendingChanges(ContentType.MEDIA_VIDEO, false);
      } else {
        Logger.debug("BackupDBManager", "files to backup: " + count);
      }
      if (pending.size() < 10) {
        if (SyncSettings.isBackupEnabled(ContentType.SMS)) {
          // Add previously loaded queue items first
          pending.addAll(SmsDbManager.loadUploadBatches());
          // The check is on the whole list. New messages are loaded only when no media items and
          // no stored batches were found.
          if (pending.size() == 0) {
            // Nothing left from before, load new messages
            pending.addAll(SmsDbManager.loadPendingMessages());
          }
          // Check if DB has records marked for SMS sync
          count = SmsDbManager.countPendingSync();
          // SMS stops being pending once no records are marked for sync, even if items were added
          // to this list.
          if (count == 0) {
            SyncSettings.setPendingChanges(ContentType.SMS, false);
          }
        } else {
          // A pending SMS type keeps its sync state. Only a type that is neither enabled nor
          // pending is reset.
          if (!SyncSettings.isTypePending(ContentType.SMS)) {
            SmsDbManager.resetSyncState(false);
          }
        }
        if (pending.size() < 10) {
          if (SyncSettings.isBackupEnabled(ContentType.CONTACTS)) {
            // Add previously loaded queue items first
            pending.addAll(ContactBackupDBManager.loadStoredContacts());
            if (pending.size() == 0) {
              // Nothing left from before, get new data from DB
              pending.addAll(ContactBackupDBManager.loadPendingUploads());
            }
            // Check if DB has records marked for contacts backup
            count = ContactBackupDBManager.countPendingSync();
            if (count == 0) {
              SyncSettings.setPendingChanges(ContentType.CONTACTS, false);
            }
          } else {
            // As for SMS, contacts backup state is reset only when the type is neither enabled nor
            // pending.
            if (!SyncSettings.isTypePending(ContentType.CONTACTS)) {
              ContactBackupDBManager.resetBackupState(false);
            }
          }
        }
      }
    }
    return pending;
  }
}
