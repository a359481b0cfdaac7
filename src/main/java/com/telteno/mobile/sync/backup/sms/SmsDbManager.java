/*
 * Keeps per-message SMS backup state in the sms_backup table and turns pending rows into upload
 * work. saveMessages stores journal pages in state 1 with their FSIO key, saveNewMessages stores
 * locally found messages in state 2, and markUploaded moves a row to state 3. loadUploadBatches
 * and loadPendingMessages read state 1 and state 2 rows back, rebuild SmsEntry objects from the
 * JSON in sms_content, and group them into SmsBackupTask and SmsUploadTask batches. All methods
 * share the database returned by getDatabase.
 */
package com.telteno.mobile.sync.backup.sms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.messages.MessageParser;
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

public final class SmsDbManager extends BackupDbManager
{
	public static void dropSmsTable(final SQLiteDatabase db)
	{
		// Delegates to the base class clearTable, while clearSmsTable, used by onCreate and
		// onUpgrade, delegates to dropTable.
		clearTable("sms_backup", db);
	}

	public static void createSmsTable(final SQLiteDatabase database)
	{
		// sms_checksum holds SmsEntry.hashCode and sms_content the MessageParser JSON, and the
		// state column takes the values 1, 2 or 3 written elsewhere in this class.
		final String query = "CREATE TABLE sms_backup (sms_id INTEGER, sms_fsio_key TEXT, sms_checksum INTEGER, sms_content TEXT, "
		        + "sms_backup_state INTEGER, sms_trashed_state INTEGER, PRIMARY KEY (sms_id));";

		createTable(query, database);
	}

	public static void clearSmsTable(final SQLiteDatabase db)
	{
		dropTable("sms_backup", db);
	}

	public static void resetSyncState(final boolean removeAll)
	{
		final SQLiteDatabase db = getDatabase();
		// removeAll wipes every row. Otherwise rows without an FSIO key are deleted, and every
		// remaining row is put back into state 1 so that loadUploadBatches offers it again.
		if (removeAll)
		{
			clearTable("sms_backup", db);
		}
		else
		{
			// rows without an FSIO key are purged before the state reset
			deleteUnkeyed();

			final ContentValues values = new ContentValues();
			values.put("sms_backup_state", 1);

			db.beginTransaction();
			try
			{
				// The null where clause updates every remaining row, and the count is only logged.
				// An SQLException is rethrown, and endTransaction then rolls the update back.
				final long count = db.update("sms_backup", values, null, null);
				Logger.debug("BackupDBManager", "Reset to FSIO state for " + count + " messages");
				db.setTransactionSuccessful();
			}
			catch (final SQLException e)
			{
				e.printStackTrace();
				throw e;
			}
			finally
			{
				db.endTransaction();
			}
		}
	}

