package com.telteno.mobile.sync.backup.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.BackupDbManager;
import com.telteno.mobile.sync.backup.BackupFile;
import com.telteno.mobile.sync.filetransfer.BackupUploadTask;
import com.telteno.mobile.sync.util.HashUtil;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import junit.framework.Assert;

/**
 * The class is part of the backup database API.
 * It provides means to work with the database, used as local cache for images and videos.
 * 
 * The data found in the database is used later
 * to generate list of files to be scanned into database and then uploaded to cloud.
 * You can use this class to get files from the database or delete it.
 *
 */
public final class BackupCacheManager extends BackupDbManager {
	/**
	 * The writer that queueScannedFile and startWriteTask add to while it still accepts files; it
	 * is replaced once its enqueue returns false.
	 */
	private static BackupWriteTask currentWriter;

	/**
	 * Bytes of files marked backed up since the last resetPendingBytes. Only markBackedUp adds to
	 * it.
	 */
	private static long pendingBytes;

	// create new table
	public static void createBackupTable(SQLiteDatabase db) {
		// local_path is the primary key, so each local file has at most one row. backup_status is
		// 1 after a scan insert, 2 after markUploadStarted and 3 after markBackedUp.
		final String query = "CREATE TABLE backup (local_path TEXT, backup_path TEXT, file_type STRING, backup_status INTEGER, last_modified STRING, file_checksum STRING, file_size INTEGER, bytes_upload_id INTEGER, PRIMARY KEY (local_path));";

		BackupCacheManager.createTable(query, db);
	}

	// clear backup table
	public static void dropBackupTable(SQLiteDatabase db) {
		// Empties the table through clearTable; the table itself is kept.
		BackupCacheManager.clearTable("backup", db);
	}

	// drops the backup table
	public static void recreateBackupTable(SQLiteDatabase db) {
		// Removes the table itself. createBackupTable must follow, as BackupDbHelper does.
		BackupCacheManager.dropTable("backup", db);
	}

	/**
	 * Queue file addition to database. Internally uses {@link BackupWriteTask} for that.
	 * 
	 * @param filepath path to file
	 * @param mediaType type of the file
	 * @param listener listener to be notified about the scan process
	 */
	public static void queueScannedFile(String filepath, ContentType mediaType, ScanListener listener) {
		// A file outside every scan root is only logged. Nothing is queued and the listener is not
		// called.
		BackupFolder parent = FileScanner.getScanRootForPath(filepath);

		if (parent == null) {
			Logger.warn("BackupCacheManager", "addScannedFileAsync: file not in backup folder: " + filepath);
			return;
		}

		File file = new File(filepath);

		String localPath = file.getAbsolutePath();
		String backupPath = parent.buildTargetPath(file, mediaType);
		String lastModified = Long.toString(file.lastModified());

		BackupFile backupFile = new BackupFile(localPath, backupPath, mediaType, lastModified, file.length());

		ArrayList files = new ArrayList();
		files.add(backupFile);
		startWriteTask(files, true, listener);
	}

	/**
	 * Queue write of file collection to database.<p>
	 * This uses {@link BackupWriteTask} to write the database.
	 * 
	 * @param files files to be added to the database
	 * @param skipBackedUp indicate if files already backed up with unchanged content should be skipped
	 * @param listener listener to be notified about the process
	 */
	public static void startWriteTask(Collection files, boolean skipBackedUp, ScanListener listener) {

		// A running writer takes more files until it has drained its queue. Files added this way
		// use that writer's listener and skip flag, not the ones passed here. Once enqueue returns
		// false, a new task is started with this call's arguments.
		if (currentWriter == null || !currentWriter.enqueue(files)) {
			currentWriter = new BackupWriteTask(listener, skipBackedUp);

			boolean success = currentWriter.enqueue(files);
			// A fresh task always accepts files, so this only guards that assumption.
			Assert.assertTrue(success);

			currentWriter.executeTask(new Void[0]);
		}
	}

