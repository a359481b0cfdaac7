package com.telteno.mobile.sync.backup.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.mobile.sync.util.Logger;

/**
 * Class for Database access and creating, upgrading Sqlite databases.
 *
 */
public final class BackupDbHelper extends SQLiteOpenHelper {

	public BackupDbHelper(Context context) {
		// Schema version 4. Raising it sends existing databases through onUpgrade.
		super(context, "BackupDB", null, 4);
	}

	//Override the onCreate method to create SQLite database.
	@Override
	public final void onCreate(SQLiteDatabase db) {
		Logger.debug("FileBackupDBOpenHelper", "creating tables");
		// The table is dropped and then created, the same pair onUpgrade uses to rebuild it.
		BackupCacheManager.recreateBackupTable(db);
		BackupCacheManager.createBackupTable(db);

	}

	/**
	 * Method to upgrade the database.
	 * If database version is 3, perform the migration by adding the bytes_upload_id column to the backup table and changing the status 3 to status 4 and status 2 to status 3.
	 * For any other version, perform the upgrade by recreating the backup table.
	 *  
	 * @param upgradedDB instance of current SQLDatabase
	 * @param oldVersion - older version of the Database
	 * @param newVersion - upgraded and new version of the Database
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase upgradedDB, int oldVersion,int newVersion) {
		// TODO Method upgrading databases incrementally (from version N to N+1, from version N+1 to N+2 and so on ..)

		Logger.debug("FileBackupDBOpenHelper", "upgrading table to version 4 old: " + oldVersion + " new: " + newVersion);

		SQLiteDatabase db = upgradedDB;

		if(oldVersion == 3) {

			db.beginTransaction();

			try {

				// The column is added without a type, so existing rows get NULL.
				db.execSQL("ALTER TABLE backup ADD COLUMN bytes_upload_id");

				// change status 3 to 4
				ContentValues cvRecord = new ContentValues();
				cvRecord.put("backup_status", 4);
				// Order matters: 3 must move to 4 before 2 moves to 3. Otherwise rows just moved
				// to 3 would also end up at 4.
				db.update("backup", cvRecord, "backup_status = ?" , new String[]{"3"});

				// change status 2 to 3
				cvRecord = new ContentValues();
				cvRecord.put("backup_status", 3);
				db.update("backup", cvRecord, "backup_status = ?" , new String[]{"2"});
				db.setTransactionSuccessful();
			}
			catch(SQLException error) {
				error.printStackTrace();
				throw error;
			}
			finally {
				db.endTransaction();
			}

		} else {

			// Every old version other than 3 loses all cached rows.
			BackupCacheManager.recreateBackupTable(db);
			BackupCacheManager.createBackupTable(db);
		}
	}
}
