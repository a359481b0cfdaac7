/*
 * Opens the SyncCacheDB SQLite database at schema version 46. Both creation and upgrade reset the
 * cached sync state and rebuild the schema from scratch, so the database works as a disposable
 * cache rather than as preserved data.
 */
package com.telteno.mobile.sync.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.io.File;

public final class CacheDbHelper extends SQLiteOpenHelper {
   private final File dbFile;
   public CacheDbHelper(Context context) {
      super(context, "SyncCacheDB", null, 46);
      this.dbFile = context.getFileStreamPath("SyncCacheDB");
   }

   @Override
   public final void onCreate(SQLiteDatabase db) {
      Logger.info("CacheDBOpenHelper", "creating tables"); 
      SyncSettings.resetCacheState();
      SyncDatabase.createTables(db);  
      SyncDatabase.createIndexes(db);
      SyncDatabase.insertDefaultLists(db);
   }

   @Override
   public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Logger.info("CacheDBOpenHelper", "upgrading table to version " + 46 
                  + " old: " + oldVersion + " new: " + newVersion);
      SyncSettings.resetCacheState();
      // Indexes are dropped before their tables. Every cached row is lost on upgrade, whatever the
      // old version was.
      SyncDatabase.dropIndexes(db);
      SyncDatabase.dropTables(db);
      SyncDatabase.createTables(db);
      SyncDatabase.createIndexes(db);
      SyncDatabase.insertDefaultLists(db);
   }
}