	/**
	 * Add collection of scanned files to the backup database.
	 * 
	 * @param files files to be added to the database
	 * @param skipBackedUp indicate if files already backed up with unchanged content should be skipped
	 */
	public static void addScannedFiles(Collection files, boolean skipBackedUp) {

		// All inserts share one transaction. A Throwable other than a per-insert SQLiteException
		// skips setTransactionSuccessful, so the whole batch rolls back and the error is only
		// printed.
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();

		try {

			for (Iterator filesIterator = files.iterator(); filesIterator.hasNext();) {
				PendingFile file = (PendingFile) filesIterator.next();

				// With skipBackedUp false, every file is written, even unchanged ones.
				if (!skipBackedUp || !isAlreadyBackedUp(file)) {
					Logger.debug("BackupCacheManager", "addScannedFiles: "+ file.getPath() + " : " + file.getSize());

					String checksum = file.getChecksum();
					// A checksum set earlier, for example by isAlreadyBackedUp, is reused. A null
					// MD5 is stored as an empty string while the file itself keeps null.
					if (checksum == null || checksum.length() == 0) {
						checksum = HashUtil.getFileMd5(file.getPath());
						file.setChecksum(checksum);
						if (checksum == null) {
							checksum = "";
						}
					}

					ContentValues cvRecord = new ContentValues();
					cvRecord.put("local_path", file.getPath());
					cvRecord.put("backup_path", file.getBackupPath());
					// Every insert sets status 1, so a rewritten row returns to the waiting state
					// even if it was at 2 or 3.
					cvRecord.put("backup_status", 1);
					cvRecord.put("file_type", file.getCategory().toString());
					cvRecord.put("last_modified", file.getLastModified());
					cvRecord.put("file_checksum", checksum);
					cvRecord.put("file_size", file.getSize());
					cvRecord.put("bytes_upload_id", "");


					SQLiteDatabase sdb = BackupCacheManager.getDatabase();

					Assert.assertNotNull("backup");
					Assert.assertFalse(sdb.isReadOnly());

					try {
						// CONFLICT_REPLACE overwrites the existing row with the same local_path. A
						// failed insert is printed and skipped, and the rest of the batch still
						// commits.
						sdb.insertWithOnConflict("backup", null, cvRecord,  SQLiteDatabase.CONFLICT_REPLACE);
					}
					catch(SQLiteException sqle) {
						sqle.printStackTrace();
					}

				}
			}

			db.setTransactionSuccessful();
		}
		catch (Throwable error) {
			error.printStackTrace();
		}
		finally {
			db.endTransaction();
		}
	}