	/**
	 * Saves messages retrieved from journal
	 */
	public static void saveMessages(final Collection messages)
	{
		// create ContentValues for rows to insert in one go
		final SQLiteDatabase db = getDatabase();
		// One transaction covers the whole collection. Any Throwable is printed and swallowed, so
		// setTransactionSuccessful is skipped and no row of the batch is kept.
		db.beginTransaction();

		try
		{
			for (final Object aMessage : messages)
			{
				final SmsEntry message = (SmsEntry) aMessage;
				final ContentValues values = new ContentValues();
				values.put("sms_id", message.getSmsId());
				values.put("sms_fsio_key", message.getFsioKey());
				// hashCode covers only body and address, and isStored compares it together with
				// sms_id.
				values.put("sms_checksum", message.hashCode());
				values.put("sms_content", MessageParser.toJson(message).toString());
				values.put("sms_backup_state", 1);
				values.put("sms_trashed_state", 0);

				insertRow("sms_backup", values, db);
			}

			db.setTransactionSuccessful();
		}
		catch (final Throwable t)
		{
			t.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Returns upload tasks for the messages in backup state 2, in batches of at most 100 messages
	 */
	public static Collection loadPendingMessages()
	{
		final SQLiteDatabase db = getDatabase();
		// At most 1000 rows are read per call and cut into batches of 100, so there are at most 10
		// tasks. For example, 250 rows give batches of 100, 100 and 50, and the last batch is
		// closed by cursor.isLast.
		final int maxRowCount = 1000;
		final int maxBatchSize = 100;
		final String query = "SELECT sms_id,sms_content FROM sms_backup WHERE sms_backup_state = 2 LIMIT "
		        + Integer.toString(maxRowCount);

		final String ownerId = SyncSettings.getDeviceId();
		Cursor cursor = db.rawQuery(query, null);
		final Collection tasks = new ArrayList();
		try
		{
			List batch = new ArrayList(maxBatchSize);
			while (cursor.moveToNext())
			{
				final long smsId = cursor.getLong(0);
				final String serializedMessage = cursor.getString(1);

				try
				{
					final JSONObject serialized = new JSONObject(serializedMessage);
					final SmsEntry message = MessageParser.fromJson(serialized);

					message.setSmsId(smsId);
					message.setOwnerId(ownerId);
					batch.add(message);

					// send off every maxBatchSize completed entries or the remaining leftovers
					if (batch.size() == maxBatchSize || cursor.isLast())
					{
						tasks.add(new SmsUploadTask(batch));
						// A fresh list is started rather than the old one cleared, because the
						// task keeps a reference to the list it was given.
						batch = new ArrayList(maxBatchSize);
					}
				}
				catch (final JSONException e)
				{
					// A row whose JSON fails to parse is skipped and does not count toward the
					// batch size.
					e.printStackTrace();
				}
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return tasks;
	}

	public static Collection loadUploadBatches()
	{
		final SQLiteDatabase db = getDatabase();
		final int maxRowCount = 1000;
		final int maxBatchSize = 100;
		// Mirrors loadPendingMessages, but reads state 1 rows that have content. It attaches the
		// stored FSIO key instead of the id and wraps each batch in an SmsBackupTask.
		final String query = "SELECT sms_fsio_key,sms_content FROM sms_backup WHERE sms_backup_state = 1 AND sms_content IS NOT NULL LIMIT "
		        + Integer.toString(maxRowCount);

		final String ownerId = SyncSettings.getDeviceId();
		Cursor cursor = db.rawQuery(query, null);
		final Collection tasks = new ArrayList();
		try
		{
			List batch = new ArrayList(maxBatchSize);
			while (cursor.moveToNext())
			{
				final String smsKey = cursor.getString(0);
				final String serializedMessage = cursor.getString(1);

				try
				{
					final JSONObject serialized = new JSONObject(serializedMessage);
					final SmsEntry message = MessageParser.fromJson(serialized);
					message.setFsioKey(smsKey);
					message.setOwnerId(ownerId);
					batch.add(message);

					// send off every maxBatchSize completed entries or the remaining leftovers
					if (batch.size() == maxBatchSize || cursor.isLast())
					{
						tasks.add(new SmsBackupTask(batch));
						batch = new ArrayList(maxBatchSize);
					}
				}
				catch (final JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return tasks;
	}

	public static void saveNewMessages(final Collection messages)
	{
		// create ContentValues for rows to insert in one go
		final SQLiteDatabase db = getDatabase();
		db.beginTransaction();

		try
		{
			for (final Object aMessage : messages)
			{
				final SmsEntry message = (SmsEntry) aMessage;

				// A known message is not re-inserted; its row is set to state 3. A new one is
				// inserted in state 2 without an FSIO key, so a later resetSyncState(false)
				// deletes it.
				if (!isStored(message))
				{
					final ContentValues values = new ContentValues();
					values.put("sms_id", message.getSmsId());
					values.put("sms_checksum", message.hashCode());
					values.put("sms_content", MessageParser.toJson(message).toString());
					values.put("sms_backup_state", 2);

					insertRow("sms_backup", values, db);
				}
				else
				{
					// mark as uploaded
					markUploaded(message);
				}
			}

			db.setTransactionSuccessful();
		}
		catch (final Throwable t)
		{
			// As in saveMessages, a failure on any message rolls back the whole batch, including
			// the inserts and state changes made before it.
			t.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Checks whether a message with the same id and checksum is already stored in backup state 1 or 3
	 */
	private static boolean isStored(final SmsEntry message)
	{
		final SQLiteDatabase db = getDatabase();
		final long count;

		// A match needs the same id, the same body-and-address hash and a state of 1 or 3. A state
		// 2 row with the same content does not count.
		final String query = "SELECT count(*) FROM sms_backup WHERE sms_id = '" + message.getSmsId() + "' AND sms_checksum = "
		        + message.hashCode() + " AND (sms_backup_state = 3 OR sms_backup_state = 1)";

		final SQLiteStatement statement = db.compileStatement(query);
		try
		{
			count = statement.simpleQueryForLong();
		}
		finally
		{
			statement.close();
		}

		if (count > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns count of messages that are pending for sync
	 */
	public static long countPendingSync()
	{
		long count = 0;
		// When SMS backup is off in settings, zero is returned without touching the database.
		if (SyncSettings.isBackupEnabled(ContentType.SMS))
		{
			final SQLiteDatabase db = getDatabase();
			final String query = "SELECT count(*) FROM sms_backup WHERE sms_backup_state = 2 OR sms_backup_state = 1";

			final SQLiteStatement statement = db.compileStatement(query);
			try
			{
				count = statement.simpleQueryForLong();
				Logger.debug("BackupDBManager", "Count of SMS needing sync: " + count);
			}
			finally
			{
				statement.close();
			}
		}

		return count;
	}

	public static void markUploaded(final SmsEntry entry)
	{
		final SQLiteDatabase db = getDatabase();
		final ContentValues values = new ContentValues();
		// Updates by sms_id alone, so the row becomes state 3 whatever its state was. Since sms_id
		// is the primary key, at most one row matches, which the assertion checks.
		values.put("sms_backup_state", 3);

		db.beginTransaction();
		try
		{
			final long count = db.update("sms_backup", values, "sms_id = ?", new String[]
			        { String.valueOf(entry.getSmsId()) });
			Assert.assertTrue(count < 2);
			db.setTransactionSuccessful();
		}
		catch (final SQLException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			db.endTransaction();
		}
	}

	public static SQLiteDatabase getDatabase()
	{
		return ((SyncApplication) SyncApplication.getAppContext()).getTertiaryDatabase();
	}

	/**
	 * Removes rows whose sms_fsio_key is NULL and returns the deleted row count, which
	 * resetSyncState ignores.
	 */
	private static long deleteUnkeyed()
	{
		final SQLiteDatabase db = getDatabase();
		final long rows;
		db.beginTransaction();
		try
		{
			rows = db.delete("sms_backup", "sms_fsio_key IS NULL", null);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

		return rows;
	}
}