	// check if file has been already backed up
	public static boolean isAlreadyBackedUp(PendingFile file) {
		// Returns true when a stored row is not older than the file, or is older but has the same
		// MD5. Returns false when neither path spelling has a row or when the content changed. On
		// SQLiteException it is false. The file's checksum is set whenever it gets hashed.
		SQLiteDatabase db = getDatabase();
		boolean result = true;

		Cursor cursor = null;

		final String[] columns = {"local_path", "last_modified", "file_checksum"};
		// Rows may be stored under either spelling. Scan roots replace "DCIM" with "dcim", so that
		// spelling is tried first. replaceAll changes every occurrence, for example
		// "/s/DCIM/Camera/a.jpg" becomes "/s/dcim/Camera/a.jpg".
		final String[] selectionArgs = new String[] {file.getPath().replaceAll("DCIM", "dcim")};
		final String[] selectionArgs_dcim = new String[] {file.getPath().replaceAll("dcim", "DCIM")};
		
		
		try {
			
			cursor = db.query(
					"backup",
					columns,
					"local_path = ?",
					selectionArgs,
					null,
					null,
					null,
					"1");

			Assert.assertFalse(cursor.getCount() > 1);
			
			if(cursor.getCount()!=0) // Check with files in sqlite DB with dcim or DCIM 
			{
				cursor.moveToFirst();

				int columnIndexLastModified = cursor.getColumnIndex("last_modified");

				String prevLastModified = cursor.getString(columnIndexLastModified);
				String currentLastModified = file.getLastModified();

				// last_modified holds the decimal milliseconds string from File.lastModified. A
				// non-numeric value throws NumberFormatException, which is not caught here.
				long current = Long.parseLong(currentLastModified);
				long previous = Long.parseLong(prevLastModified);

				// Only a newer timestamp causes the file to be read and hashed. An equal or older
				// one counts as backed up.
				if (current > previous) {
					int columnIndexChecksum = cursor.getColumnIndex("file_checksum");

					String prevChecksum = cursor.getString(columnIndexChecksum);
					String fileMD5Checksum = HashUtil.getFileMd5(file.getPath());
					file.setChecksum(fileMD5Checksum);

					if (prevChecksum.equals(fileMD5Checksum)) {
						result = true;
					}
					else {
						result = false;
					}
				}
				else {
					result = true;
				}
			}else{
				// The first cursor is closed before the variable is reused; finally closes the
				// second one.
				cursor.close();
				cursor = db.query("backup", columns,
								 "local_path = ?",
								 selectionArgs_dcim, null, null, null, "1");
				
				if (cursor.getCount()==0){
					result = false;
					return result;
				}
				
				cursor.moveToFirst();

				int columnIndexLastModified = cursor.getColumnIndex("last_modified");

				String prevLastModified = cursor.getString(columnIndexLastModified);
				String currentLastModified = file.getLastModified();

				long current = Long.parseLong(currentLastModified);
				long previous = Long.parseLong(prevLastModified);

				if (current > previous) {
					int columnIndexChecksum = cursor.getColumnIndex("file_checksum");

					String prevChecksum = cursor.getString(columnIndexChecksum);
					String fileMD5Checksum = HashUtil.getFileMd5(file.getPath());
					file.setChecksum(fileMD5Checksum);

					if (prevChecksum.equals(fileMD5Checksum)) {
						result = true;
					}
					else {
						result = false;
					}
				}
				else {
					result = true;
				}
			}
		}
		catch (SQLiteException sqle) {
			sqle.printStackTrace();
			result = false;
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Sets status 2 and the task's upload id on the row for the task's file. If no row matches,
	 * nothing changes. SQLException is rethrown after the transaction ends uncommitted.
	 */
	public static void markUploadStarted(BackupUploadTask uploadTask) {
		SQLiteDatabase db = getDatabase();

		ContentValues values = new ContentValues();
		values.put("backup_status", 2);
		values.put("bytes_upload_id", uploadTask.getUploadId());
		db.beginTransaction();

		try {
			int rows = db.update("backup", values, "local_path = ?" , new String[] {uploadTask.getBackupFile().getPath()});
			// The primary key allows at most one matching row.
			boolean ok = rows < 2;
			Assert.assertTrue(ok);

			db.setTransactionSuccessful();
		}
		catch (SQLException error) {
			error.printStackTrace();
			throw error;
		}
		finally {
			db.endTransaction();

		}
	}

	public static long getPendingBytes() {
		return BackupCacheManager.pendingBytes;
	}

	public static void resetPendingBytes() {
		BackupCacheManager.pendingBytes = 0L;
	}

	/**
	 * Stores the current last_modified and checksum so later isAlreadyBackedUp calls compare
	 * against them. pendingBytes grows even when no row matched.
	 */
	public static void markBackedUp(PendingFile file) {
		SQLiteDatabase db = getDatabase();

		ContentValues values = new ContentValues();
		values.put("backup_status", 3);
		values.put("last_modified", file.getLastModified());
		values.put("file_checksum", file.getChecksum());
		values.put("bytes_upload_id", "");

		db.beginTransaction();

		try {
			int updated = db.update("backup", values,  "local_path = ?", new String[] {file.getPath()});
			Assert.assertTrue(updated < 2);

			BackupCacheManager.pendingBytes = BackupCacheManager.pendingBytes + file.getSize();

			db.setTransactionSuccessful();
		}
		catch (SQLException sqle) {
			sqle.printStackTrace();
			throw sqle;
		}
		finally {
			db.endTransaction();
		}
	}

	//Get waiting and pending uploading/waiting files
	public static Collection getFilesNeedingBackup(int limit, ContentType mediaType) {

		final SQLiteDatabase db = BackupCacheManager.getDatabase();

		// Status 2 sorts before status 1, so uploads already started come back first. Order within
		// one status is unspecified.
		final String query =
				"SELECT local_path,backup_path,file_type,last_modified,file_checksum,file_size,bytes_upload_id" +
						" FROM backup" +
						" WHERE (backup_status = 1 OR backup_status = 2 ) AND file_type = '" +  mediaType.toString() + "'" +
						" ORDER BY backup_status DESC";

		// Integer.MAX_VALUE means unlimited; for example, limit 50 appends " LIMIT 50".
		final String limitedQuery = (limit < Integer.MAX_VALUE) ? query + " LIMIT " + Integer.toString(limit) : query;

		final Cursor cursor = db.rawQuery(limitedQuery, null);

		final Collection files = new ArrayList();

		try {

			while (cursor.moveToNext()) {

				int columnIndexLocalPath = cursor.getColumnIndex("local_path");
				int columnIndexBackupPath = cursor.getColumnIndex("backup_path");
				int columnIndexFileType = cursor.getColumnIndex("file_type");
				int columnIndexLastModified = cursor.getColumnIndex("last_modified");
				int columnIndexMD5Checksum = cursor.getColumnIndex("file_checksum");
				int columnIndexFilesize = cursor.getColumnIndex("file_size");
				int columnIndexUploadId = cursor.getColumnIndex("bytes_upload_id");

				String path = cursor.getString(columnIndexLocalPath);
				String backupPath = cursor.getString(columnIndexBackupPath);
				// file_type must hold a ContentType constant name, or valueOf throws
				// IllegalArgumentException.
				ContentType type = ContentType.valueOf(cursor.getString(columnIndexFileType));
				String lastModified = cursor.getString(columnIndexLastModified);
				String md5Checksum = cursor.getString(columnIndexMD5Checksum);
				long size = cursor.getLong(columnIndexFilesize);
				String uploadId = cursor.getString(columnIndexUploadId);

				BackupFile file = new BackupFile(path, backupPath, type, lastModified, md5Checksum, uploadId);
				file.setSize(size);

				files.add(file);
			}

		}
		finally {
			cursor.close();
		}

		return files;
	}

	//Get image and video waiting files count
	public static long getCountOfFilesNeedingBackup() {
		// Counts statuses 1 and 2, only for types enabled in SyncSettings.
		long count = 0L;
		ContentType type = ContentType.MEDIA_IMAGE;

		if (SyncSettings.isBackupEnabled(type)) {
			count = count + countFilesOfType(type);
		}

		type = ContentType.MEDIA_VIDEO;

		if (SyncSettings.isBackupEnabled(type)) {
			count = count + countFilesOfType(type);
		}

		Logger.debug("BackupCacheManager", "getCountOfFilesNeedingBackup: "  + count);

		return count;
	}

	private static long countFilesOfType(ContentType mediaType) {

		final SQLiteDatabase db = BackupCacheManager.getDatabase();

		final String query = "SELECT count(*) FROM backup" +
				" WHERE (backup_status = 1 OR backup_status = 2) AND file_type = '" +  mediaType + "'";

		final SQLiteStatement statement = db.compileStatement(query);

		try {
			long count = statement.simpleQueryForLong();
			return count;
		}
		finally {
			statement.close();
		}
	}

	//Get image and video total size waiting files
	public static long getAmountOfBytesNeedingBackup() {
		// Sums file_size as recorded at scan time, only for enabled types.
		long amount = 0L;
		ContentType type = ContentType.MEDIA_IMAGE;

		if (SyncSettings.isBackupEnabled(type)) {
			amount = amount + sumBytesOfType(type);
		}

		type = ContentType.MEDIA_VIDEO;

		if (SyncSettings.isBackupEnabled(type)) {
			amount = amount + sumBytesOfType(type); 
		}

		Logger.debug("BackupCacheManager", "getAmountOfBytesNeedingBackup: " + amount);

		return amount;
	}

	private static long sumBytesOfType(ContentType mediaType) {

		final SQLiteDatabase db = BackupCacheManager.getDatabase();

		final String query = "SELECT SUM(file_size) FROM backup" +
				" WHERE (backup_status = 1 OR backup_status = 2) AND file_type = '" +  mediaType + "'";

		final SQLiteStatement statement = db.compileStatement(query);

		try {
			long result = statement.simpleQueryForLong();
			return result;
		}
		finally {
			statement.close();
		}
	}

	// Remove backups of filetype that are Backing up or Waiting to backup
	public static void removeWaitingFilesOfType(ContentType mediaType) {
		// Rows with status 3 are kept.
		Logger.debug("BackupCacheManager", "removeWaitingFilesForFileType " + mediaType);

		SQLiteDatabase db = BackupCacheManager.getDatabase();
		db.beginTransaction();

		try {
			final String whereClause = "file_type = ? AND (backup_status = ? OR backup_status = ?)";
			db.delete("backup", whereClause, new String[] {mediaType.toString(), Integer.toString(1), Integer.toString(2)});
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}

	public static SQLiteDatabase getDatabase() {
		// Requires the application context to be a SyncApplication; any other context throws
		// ClassCastException.
		return ((SyncApplication) SyncApplication.getAppContext()).getBackupDatabase();
	}
}
