/*
 * Keeps a local SQLite copy of file rows ("files"), device rows ("device_mapping"), list rows
 * ("list_mapping") and list membership rows ("list_item_mapping"), with static methods that read
 * and write them. Batch writers such as insertEntries and insertMetadata upsert rows inside a
 * transaction and collect the row ids they touched. After the transaction ends they broadcast a
 * "sync.action.cache.changed" intent carrying those ids so that views can reload them. Readers
 * build their SELECT through buildFileQuery, which joins files to device_mapping and applies the
 * folder, type, deletion, hidden and filter conditions. queryRowIds and getListItemRowIds then use
 * queryRowIdsPaged to return a rowid array as long as the full count, filled only around the
 * selection. The static caches shared across calls (countCache, devicesByDataFolder,
 * folderRowIdCache and the measured rowsPerMillis) are cleared by writers so that the next read
 * recomputes them.
 */
package com.telteno.mobile.sync.database;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.text.TextUtils;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.FileInfo;
import com.telteno.mobile.backend.media.JournalEntry;
import com.telteno.mobile.backend.media.PreviewSize;
import com.telteno.mobile.backend.media.Visibility;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.backend.media.lists.ListInfo;
import com.telteno.mobile.backend.media.lists.ListRelation;
import com.telteno.mobile.sync.SearchFilters;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.StringUtils;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncDatabase
{
	private static final String TAG = "SYNC_DB";

    /**
     * The three built-in list keys. listOrderClause ranks them first, getListRowIds leaves them
     * out unless asked, and insertDefaultLists creates rows for the same keys. This field must
     * stay above the static block, which reads it while the class loads.
     */
    private static final List<String> favoriteFolders = Arrays.asList("/locallist/favorites", "/locallist/offline", "/locallist/shared");

	/**
	 * Drops the last path segment and looks the rest up as a file. For example, "/a/b/c.jpg"
	 * becomes "/a/b", which getFileByPath splits into parent "/a" and name "b". A path with no '/'
	 * gives lastIndexOf -1, and the substring call then throws.
	 */
	public static ContentMedia getParentFile( ContentMedia file, SQLiteDatabase db )
	{
		String path = file.path;
		return getFileByPath( path.substring( 0, path.lastIndexOf( '/' ) ), db );
	}

	/**
	 * ORDER BY text for list_mapping queries. It is built once when the class loads and is passed
	 * as the orderBy argument of db.query.
	 */
	private static final String listOrderClause;

	/**
	 * Produces "listKey = '/locallist/favorites' DESC, listKey = '/locallist/offline' DESC,
	 * listKey = '/locallist/shared' DESC, createdDate DESC". Each equality is 1 only for its own
	 * row, so sorting it DESC lifts that list above the rest. The three built-ins therefore come
	 * first in this order, and all other lists follow newest first.
	 */
	static
	{
		StringBuilder orderClause = new StringBuilder();

        for(String s : favoriteFolders)
        {
            orderClause.append("listKey = '").append(s).append("' DESC, ");
        }

		orderClause.append("createdDate DESC");

        // db.query places orderBy after ORDER BY, so this LIMIT rides along and caps every list
        // query at favoriteFolders.size() rows, which is 3. The check runs once at class load, so
        // a later change to isCollectionsEnabled does not alter the clause.
        if(!SyncApplication.isCollectionsEnabled())
        {
            orderClause.append(" LIMIT " + favoriteFolders.size()); /* Limit number of items to match list keys count*/
        }

		listOrderClause = orderClause.toString();
	}

	/**
	 * buildFileQuery reads this flag each time it builds a query. When it is false,
	 * hidden_on_device = 0 is added. Toggling it changes the query text, and therefore also the
	 * key under which countCache stores counts.
	 */
	private static boolean showHiddenFiles = false;

	public static boolean isShowHiddenFiles()
	{
		return showHiddenFiles;
	}

	public static void setShowHiddenFiles( boolean showHiddenObjects )
	{
		SyncDatabase.showHiddenFiles = showHiddenObjects;
	}

	/**
	 * Column order is a contract with readFileFromCursor, which reads by position. Index 0 is
	 * format, 1 name, 3 parent, 13 userMetadata, 26 rowid, 31 dataFolder and 32 drm, for 33
	 * columns in all. Inserting or reordering an entry shifts every later index. getListItemFiles
	 * appends a 34th column.
	 */
	private static final String[] fileColumns = "files.format,files.name,files.id,files.parent,files.type,files.contentType,files.metadataState,files.markedfordeletion,files.hidden_on_device,files.creationDate,files.uploadDate,files.shareCodes,files.tags,files.userMetadata,files.extension,files.contentSize,files.versionID,files.duration,files.album,files.pageCount,files.dimension,files.title,files.artist,files.smallPreview,files.largePreview,files.videoPreview,files.rowid,files.metadataUpdateAttemptCount,files.nextMetadataUpdateTime,files.av_status,files.offlinestate,files.dataFolder,files.drm".split( "," );

	/**
	 * Estimated read throughput in rows per millisecond, starting at 2. queryRowIdsPaged uses it
	 * to size its fetch window and updates it after large fetches.
	 */
	private static float rowsPerMillis = 2;


	/**
	 * Determines the sequential position of a media file in a list given a sorting order and filters.
	 * @return  position of the file in list
	 */
	public static int indexOfFile( ContentMedia mediaFile, SQLiteDatabase db, String order, boolean descending, List<Summarizable> filters  )
	{
		// Finds the position by running the whole sorted query and scanning it. Each row's
		// files.id is compared with mediaFile.uniqueKey until a match is found, so the cost grows
		// with the number of rows before the match. The result is -1 when no row matches.
		int foundPos = -1;
		int pos = 0;
		// The order argument fills buildFileQuery's rootSearchPath slot, so it picks the parent
		// folder that rows are matched against. descending maps to -1, which sorts by type and
		// then date with no type filter. Otherwise 1 is passed, which adds type = 1.
		StringBuilder query = new StringBuilder(buildFileQuery("files.id", order, descending ? -1 : 1, filters, null, null ));
		Cursor crs = null;
		try
		{
			crs = db.rawQuery(query.toString(), null);
			while ( crs.moveToNext() )
			{
				String rowUniqueKey = crs.getString(0);
				if ( rowUniqueKey.equals(mediaFile.uniqueKey )  )
				{
					foundPos = pos;
					break;
				}
				pos++;
			}
		}
		finally
		{
			if ( crs != null )
			{
				crs.close();
			}
		}

		if ( foundPos == -1 )
		{
			Logger.debug( TAG, "indexOf not found for " + mediaFile.path + " " + order + " " + descending + " " + filters);
		}

		return foundPos;
	}

    /**
     * Maps a device data folder string to its DeviceFolder. It is filled by insertDevice and
     * reloadDevices, and emptied by dropTables and clearTables.
     */
    private static Map devicesByDataFolder = new ConcurrentHashMap();

	/**
	 * Maps the full text of a count query to its Integer result. Any difference in path, filters
	 * or the hidden flag gives a separate entry. It is emptied by broadcastFilesChanged,
	 * broadcastDevicesChanged, deleteFile, dropTables and clearTables.
	 */
	private final static Map countCache = new ConcurrentHashMap();

	/* Notify adapters of the invalidated items through broadcasting list of changed row ids. */
	static void broadcastFilesChanged( Set rowsChanged )
	{
		Logger.trace(TAG);

		// The counts are dropped before the intent goes out, so a receiver that recounts on the
		// broadcast gets fresh numbers instead of a cached figure.
		countCache.clear();

		Intent intent = new Intent();
		intent.setAction("sync.action.cache.changed");
		// With a null or empty set the intent is still sent, just without the row list extra.
		if ( rowsChanged != null && !rowsChanged.isEmpty() )
		{
			long[] changed = new long[rowsChanged.size()];
			int i=0;
			for (Object row : rowsChanged)
			{
				// Every element must be a Long; any other type throws ClassCastException here.
				changed[i] = (Long)row;
				i++;
			}
			intent.putExtra("sync.extra.cache.changed.rows", changed);
		}

		SyncApplication.getAppContext().sendBroadcast(intent);
	}

	/**
	 * Resolves unique file ids to rowids with one IN query that has one placeholder per id, then
	 * broadcasts those rowids. Ids with no row simply add nothing.
	 */
	private static void notifyChangedByIds( Set objectIds, SQLiteDatabase db )
	{
		Set rowIds = new HashSet();
		Cursor rawIdCrs = null;
		StringBuilder rawIdQuery = new StringBuilder();
		rawIdQuery.append( "SELECT rowid FROM files WHERE id IN (" );
		for( int i = 0; i < objectIds.size(); i++ )
		{
			rawIdQuery.append( i == 0 ? "?" : ",?" );
		}
		rawIdQuery.append( ")" );

		try
		{
			rawIdCrs = db.rawQuery( rawIdQuery.toString(), (String[])objectIds.toArray( new String[objectIds.size()] ) );
			while( rawIdCrs.moveToNext() )
			{
				rowIds.add( rawIdCrs.getLong( 0 ) );
			}
		}
		catch (SQLException e)
		{
			// A failed lookup is only logged. The broadcast below still runs with whatever rowids
			// were collected, which also clears the count cache.
			Logger.debug( TAG, "Failure getting rawIDs for object IDs", e );
		}
		finally
		{
			if( rawIdCrs != null )
			{
				rawIdCrs.close();
			}
		}

		broadcastFilesChanged( rowIds );

	}

	/**
	 * Same as notifyChangedByIds, but matches on parent || '/' || name, the same join that
	 * joinPath and getMissingMetadata use. The paths must therefore be in "parent/name" form, with
	 * no trailing slash.
	 */
	private static void notifyChangedByPaths( Set paths, SQLiteDatabase db )
	{
		Set rowIds = new HashSet();
		Cursor rawIdCrs = null;
		StringBuilder rawIdQuery = new StringBuilder();
		rawIdQuery.append( "SELECT rowid FROM files WHERE parent || '/' || name IN (" );
		for( int i = 0; i < paths.size(); i++ )
		{
			rawIdQuery.append( i == 0 ? "?" : ",?" );
		}
		rawIdQuery.append( ")" );

		try
		{
			rawIdCrs = db.rawQuery( rawIdQuery.toString(), (String[])paths.toArray( new String[paths.size()] ) );
			while( rawIdCrs.moveToNext() )
			{
				rowIds.add( rawIdCrs.getLong( 0 ) );
			}
		}
		catch (SQLException e)
		{
			Logger.debug( TAG, "Failure getting rawIDs for object IDs", e );
		}
		finally
		{
			if( rawIdCrs != null )
			{
				rawIdCrs.close();
			}
		}

		broadcastFilesChanged( rowIds );

	}

	/* Notify caches that device data has changed. */
	private static void broadcastDevicesChanged( Set changed )
	{
		// The counts are cleared even when nothing changed. The intent is sent only for a
		// non-empty set, with the device keys as an Object[] extra.
		countCache.clear();

		if ( changed != null && !changed.isEmpty() )
		{
			Intent intent = new Intent();
			intent.setAction("sync.action.cache.changed");
			intent.putExtra("sync.extra.cache.changed.devices", changed.toArray());

			SyncApplication.getAppContext().sendBroadcast(intent);
		}

	}

	/**
	 * The extra carries an empty string, so only its presence tells receivers that lists changed.
	 * Unlike the other broadcasts, this one leaves countCache untouched.
	 */
	private static void broadcastFsioListsChanged( Set listKeys )
	{
		if ( listKeys != null && !listKeys.isEmpty() )
		{
			Intent intent = new Intent();
			intent.setAction("sync.action.cache.changed");
			intent.putExtra("sync.extra.cache.changed.fsiolists", "");

			SyncApplication.getAppContext().sendBroadcast(intent);
		}
	}

	/**
	 * Returns null when no row matches or the row fails to deserialize. The limit of 1 with
	 * creationDate ordering means that, if several rows shared an id, the earliest-created one
	 * would be returned.
	 */
	public static ContentMedia getFileById(String objectId, SQLiteDatabase db )
	{
		ContentMedia result = null;
		Cursor crs = db.query( "files",
		                       fileColumns,
		                       "id = ?",
		                       new String[]{objectId},
		                       null,
		                       null,
		                       "creationDate",
		                       "1" );

        try
		{
			if ( crs.getCount() == 1)
			{
				crs.moveToFirst();
				result = readFileFromCursor(crs);
			}
		}
		catch (JSONException e)
		{
			Logger.debug( TAG, "Failure deserializing media object ", e );
		}
		finally
		{
			if( crs != null )
			{
				crs.close();
			}
		}
		return result;
	}

    public static ContentMedia getFileByPath( String path, SQLiteDatabase db )
    {
	    ContentMedia result = null;
	    // Splits at the last '/': "/me/files/a.jpg" gives parent "/me/files" and name "a.jpg".
	    // That pair must match the name and parent columns that insertFileRow writes from
	    // StringUtils.
	    int offset = path.lastIndexOf( '/' );
	    Assert.assertTrue(offset >= 0);
	    String fileName = path.substring( offset + 1 );
	    String parent = path.substring(0, offset);
	    Cursor crs = db.query( "files",
	                       fileColumns,
	                       "name = ? AND parent = ?",
	                       new String[]{fileName, parent},
	                       null,
	                       null,
	                       "creationDate",
	                       "1" );
	    try
	    {
		    if ( crs.getCount() == 1)
		    {
			    crs.moveToFirst();
			    result = readFileFromCursor(crs);
		    }
	    }
	    catch (JSONException e)
	    {
		    Logger.debug( TAG,  "Failure deserializing media object ", e);
	    }
	    finally
	    {
		    if ( crs != null )
		    {
			    crs.close();
		    }
	    }
	    return result;
    }

	/**
	 * Get all files in the directory tree starting from given point.
	 * @return  Found files in no particular order.
	 */
	public static Set getFilesInFolder( String path, SQLiteDatabase db )
	{
		// LIKE with a trailing % matches every parent that starts with path. So "/a/b" also
		// reaches "/a/b/c/…" and sibling folders such as "/a/bc". Any % or _ inside path also acts
		// as a wildcard.
		Cursor crs = db.query( "files",
		                       fileColumns,
		                       "parent LIKE ?",
		                       new String[]{path + "%"},
		                       null,
		                       null,
		                       "creationDate",
		                       null );
		Set results = new HashSet();
		try
		{
			while( crs.moveToNext() )
			{
				results.add( readFileFromCursor( crs ) );
			}
		}
		catch (JSONException e)
		{
			// The catch sits outside the loop, so one row that fails to deserialize ends the read.
			// Only the files collected before it are returned.
			Logger.debug( TAG,  "Failure deserializing media object ", e);
		}
		finally
		{
			if ( crs != null )
			{
				crs.close();
			}
		}
		return results;
	}

	/**
	 * @param path            Folder to limit in which to return results. Null for all.
	 * @param filters         List of file property filters to exclude files that are not interesting.
	 * @param selectionFromBottom  Items away from bottom edge
	 * @param limitRows       Returns at most this many row ids, even if there's more requested.
	 * @return  Row ids for the requested set of files.
	 */
	public static long[] queryRowIds( SQLiteDatabase db, String path, boolean descending, List<Summarizable> filters, int selectionFromBottom, int limitRows)
	{
		// -1 gives mixed folders and files sorted by type and then date; 1 restricts the query to
		// type = 1 rows. countFiles receives the same direction, so its count query matches this
		// id query.
		int order = descending ? -1 : 1;
		String selectFileIds = "files.rowid";

		StringBuilder query = new StringBuilder(buildFileQuery(selectFileIds, path, order, filters, null, null));

		// The count and the id query run inside one transaction, so the array length from the
		// count fits the rows read. queryRowIdsPaged marks the transaction successful; an
		// exception skips that step and endTransaction rolls back.
		db.beginTransaction();
		try
		{
			int rowCount = countFiles(db, path, descending, filters);

			return queryRowIdsPaged( query, db, selectionFromBottom, rowCount, limitRows );
		}
		finally
		{
			db.endTransaction();
		}
	}

	
	/**
	 * @param selectionFromBottom Items away from bottom edge
	 * @return  Row ids of the items in the list.
	 */
	public static long[] getListItemRowIds( SQLiteDatabase db, int selectionFromBottom, String listKey)
	{
		// Selects listItemId values rather than file rowids. Because a list key is passed,
		// buildFileQuery orders them by rank ASC. limitRows is 0, so the windowed paging in
		// queryRowIdsPaged applies.
		String selectFileIds = "list_item_mapping.listItemId";

		StringBuilder query = new StringBuilder(buildFileQuery(selectFileIds, null, -1, null, "list_item_mapping.markedDeleted IS NOT 1 AND markedDeleted IS NOT 2", listKey));

		db.beginTransaction();
		try
		{
			int rowCount = countListItems(db,  listKey);

			return queryRowIdsPaged( query, db, selectionFromBottom, rowCount, 0 );
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Returns an array with one slot per counted row, but may fill only a window of it. Slots
	 * outside the window stay 0. The window is centred on selectionFromBottom and sized from the
	 * measured throughput so that the query takes about MAX_QUERY_TIME. The caller must have begun
	 * a transaction, because this method calls setTransactionSuccessful.
	 */
	private static long[] queryRowIdsPaged( StringBuilder query, SQLiteDatabase db, int selectionFromBottom,
											int rowCount, int limitRows)
	{
		Cursor crs = null;
		long[] ids = null;
		try
		{
			final int MAX_QUERY_TIME = 500; /* millis approx. */
			final int MIN_ROWS_LIMIT = 1000; /* rows, minimum, try to fetch this much when limiting */

			// With rowsPerMillis 2, round(2 × 500) is 1000, so requestedLimit is 1000. At 10
			// rows/ms it would be 5000. The MIN_ROWS_LIMIT floor keeps the window at 1000 rows or
			// more.
			int requestedLimit = Math.max( Math.round(rowsPerMillis * MAX_QUERY_TIME), MIN_ROWS_LIMIT);
			int usedLimit = requestedLimit;
			int offset = Math.max(selectionFromBottom - requestedLimit / 2, 0);
			
			// Keeps the window inside the list. With 5000 rows and selectionFromBottom 4800,
			// offset starts at 4800 − 500 = 4300. Since 4300 + 1000 exceeds 5000, it moves back to
			// 4000. With fewer rows than the window, it becomes 0.
			if ( offset + requestedLimit > rowCount )
			{
				offset = Math.max(rowCount - requestedLimit, 0);
				Logger.debug( TAG, "idQuery. moving offset" );
			}
			
			/* Fetch all rows when they can be read in about twice the query time,
			 * to avoid paging and requery.
			 */
			boolean fetchAllInDoubleTime = rowsPerMillis * (MAX_QUERY_TIME*2) >= rowCount;
			// An explicit row limit wins. The first limitRows rows are read from offset 0, while
			// the array stays rowCount long.
			if ( limitRows > 0 )
			{
				query.append( " LIMIT " ).append(limitRows);
				offset = 0;
			}
			else if ( requestedLimit >= rowCount || fetchAllInDoubleTime )
			{
				// All rows under selected limits, just fetch them all
				offset = 0;
			}
			else
			{
				// Example: 5000 rows, selection 3000, 2 rows/ms. The window is 1000 rows from
				// offset 2500, and fetchAllInDoubleTime is false because 2000 < 5000. So "LIMIT
				// 1000 OFFSET 2500" fills ids[2500..3499].
				query.append( " LIMIT " ).append(requestedLimit).append(" OFFSET ").append(offset);
			}

			long timeStarted = System.currentTimeMillis();
			crs = db.rawQuery(query.toString(), null);
			// Rows are stored at their absolute position (offset + i), so callers can index the
			// array by list position.
			ids = new long[rowCount];
			int rowsReturned = 0;
			// The bound stops the copy when the query yields more rows than the count that sized
			// the array.
			while( crs.moveToNext() && offset + rowsReturned < ids.length )
			{
				ids[offset + rowsReturned] = crs.getLong( 0 );
				rowsReturned++;
			}
			// Marks the caller's transaction successful. Only queries ran, so a rollback after an
			// exception has no effect on stored data.
			db.setTransactionSuccessful();
			long duration = System.currentTimeMillis() - timeStarted;

			// Only fetches of 1000 or more rows update the rate. The +1 avoids dividing by zero on
			// fast queries. For example, 2000 rows in 199 ms gives 10 rows/ms, which makes the
			// next window 5000 rows.
			if ( rowsReturned >= 1000 )
			{
				// Don't trust small numbers
				rowsPerMillis = ((float)rowsReturned) / (1+duration);
			}
			Logger.debug( TAG, "idQuery. duration: " + duration  +  " rowsPerMillis: " + rowsPerMillis +
							" usedLimit: " + usedLimit +
							" offset: " + offset +
							" rows returned: " + rowsReturned + "/" + rowCount +
							" fetchAll:" + (requestedLimit >= rowCount) +
							" fetchAllInDoubleTime: " + fetchAllInDoubleTime );
		}
		finally
		{
			if ( crs != null )
			{
				crs.close();
			}
		}

		return ids;
	}
	
	/**
	 * rowid is unique, so this yields one file or null. null also covers a row that fails to
	 * deserialize.
	 */
	public static ContentMedia getFileByRowId(long rawId, SQLiteDatabase db )
	{
		ContentMedia retval = null;
		Cursor crs = db.query( "files", 
				fileColumns, 
		                       "rowid = ?", 
		                       new String[]{ String.valueOf(rawId) }, 
		                       null, 
		                       null, 
		                       "creationDate", 
		                       "1" );
		try
		{
			if( crs.getCount() == 1 )
			{
				crs.moveToFirst();
				retval = readFileFromCursor( crs );
			}
		}
		catch (JSONException e)
		{
			Logger.debug( TAG, "Failure deserializing media object ", e );
		}
		finally
		{
			if( crs != null )
			{
				crs.close();
			}
		}
		return retval;
	}
	
	public static Set getFilesByRowIds( Set rawIds, SQLiteDatabase db )
	{
		StringBuilder query = new StringBuilder();
		query.append( "SELECT " ).append(TextUtils.join(",", fileColumns)).append(" FROM files WHERE ");
		// The ids are joined straight into the SQL text rather than bound. Each element's toString
		// must therefore be a plain number.
		query.append( "rowid IN (" ).append( TextUtils.join( ",",rawIds )  ).append( ")" );
		Cursor crs = db.rawQuery( query.toString(), null );
		Set files = new HashSet();
		try
		{
			while( crs.moveToNext() )
			{
				files.add( readFileFromCursor( crs ) );
			}
		}
		catch (JSONException e)
		{
			Logger.debug( TAG, "Failure deserializing media object ", e );
		}
		finally
		{
			if( crs != null )
			{
				crs.close();
			}
		}

		return files;
	}

	public static Set getListItemFiles( Set rawIds, SQLiteDatabase db )
	{
		StringBuilder query = new StringBuilder();
		// Joins each requested list item to its file through id = itemId and appends listItemId as
		// a 34th column. readFileFromCursor notices the extra column and stores it with
		// setVersionTime.
		query.append( "SELECT " ).append(TextUtils.join(",", fileColumns)).append(",list_item_mapping.listItemId FROM files,list_item_mapping WHERE ");
		query.append( "list_item_mapping.listItemId IN (" ).append( TextUtils.join( ",",rawIds )  ).append( ")" );
		query.append( " AND " ).append( "id = itemId" );
		Cursor crs = db.rawQuery( query.toString(), null );
		Set files = new HashSet();
		try
		{
			while( crs.moveToNext() )
			{
				files.add( readFileFromCursor( crs ) );
			}
		}
		catch (JSONException e)
		{
			Logger.debug( TAG, "Failure deserializing media object ", e );
		}
		finally
		{
			crs.close();
		}

		return files;
	}
	
	/**
	 * Same join as getListItemFiles for a single list item. At most one row is read, and the
	 * appended listItemId reaches the returned object through setVersionTime.
	 */
	public static ContentMedia getFileByListItemId( Long listItemId, SQLiteDatabase db )
	{
		ContentMedia retval = null;
		StringBuilder query = new StringBuilder();
		query.append( "SELECT " ).append(TextUtils.join(",", fileColumns)).append(",list_item_mapping.listItemId FROM files,list_item_mapping WHERE ");
		query.append( "list_item_mapping.listItemId = " ).append( listItemId );
		query.append( " AND " ).append( "id = itemId" );
		query.append(" LIMIT 1");
		Cursor crs = db.rawQuery( query.toString(), null );
		try
		{
			if( crs.getCount() == 1 )
			{
				crs.moveToFirst();
				retval = readFileFromCursor( crs );
			}
		}
		catch (JSONException e)
		{
			Logger.debug( TAG, "Failure deserializing media object ", e );
		}
		finally
		{
			crs.close();
		}
		return retval;
	}


	/**
	 * Return paths of up to 100 items that need metadata.
	 */
	public static Set getMissingMetadata( SQLiteDatabase db, long maxUpdateTime )
	{
		Set result = new HashSet();
		// Picks rows still waiting for metadata (metadataState 0) whose retry time, set by
		// insertFileRow's backoff, is before maxUpdateTime or was never set. LIMIT 100 bounds each
		// batch. Paths are rebuilt as parent + "/" + name, and each must pass
		// ContentMedia.isValidPath.
		Cursor crs = db.rawQuery( "SELECT parent, name FROM files WHERE metadataState = 0 AND" +
		                          " (nextMetadataUpdateTime < " + maxUpdateTime +
		                          " OR nextMetadataUpdateTime IS NULL)" +
		                          " LIMIT 100", null );

		try
		{
			while (crs.moveToNext())
			{
				String parent = crs.getString( crs.getColumnIndex( "parent" ) );
				String name = crs.getString( crs.getColumnIndex( "name" ) );
				String missingKey = parent + "/" + name;
				Logger.debug( TAG, "Missing metadata for " + missingKey );
				Assert.assertTrue( ContentMedia.isValidPath(missingKey) );
				result.add( missingKey );
			}
		}
		finally
		{
			if (crs != null)
			{
				crs.close();
			}
		}

		Logger.debug( TAG,"getMissingMetadata. found: " + result.size() );

		return result;
	}

	public static int countMissingMetadata( SQLiteDatabase db )
	{
		// Counts state-0 rows or rows with no retry time, without the time check used by
		// getMissingMetadata. The total can therefore be larger than what one fetch would return
		// right now.
		SQLiteStatement stmt = db.compileStatement( "SELECT count(*) FROM files WHERE (metadataState = 0 OR nextMetadataUpdateTime IS NULL)" );
		long count = 0;
		try
		{
			count = stmt.simpleQueryForLong();
		}
		finally
		{
			stmt.close();
		}
		return (int)count;
	}
    
    /**
     * Besides deleting, drops the backup point cache, so getBackupPointRowIds rebuilds it from the
     * table on its next call.
     */
    public static void deleteFileCached( String path, SQLiteDatabase db)
    {
        SyncDatabase.deleteFile(path,db);
        folderRowIdCache.clear();
    }

	/**
	 * Deletes the file row and its list memberships in one transaction, and clears the count
	 * cache. It sends no broadcast itself. The name/parent split follows getFileByPath, and the
	 * membership key comes from ContentMedia.toUniqueKey(path).
	 */
	public static void deleteFile( String path, SQLiteDatabase db )
	{
		Logger.debug( TAG, "deleteFile " + path );
		db.beginTransaction();
		try
		{
			int offset = path.lastIndexOf( '/' );
			Assert.assertTrue( offset >= 0 );
			db.delete( "files", "name = ? AND parent = ?", new String[]{ path.substring( offset + 1 ), path.substring( 0, offset ) } );

			deleteListItemMappings( ContentMedia.toUniqueKey(path), db);

			countCache.clear();

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	private static void deleteListItemMappings(String uniqueKey,SQLiteDatabase db)
	{
		db.delete( "list_item_mapping", "itemId = ?", new String[]{ uniqueKey } );
	}


	/**
	 * Applies a mixed batch in one transaction, so any SQLException rolls back every entry.
	 * Changed file rowids, device keys and list keys are gathered during the loop and broadcast
	 * only after the transaction has ended.
	 */
	public  static void insertEntries( Collection journalEntries, SQLiteDatabase db )
	{
		Set fileRowIdsChanged = new HashSet();
		Set devicesChanged = new HashSet();
	    Set listsChanged = new HashSet();

		long start = System.currentTimeMillis();
		int listRowsCreated = 0;

		try
		{
			db.beginTransaction();
			Iterator it = journalEntries.iterator();
			boolean dropThumbnailsCache = false;
			while( it.hasNext() )
			{
				// An entry with a file is treated as a file, even if it also carries a device or a
				// list. A device is checked before a list.
				JournalEntry entry = ( JournalEntry )it.next();
				ContentMedia file = entry.getFile();
				if ( file != null )
				{
					// Counts the list memberships that insertFileRow will write, for the log line
					// only.
					listRowsCreated += file.thumbnailUrls != null ? file.thumbnailUrls.size() : 0;
					if ( file.isBackupPoint() && !dropThumbnailsCache )
					{
						dropThumbnailsCache = true;
					}
					insertFileRow( file, db, fileRowIdsChanged);
				}
				else
				{
					DeviceFolder device = entry.getDevice();
					ListInfo list = entry.getList();
					if( device != null )
					{
						insertDevice( device, db, devicesChanged );
					}
					else if ( list != null  )
					{
						insertFsioList(list,db,listsChanged);
					}
					else
					{
						Logger.error( TAG, "Tried to insert entry with no file, device or list" );
					}
				}
			}
			db.setTransactionSuccessful();
			// A backup point in the batch can change which folders count as backup points, so the
			// cached row ids are dropped. The next getBackupPointRowIds call rebuilds them.
			if ( dropThumbnailsCache )
			{
				folderRowIdCache.clear();
			}
		}
		catch( SQLException ignored )
		{
			ignored.printStackTrace();
			// The stack trace is printed and the exception rethrown, so the finally ends the
			// transaction without success. The broadcasts after the try are skipped as well.
			// Exceptions other than SQLException, such as NumberFormatException from
			// insertFileRow, skip the print but still roll back.
			throw ignored;
		}
		finally
		{
			db.endTransaction();
		}

		Logger.debug(TAG, "All metadata from batch processed.");
		Logger.verbose(TAG, "File links to lists updated, link count: " + listRowsCreated );
		// The files broadcast goes out even for an empty set, and then only clears counts. The
		// device and list broadcasts go out only when something changed.
		broadcastFilesChanged( fileRowIdsChanged );
		broadcastDevicesChanged( devicesChanged );
		broadcastFsioListsChanged(listsChanged);

		Logger.debug( TAG, "insert entries took (ms) " + ( System.currentTimeMillis() - start ) );

	}

	/**
	 * File-only version of insertEntries: one transaction and the same backup point cache rule. A
	 * single files broadcast follows the commit.
	 */
	public  static void insertMetadata( Collection items, SQLiteDatabase db)
	{
		Set rowIds = new HashSet();
		long start = System.currentTimeMillis();
		try
		{
			db.beginTransaction();
			boolean reloadThumbnails = false;
			Iterator it = items.iterator();
			while( it.hasNext() )
			{
				ContentMedia file = (ContentMedia) it.next();
				if ( file.isBackupPoint() && !reloadThumbnails )
				{
					reloadThumbnails = true;
				}
				insertFileRow(file, db, rowIds);
			}
			db.setTransactionSuccessful();
			if ( reloadThumbnails )
			{
				folderRowIdCache.clear();
			}
		}
		catch( SQLException ignored )
		{
			ignored.printStackTrace();
			throw ignored;
		}
		finally
		{
			db.endTransaction();
		}

		Logger.debug(TAG, "All metadata from batch processed.");

		broadcastFilesChanged( rowIds );

		Logger.debug( TAG, "insert metadatadata took (ms) " + (System.currentTimeMillis() - start) );
	}


	/**
	 * Maps one ContentMedia onto a files row, upserts it by unique key, records the rowid in
	 * rowIds, and rewrites the file's list memberships. This runs inside the caller's transaction.
	 * Several columns are filled from fields whose names differ from the column names.
	 */
	private static void insertFileRow( ContentMedia file, SQLiteDatabase db, Set rowIds )
	{
		ContentValues row = new ContentValues();
		row.put( "id", file.uniqueKey );

		/* Read the data folder from the path. */
		String dataFolder = "";
		String path = file.path;
		// Takes the first "devices/<segment>" in the path, so "/x/devices/d1/photos/p.jpg" yields
		// "devices/d1". Paths without it store "". buildFileQuery requires dataFolder =
		// deviceDatafolder, so a row whose dataFolder matches no device row never appears in file
		// queries.
		Pattern dataFolderPattern = Pattern.compile( "(devices/[^/]+)" );
		Matcher m = dataFolderPattern.matcher( path );
		if( m.find() )
		{
			dataFolder = m.group( 1 );
		}
		row.put( "dataFolder", dataFolder);

		row.put( "uploadDate", file.accessedDate.getTime() );

		// Folders take the upload date for every date column.
		if ( file.type.equals(ContentType.FOLDER) )
		{
			// Type 0 marks folders and 1 other content. A backup point with user metadata is later
			// set to 2. buildFileQuery sorts by this value, countFilesCompiled counts type 0, and
			// readBackupFiles reads type 2.
			row.put( "type", 0 );
			row.put( "creationDate", file.accessedDate.getTime() );
			row.put( "modifiedDate", file.accessedDate.getTime() );
		}
		else
		{
			row.put( "type", 1 );
			row.put( "creationDate", file.createdDate.getTime() );
			row.put( "modifiedDate", file.modifiedDate.getTime() );
		}
		
		// Storage mapping: etag goes to description and, lowercased, to format; checksum goes to
		// extension; mimeType goes to streamURl. readFileFromCursor reads format (index 0) back as
		// the mime type and extension (index 14) as the etag, so both sides must change together.
		row.put( "description", file.etag );
		row.put( "extension", file.checksum );
		row.put( "contentSize", file.size );
		row.put( "streamURl", file.mimeType );
		row.put( "versionID", file.versionId );
		row.put( "metadataState", file.fetchState );

		// Exponential retry delay for rows still missing metadata. The attempt count is one more
		// than the stored copy's revision, capped at 10, or 0 for a new row. The delay is 2^count
		// seconds: revision 2 gives count 3 and 8000 ms; the cap gives 1024 s; a new row retries
		// after 1 s.
		if( file.fetchState == 0 )
		{
			ContentMedia current = SyncDatabase.getFileById(file.uniqueKey, db);
			int failureCount = current != null ? Math.min(10, current.revision + 1) : 0;
			long nextMetadataUpdate = System.currentTimeMillis() + (long)Math.pow( 2, failureCount )*1000;
			row.put("metadataUpdateAttemptCount", failureCount);
			row.put("nextMetadataUpdateTime", nextMetadataUpdate);
		}
		else
		{
			// A fetched row resets both counters, so getMissingMetadata no longer selects it.
			row.put("metadataUpdateAttemptCount", 0);
			row.put("nextMetadataUpdateTime", 0);
		}

		// Columns left out of row keep their stored value when upsertFile updates an existing row.
		// A null shareFlags or etag therefore does not clear earlier values. readShareCodes
		// decodes this JSON array.
		if ( file.shareFlags != null )
		{
			JSONArray shareCodes = new JSONArray();
			for( String s: file.shareFlags )
			{
				shareCodes.put( s );
			}

			row.put( "shareCodes", shareCodes.toString() );
		}
		if ( file.etag != null )
		{
			// Locale.US gives locale-independent lowercasing, so the result does not vary with the
			// device language.
			row.put( "format", file.etag.toLowerCase( Locale.US ) );
		}
		row.put( "name", StringUtils.getFileName(file.path) );
		row.put( "parent", StringUtils.getParentPath(file.path) );
		row.put( "contentType", file.type.getCode() );
        FileInfo fi = file.getFileInfo();
        if( file.getFileInfo() != null )
		{
			row.put( "year", fi.fileId);
			row.put( "album", fi.album);
			row.put( "artist", fi.artist);
			row.put( "author", fi.genre);
			row.put( "pageCount", fi.trackNumber);
			row.put( "duration", fi.duration);
			row.put( "dimension", fi.location);
			row.put( "title", fi.trackTitle);
            // drm is written only when availability is known; readFileFromCursor reads a missing
            // value as false.
            if( fi.available != null )
            {
                row.put( "drm", fi.available ? 1 : 0);
            }
        }

        String userMetadata = file.getUserMetadata();
        if( userMetadata != null )
		{
			row.put( "userMetadata", userMetadata);
            // Only a backup point that also carries user metadata becomes type 2, overriding the 0
            // or 1 set above.
            if( file.isBackupPoint() )
            {
                row.put("type", 2);
            }
        }
		// buildFileQuery keeps only rows with av_status 0, so a non-zero position hides the file
		// from every list query.
		row.put( "av_status", file.getPosition() );
		row.put( "hidden_on_device", file.isHidden() ? 1 : 0 );
		
		// The preview sizes shift one column up: medium goes to largePreview and large to
		// videoPreview. readFileFromCursor reads them back from the same slots (24 and 25), so the
		// pairing holds in both directions.
		PreviewSize small = file.getSmallPreview(), medium = file.getMediumPreview(), large = file.getLargePreview();
		if ( small != null )
		{
			row.put( "smallPreview", small.toKey() );
		}
		
		if ( medium != null )
		{
			row.put( "largePreview", medium.toKey() );
		}
		
		if ( large != null )
		{
			row.put( "videoPreview", large.toKey() );
		}
		
		// A null rowId leaves this file out of the broadcast set; the failure is only logged.
		Long rowId = upsertFile( "files", file.uniqueKey, row, db );

		if ( rowId != null )
		{
			rowIds.add( rowId );
		}
		else
		{
			Logger.debug((TAG), "Metadata insertion failed for id: " + file.uniqueKey + ", key: " + file.path);
		}
		
		// Memberships are replaced rather than merged: all old rows for this file are deleted, and
		// then each ListRelation is inserted with its list key, rank and numeric item id.
		deleteListItemMappings( file.uniqueKey, db );
		if( file.thumbnailUrls != null )
		{
			SQLiteStatement mappingCreator = db.compileStatement(
					"insert into list_item_mapping (listKey,rank,itemId,listItemId) values (?, ?, ?, ?);");
			Iterator smIterator = file.thumbnailUrls.iterator();
			try
			{
			while(smIterator.hasNext())
			{
				ListRelation item = (ListRelation)smIterator.next();
				mappingCreator.bindString(1, item.getListKey() );
				mappingCreator.bindLong(2, item.getRank());
				mappingCreator.bindString(3, file.uniqueKey );
				// The item id is the last segment of the relation's path, so ".../items/42" gives
				// 42. A non-numeric segment throws NumberFormatException, which aborts the
				// caller's batch.
				mappingCreator.bindLong(4, Long.parseLong(StringUtils.getFileName(item.getPath() )) );

				long id = mappingCreator.executeInsert();
				mappingCreator.clearBindings();

				// A failed insert throws, so the whole batch rolls back instead of keeping a file
				// without its memberships.
				if( id == -1 )
				{
					Logger.error( TAG, "Unable to create Fsio list item" );
					throw new SQLException();
				}
			}
			}
			finally
			{
				mappingCreator.close();
			}
		}
	}

	/**
	 * Updates state and resets the retry counters in chunks of up to 100 paths, each in its own
	 * transaction, which keeps the number of bound placeholders small. The caller's set is emptied
	 * as it is consumed. For example, 250 paths run as 100, 100 and 50.
	 */
	public static void setMetadataState( Set paths, int state, SQLiteDatabase db )
	{
		while ( !paths.isEmpty() )
		{
			Set subset = new HashSet();
			for( Object path : paths )
			{
				subset.add( path );
				if ( subset.size() == 100 )
				{
					break;
				}
			}
			// Removing the chunk from the input is what moves the while loop forward. If this line
			// were dropped, the same paths would be picked again forever.
			paths.removeAll( subset );

			db.beginTransaction();
			try
			{
				StringBuilder selection = new StringBuilder("parent || '/' || name IN (");
				boolean first = true;
				for( int i = 0; i < subset.size(); i++ )
				{
					if( first )
					{
						selection.append( "?" );
						first = false;
					}
					else
					{
						selection.append(",?");
					}
				}
				selection.append(")");
				ContentValues values = new ContentValues();
				values.put("metadataState", state);
				values.put("metadataUpdateAttemptCount", 0);
				values.put("nextMetadataUpdateTime", 0L);

				db.update("files", values, selection.toString(), (String[])subset.toArray(new String[subset.size()]));
				db.setTransactionSuccessful();
				notifyChangedByPaths(subset, db);
			}
			catch (Throwable ignored)
			{
				// A failing chunk is only printed; the loop goes on with the next chunk, so
				// earlier chunks stay committed.
				ignored.printStackTrace();
			}
			finally
			{
				db.endTransaction();
			}
		}

	}

	/* Returns true if the device row was written. */
	private static boolean insertDevice( DeviceFolder devInfo, SQLiteDatabase db, Set devsChanged )
	{
		boolean retval = false;
		try
		{
			// A null key or name fails these assertions. The Throwable handler below catches that,
			// and the method returns false without writing.
			Assert.assertNotNull(devInfo.getKey());
			Assert.assertNotNull(devInfo.getName());
			ContentValues insertion = new ContentValues();
			insertion.put("deviceId", devInfo.getEncodedKey());
			insertion.put("deviceKey", devInfo.getKey());
			insertion.put("deviceName", devInfo.getName());
			insertion.put("deviceDatafolder", devInfo.getDataFolder());
			insertion.put("deviceCategory", devInfo.getCategory());
			insertion.put("deviceModel", devInfo.getModel());
			insertion.put("devicePlatform", devInfo.getPlatformName());
			// Every write makes the device visible again, because buildFileQuery excludes devices
			// whose deviceHidden is non-zero.
			insertion.put("deviceHidden", 0);
			insertion.put("deviceType", devInfo.getType());

			// CONFLICT_REPLACE swaps in the new row when a constraint conflicts, so re-sending a
			// device updates it rather than failing.
			long rowId = db.insertWithOnConflict("device_mapping", null, insertion, SQLiteDatabase.CONFLICT_REPLACE);

			if (rowId == -1)
			{
				Logger.error(TAG, "Failed to insert device " + devInfo.getName() + " : " + devInfo.getEncodedKey());
			}
			else
			{
				Logger.debug(TAG, "Inserted device " + devInfo.getName() + " : " + devInfo.getEncodedKey());
				retval = true;
				// When the row is this device's own entry, its name is copied into the settings so
				// the local name follows the stored one.
				if( SyncSettings.getDeviceId().equals( devInfo.getEncodedKey() ) )
				{
					SyncSettings.setDeviceName(devInfo.getName());
				}
				devsChanged.add( devInfo.getKey() );
				devicesByDataFolder.put( devInfo.getDataFolder(), devInfo );
			}
		}
		catch (SQLException e)
		{
			// SQL errors go back to insertEntries so the batch rolls back; anything else is
			// printed and the method returns false.
			throw e;
		}
		catch (Throwable ignored)
		{
			ignored.printStackTrace();
		}

		return retval;
	}

	/**
	 * Removes the device row by key and, if a row went away, reloads the in-memory device map.
	 * After the transaction, files are announced with no row list, which clears counts, and the
	 * device key is announced as changed.
	 */
	public static void deleteDevice( String path, SQLiteDatabase db )
	{
		Logger.debug( TAG, "deleteFile " + path );
		db.beginTransaction();
		try
		{
			int rows = db.delete( "device_mapping", "deviceKey = ?", new String[]{ path } );
			if( rows > 0 )
			{
				Logger.debug( TAG, "Device deleted: " + path );
				reloadDevices();
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

		// Files of a removed device drop out of list queries through the device join, so the files
		// broadcast lets views recount.
		broadcastFilesChanged( null );
		broadcastDevicesChanged( new HashSet(Arrays.asList(path))  );
	}
	
	/**
	 * Reads every device row by column name into DeviceFolder objects, in table order.
	 */
	private static List readAllDevices( SQLiteDatabase db )
	{
		List results = new ArrayList();
		Cursor cursor = db.query("device_mapping", null, null, null, null, null, null );
		try
		{
			while (cursor.moveToNext())
			{
				DeviceFolder df = new DeviceFolder( cursor.getString(cursor.getColumnIndex("deviceKey")),
													cursor.getString(cursor.getColumnIndex("deviceName")),
													cursor.getString(cursor.getColumnIndex("deviceType")),
													cursor.getString(cursor.getColumnIndex("deviceDatafolder")),
													cursor.getString(cursor.getColumnIndex("deviceLastseen")));
				df.setCategory( cursor.getString(cursor.getColumnIndex("deviceCategory")) );
				df.setModel( cursor.getString(cursor.getColumnIndex("deviceModel")) );
				df.setPlatform( cursor.getString(cursor.getColumnIndex("devicePlatform")) );
				results.add( df );
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return results;
	}

	/**
	 * Loads all type 2 rows, newest first. getBackupPointRowIds relies on that order when it
	 * builds its arrays.
	 */
	private static List readBackupFiles( SQLiteDatabase db )
	{
		List result = new ArrayList();
		StringBuilder query = new StringBuilder("SELECT ")
				.append(TextUtils.join(",", fileColumns))
				.append(" FROM files WHERE ")
				.append("type = 2")
				.append(" ORDER BY ").append("creationDate DESC");
		Cursor cursor = db.rawQuery( query.toString(), null );
		try
		{
			while (cursor.moveToNext())
			{
				try
				{
					result.add( readFileFromCursor( cursor ) );
				}
				catch (JSONException e)
				{
					// The catch sits inside the loop, so a row that fails to deserialize is
					// skipped and the rest are still read.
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
		return result;
	}

	
	/**
	 * The id is matched against deviceId, the column that insertDevice fills with getEncodedKey.
	 */
	public static DeviceFolder getDeviceById( String didEncoded, SQLiteDatabase db )
	{
		return queryDevice(didEncoded, null, db);
	}


	public static DeviceFolder getDeviceByDataFolder( String dataFolder, SQLiteDatabase db )
	{
		return queryDevice(null, dataFolder, db);
	}

	/**
	 * Looks up one device by encoded id or, when id is null, by data folder. Passing both nulls
	 * fails the assertion before any cursor is used. Only the first matching row is returned; null
	 * means no match.
	 */
	private static DeviceFolder queryDevice( String id, String dataFolder, SQLiteDatabase db )
	{
		Cursor cursor = null;
		DeviceFolder device = null;

		if ( id != null )
		{
			cursor = db.query("device_mapping", null, "deviceId = ?", new String[]{ id }, null, null, null);
		}
		else if ( dataFolder != null )
		{
			cursor = db.query("device_mapping", null, "deviceDatafolder = ?", new String[]{ dataFolder }, null, null, null);
		}
		else
		{
			Assert.fail("No search parameter.");
		}

		try
		{
			if (cursor.moveToFirst())
			{
				device = new DeviceFolder( cursor.getString(cursor.getColumnIndex("deviceKey")),
										   cursor.getString(cursor.getColumnIndex("deviceName")),
										   cursor.getString(cursor.getColumnIndex("deviceType")),
										   cursor.getString(cursor.getColumnIndex("deviceDatafolder")),
										   cursor.getString(cursor.getColumnIndex("deviceLastseen")));
				device.setCategory( cursor.getString(cursor.getColumnIndex("deviceCategory")) );
				device.setModel( cursor.getString(cursor.getColumnIndex("deviceModel")) );
				device.setPlatform( cursor.getString(cursor.getColumnIndex("devicePlatform")) );
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return device;
	}


	/* Returns true if the list row was written. */
	private static boolean insertFsioList( ListInfo li, SQLiteDatabase db, Set listsChanged )
	{
		// Writes one list row with CONFLICT_REPLACE and adds its key to listsChanged on success.
		// SQL errors are rethrown so a surrounding batch rolls back; other failures, including a
		// null key, return false.
		boolean retval = false;
		try
		{
			Assert.assertNotNull(li.getKey());
			ContentValues insertion = new ContentValues();
			insertion.put("listKey", li.getKey() );
			insertion.put("listName", li.getName());
			insertion.put("createdDate", li.getCreatedDate().getTime());

			long rowId = db.insertWithOnConflict("list_mapping", null, insertion, SQLiteDatabase.CONFLICT_REPLACE);

			if (rowId == -1)
			{
				Logger.error(TAG, "Failed to insert fsio lis " + li.getName() + " : " + li.getKey());
			}
			else
			{
				Logger.debug(TAG, "Inserted fsio list " + li.getName() + " : " + li.getKey());
				retval = true;
				listsChanged.add( li.getKey() );
			}
		}
		catch (SQLException e)
		{
			throw e;
		}
		catch (Throwable ignored)
		{
			ignored.printStackTrace();
		}

		return retval;
	}

	/**
	 * Deletes only the list_mapping row; its list_item_mapping rows are not touched here.
	 */
	public static void deleteFsioList( String listKey, SQLiteDatabase db )
	{
		Logger.debug( TAG, "delete Fsio list " + listKey);
		db.beginTransaction();
		try
		{
			int rows = db.delete( "list_mapping", "listKey = ?", new String[]{ listKey } );
			if( rows > 0 )
			{
				Logger.debug( TAG, "List deleted: " + listKey );
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

		broadcastFilesChanged( null );
		broadcastFsioListsChanged( new HashSet(Arrays.asList(listKey))  );
	}

	/**
	 * Sets markedDeleted to 1 for the given list item ids, bound as strings. getListItemRowIds and
	 * countListItems then leave those items out. Errors are printed and the transaction ends
	 * without committing.
	 */
	public static void markListItemsForDeletion(List itemMarkedForDeletion,SQLiteDatabase db)
	{
		boolean markedForDeletion = true;
		db.beginTransaction();
		try
		{
			StringBuilder selection = new StringBuilder();
			boolean first = true;
			Logger.debug( TAG, "Mark list items for deletion. Count: " + itemMarkedForDeletion.size());
			selection.append("listItemId IN (");
			String[] whereArgs = new String[itemMarkedForDeletion.size()];
			for( int i = 0; i<itemMarkedForDeletion.size(); i++ )
			{
				if( first )
				{
					selection.append("?");
					first = false;
				}
				else
				{
					selection.append(",?");
				}
				whereArgs[i] = String.valueOf( itemMarkedForDeletion.get( i ) );
			}
			selection.append(")");
			ContentValues values = new ContentValues();
			values.put("markedDeleted", markedForDeletion ? 1 : 0);
			db.update("list_item_mapping", values, selection.toString(), whereArgs);
			db.setTransactionSuccessful();
			broadcastFilesChanged(null);
		}
		catch (Throwable ignored)
		{
			ignored.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
	}

	public static Set getListItemsMarkedForDeletion( SQLiteDatabase db )
	{
		Set result = new HashSet();
		Cursor c = null;
		c = db.query( "list_item_mapping",new String[]{"listKey","listItemId"}, "markedDeleted = 1", null, null, null, null );
		try
		{
			while (c.moveToNext())
			{
				// Builds "<listKey>/items/<listItemId>", whose last segment is the numeric id that
				// insertFileRow parses back out of a relation path.
				result.add( c.getString( 0 ) +"/items/" + c.getString( 1 )  );
			}
		}
		finally
		{
			c.close();
		}
		return result;
	}

	/**
	 * Resets markedDeleted to 0, for every list item when itemIds is null or for the listed ids
	 * otherwise. Counts are cleared through broadcastFilesChanged.
	 */
	public static void clearListItemDeletionFlags(List itemIds, SQLiteDatabase db )
	{
		db.beginTransaction();
		try
		{
			ContentValues values = new ContentValues();
			values.put("markedDeleted", 0);
			if( itemIds == null )
			{
				Logger.debug( TAG, "clearFsioListItemMarkedForDeletionStates: ALL" );
				db.update( "list_item_mapping", values, null, null );
			}
			else
			{
				Logger.debug( TAG, "clear fsio list items deletion flag. Count: " + itemIds.size() );
				StringBuilder selection = new StringBuilder();
				boolean firstItem = true;
				selection.append( "listItemId IN (" );
				String[] whereArgs = new String[itemIds.size()];
				for( int i = 0; i < itemIds.size(); i++ )
				{
					if( firstItem )
					{
						selection.append( "?" );
						firstItem = false;
					}
					else
					{
						selection.append( ",?" );
					}
					whereArgs[i] = String.valueOf( itemIds.get( i ) );
				}
				selection.append( ")" );
				db.update( "list_item_mapping", values, selection.toString(), whereArgs );
			}
			db.setTransactionSuccessful();
			broadcastFilesChanged(null);
		}
		catch (Throwable ignored)
		{
			ignored.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Flags whole lists with markedDeleted 1, using the keys directly as bound arguments.
	 * getListRowIds then skips those lists.
	 */
	public static void markListsForDeletion( String[] keys,SQLiteDatabase db)
	{
		boolean markedForDeletion = true;
		db.beginTransaction();
		try
		{
			StringBuilder selection = new StringBuilder();
			boolean first = true;
			Logger.debug( TAG, "Mark for deletion: " + Arrays.toString(keys) );
			selection.append("listKey IN (");
			for( int i = 0; i<keys.length; i++ )
			{
				if( first )
				{
					selection.append("?");
					first = false;
				}
				else
				{
					selection.append(",?");
				}
			}
			selection.append(")");
			ContentValues values = new ContentValues();
			values.put("markedDeleted", markedForDeletion ? 1 : 0);
			db.update("list_mapping", values, selection.toString(), keys);
			db.setTransactionSuccessful();
			broadcastFilesChanged(null);
			broadcastFsioListsChanged( new HashSet(Arrays.asList(keys))  );
		}
		catch (Throwable ignored)
		{
			ignored.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
	}

	public static Set getListsMarkedForDeletion( SQLiteDatabase db )
	{
		Set result = new HashSet();
		Cursor c = null;
		c = db.query( "list_mapping",new String[]{"listKey"}, "markedDeleted = 1", null, null, null, null );
		try
		{
			while (c.moveToNext())
			{
				result.add( c.getString( 0 )  );
			}
		}
		finally
		{
			c.close();
		}
		return result;
	}

	/**
	 * Resets list deletion flags, for all lists when listKeys is null. With null,
	 * broadcastFsioListsChanged receives null and sends nothing.
	 */
	public static void clearListDeletionFlags(String[] listKeys,SQLiteDatabase db )
	{
		db.beginTransaction();
		try
		{
			ContentValues values = new ContentValues();
			values.put("markedDeleted", 0);
			if( listKeys == null )
			{
				Logger.debug( TAG, "clearMarkedForDeletionStates: ALL" );
				db.update( "list_mapping", values, null, null );
			}
			else
			{
				Logger.debug( TAG, "clear fsio lists deletion flag: " + Arrays.toString( listKeys ) );
				StringBuilder selection = new StringBuilder();
				boolean firstFile = true;
				selection.append( "listKey IN (" );
				for( int i = 0; i < listKeys.length; i++ )
				{
					if( firstFile )
					{
						selection.append( "?" );
						firstFile = false;
					}
					else
					{
						selection.append( ",?" );
					}
				}
				selection.append( ")" );
				db.update( "list_mapping", values, selection.toString(), listKeys );
			}
			db.setTransactionSuccessful();
			broadcastFilesChanged(null);
			broadcastFsioListsChanged(listKeys == null ? null : new HashSet(Arrays.asList(listKeys)));
		}
		catch (Throwable ignored)
		{
			ignored.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Reads lists in listOrderClause order, built-ins first. When collections are disabled, this
	 * also means at most three rows.
	 */
	public static ArrayList readAllLists( SQLiteDatabase db )
	{
		ArrayList results = new ArrayList();
		Cursor cursor = db.query("list_mapping", DatabaseSchema.listMappingColumns, null, null, null, null, listOrderClause );
		try
		{
			while (cursor.moveToNext())
			{
				results.add( readListRow( cursor ) );
			}
		}
		catch (JSONException e)
		{
			Logger.debug( TAG, "Failure deserializing media object ", e );
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return results;
	}

	/* Row ids of the lists not marked for deletion; the favorite lists are
	 * left out unless requested.
	 */
	public static long[] getListRowIds( SQLiteDatabase db, boolean showFavorites )
	{
		// Returns null rather than an empty array when no list qualifies. Lists with markedDeleted
		// 1 or 2 are skipped. With showFavorites false, the built-in keys are excluded as escaped
		// literals.
		long[] ids = null;
		db.beginTransaction();
		StringBuilder query = new StringBuilder("markedDeleted IS NOT 1 AND markedDeleted IS NOT 2");

		if (!showFavorites)
		{
			query.append(" AND listKey NOT IN (");
			for (String key : favoriteFolders)
			{
				query.append(DatabaseUtils.sqlEscapeString(key))
						.append(",");
			}
			// Removes the comma after the last key.
			query.deleteCharAt(query.length() - 1);
			query.append(")");
		}
		Cursor crs = null;
		try
		{
			// listOrderClause can carry a LIMIT, which caps this result as well, even when the
			// built-ins are excluded.
			crs = db.query( "list_mapping", new String[] { "rowid" }, query.toString(), null, null, null, listOrderClause );

			int numResults = crs.getCount();
			if ( numResults > 0 )
			{
				ids = new long[numResults];
				int fetchPos = 0;

				while (crs.moveToNext())
				{
					ids[fetchPos] = crs.getLong(0);
					fetchPos++;
				}
				// The transaction is marked successful only when rows exist. It holds only a read,
				// so ending it otherwise changes nothing.
				db.setTransactionSuccessful();
			}
		}
		finally
		{
			if (crs != null)
			{
				crs.close();
			}
			db.endTransaction();
		}
		return ids;
	}

	/**
	 * The rowids are joined into the SQL text, so each element's toString must be a number.
	 */
	public static Set readListsByRowIds( Set rawIds, SQLiteDatabase db )
	{
		Set results = new HashSet();
		String selection = "rowid IN (" + TextUtils.join(",", rawIds) + ")";
		Cursor cursor = db.query("list_mapping", DatabaseSchema.listMappingColumns, selection, null, null, null, null );
		try
		{
			while (cursor.moveToNext())
			{
				results.add( readListRow( cursor ) );
			}
		}
		catch (JSONException e)
		{
			Logger.debug( TAG, "Failure deserializing media object ", e );
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return results;
	}

    /**
     * rowid is unique, so at most one row is read; null means no such list.
     */
    public static ContentMedia readListByRowId( long rawId, SQLiteDatabase db )
    {
        ContentMedia retval = null;
        String selection = "rowid = " + rawId;
        Cursor cursor = db.query("list_mapping", DatabaseSchema.listMappingColumns, selection, null, null, null, null );
        try
        {
            while (cursor.moveToNext())
            {
                retval = readListRow( cursor );
            }
        }
        catch (JSONException e)
        {
            Logger.debug( TAG, "Failure deserializing media object ", e );
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return retval;
    }

	/**
	 * Reads positions 0 to 3 of DatabaseSchema.listMappingColumns as name, parent, created date
	 * and deletion flag, and needs a column named rowid. A flag of 1 or 2 sets selected. The
	 * list's rowid becomes its base time.
	 */
	private static ContentMedia readListRow( Cursor cursor ) throws JSONException
	{
		ContentMedia retval;

		String name = cursor.getString(0);
		String parent = cursor.getString(1);
		long  createdDate = cursor.getLong(2);

		retval = new ContentMedia( name, parent, new Date(createdDate));
		int isSelectedFlag = cursor.getInt(3);
		retval.setSelected(isSelectedFlag == 1 || isSelectedFlag == 2);
		long baseTime = cursor.getLong(cursor.getColumnIndex("rowid"));
		retval.setBaseTime(baseTime);
		retval.fetchState = 1;
		return retval;
	}



	/**
	 * Only rows flagged 1 are returned; rows flagged 2 are not.
	 */
	public static Set getFilesMarkedForDeletion( SQLiteDatabase db )
    {
        Set result = new HashSet();
        Cursor crs = db.query( "files", new String[] { "parent", "name" }, "markedfordeletion = 1", null, null, null, null );
        try
        {
            while ( crs.moveToNext() )
            {
                result.add(joinPath( crs.getString( 0), crs.getString( 1 ) ));
            }
        }
        finally
        {
            if ( crs != null )
            {
                crs.close();
            }
        }
        return result;
    }

    private static String joinPath( String head, String tail )
    {
        return head + "/" + tail;
    }

    public static void markFilesForDeletion( String[] paths, SQLiteDatabase db )
	{
		setMarkedForDeletion( paths, db, 1 );
	}

	/**
	 * Accepts only 0, 1 or 2. A bad value fails the assertion before the transaction starts, so it
	 * propagates to the caller. buildFileQuery keeps only rows whose flag IS NULL, so any of these
	 * values hides the file from list queries.
	 */
	public static void setMarkedForDeletion( String[] paths, SQLiteDatabase db, int markedForDeletion)
	{
		Assert.assertTrue("Invalid value for 'marked for deletion': " + markedForDeletion, markedForDeletion == 1 || markedForDeletion == 0 || markedForDeletion == 2 );
		db.beginTransaction();
		try
		{
			Logger.debug( TAG, "setMarkedForDeletion: " + Arrays.toString( paths ) );
			StringBuilder selection = new StringBuilder("parent || '/' || name IN (");
			boolean firstFile = true;
			for( int i = 0; i < paths.length; i++ )
			{
				if( firstFile )
				{
					selection.append( "?" );
					firstFile = false;
				}
				else
				{
					selection.append(",?");
				}
			}
			selection.append(")");
			ContentValues values = new ContentValues();
			values.put("markedfordeletion", markedForDeletion);
			db.update( "files", values, selection.toString(), paths );
			db.setTransactionSuccessful();
			broadcastFilesChanged( null );
		}
		catch (Throwable ignored)
		{
			ignored.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
	}

	public static void setStarredStatus( String filePath, boolean isStarred, SQLiteDatabase db )
	{
		try
		{
			db.beginTransaction();

			ContentMedia file = getFileByPath(filePath, db);

			// A missing file or missing user metadata makes one of these calls throw. The
			// Throwable handler logs it, and the transaction ends without writing.
			JSONObject userMetadata = new JSONObject(file.getUserMetadata());

			userMetadata.remove( "starred" );

			if (isStarred)
			{
				userMetadata.put("starred", "true");
			}
			else
			{
				userMetadata.put("starred", "false");
			}

			Logger.debug( TAG, "setStarredStatus: " + filePath );
			StringBuilder selection = new StringBuilder("parent || '/' || name = ?");

			ContentValues values = new ContentValues();
			values.put("userMetadata", userMetadata.toString());

			db.update( "files", values, selection.toString(), new String[]{filePath} );
			db.setTransactionSuccessful();
			Set starredFileIds = new HashSet();
			// The value from getEffectiveTime is queued as the changed id for the delayed
			// notification.
			starredFileIds.add( file.getEffectiveTime() );
			Handler h = ((SyncApplication) SyncApplication.getAppContext()).getHandler();
			// Debounce: each call cancels the pending run, adds its id to the shared set, and
			// re-posts 100 ms later. A burst of starring is therefore handled by one run carrying
			// all the queued ids.
			h.removeCallbacks( starredNotifier );
			starredPendingIds.addAll( starredFileIds );
			h.postDelayed(starredNotifier, 100);
		}
		catch (Throwable e)
		{
			Logger.error( TAG, e.getMessage() );
		}
		finally
		{
			db.endTransaction();
		}

	}

    final static Set starredPendingIds = new HashSet(); // Row ids waiting for the starred status broadcast

	/* Suppress too frequent starring notifications. */
	private static ClearRunnable starredNotifier = new ClearRunnable();


	/**
	 * Puts NULL back into markedfordeletion, for all files when paths is null or for the given
	 * "parent/name" paths otherwise, so the files show in list queries again.
	 */
	public static void clearFilesMarkedForDeletion( String[] paths, SQLiteDatabase db )
	{
		db.beginTransaction();
		try
		{
			ContentValues values = new ContentValues();
			// NULL, not 0: the list queries keep only rows whose flag IS NULL.
			values.putNull("markedfordeletion");
			if( paths == null )
			{
				Logger.debug( TAG, "clearMarkedForDeletionStates: ALL" );
				db.update( "files", values, null, null );
			}
			else
			{
				Logger.debug( TAG, "clearMarkedForDeletionStates: " + Arrays.toString( paths ) );
				StringBuilder selection = new StringBuilder("parent || '/' || name IN (");
				boolean firstFile = true;
				for( int i = 0; i < paths.length; i++ )
				{
					if( firstFile )
					{
						selection.append( "?" );
						firstFile = false;
					}
					else
					{
						selection.append(",?");
					}
				}
				selection.append(")");

				db.update( "files", values, selection.toString(), paths );
			}
			db.setTransactionSuccessful();
			broadcastFilesChanged(null);
		}
		catch (Throwable ignored)
		{
			ignored.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
	}

    /**
     * Returns fetched files (metadataState 1) with a positive offlinestate. The bound strings are
     * compared under the columns' affinity. readFileFromCursor carries offlinestate into
     * displayMode.
     */
    public static Set getOfflineFiles( SQLiteDatabase db )
    {
        Set offlineFiles = new HashSet();
        Cursor crs = db.query( "files",
                fileColumns,
                "offlinestate > ? AND metadataState = ?",
                new String[]{"0", String.valueOf(1)},
                null,
                null,
                null );

        try
        {
            while ( crs.moveToNext() )
            {
                offlineFiles.add( SyncDatabase.readFileFromCursor( crs ) );
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if ( crs != null )
            {
                crs.close();
            }
        }
        return offlineFiles;
    }

	/**
	 * Updates one row by unique id and then resolves its rowid so views get a targeted change
	 * broadcast.
	 */
	public static void setOfflineState( String uniqueFileKey, int state, SQLiteDatabase db )
	{
		db.beginTransaction();
		try
		{
			Logger.debug(TAG, "setOfflineState, id: " + uniqueFileKey + ", state: " + state);

			ContentValues values = new ContentValues();
			values.put("offlinestate", state);

			db.update( "files", values, "id = ?", new String[]{ uniqueFileKey }  );
			db.setTransactionSuccessful();
			Set changedIds = new HashSet();
			changedIds.add( uniqueFileKey );
			notifyChangedByIds(changedIds, db);
		}
		catch (Throwable ignored)
		{
			Logger.error( TAG,  "offline state update failed: " + ignored);
		}
		finally
		{
			db.endTransaction();
		}

	}

	/**
	 * Inserts with CONFLICT_REPLACE and returns what insertWithOnConflict reports: the new rowid,
	 * or -1 on failure.
	 */
	private static Long insertRow( String table, ContentValues row, SQLiteDatabase db )
	{
		Long retval;
		Assert.assertNotNull( table );
		Assert.assertFalse( db.isReadOnly() );

		try
		{
			long rowId = db.insertWithOnConflict( table, null, row, SQLiteDatabase.CONFLICT_REPLACE );

			retval = rowId;
		}
		catch ( SQLException e )
		{
			throw e;
		}

		return retval;
	}

	/**
	 * Update-or-insert keyed by the id column, returning the rowid of the stored row. Updating
	 * first keeps the existing rowid, which views use to identify rows.
	 */
	private static Long upsertFile( String table, String uniqueKey, ContentValues row, SQLiteDatabase db )
	{
		Long retval = null;
		Cursor idCrs = null;

		Assert.assertNotNull( table );
		Assert.assertFalse( db.isReadOnly() );

		try
		{
			// Only the keys present in row are updated, so columns the caller left out keep their
			// stored values.
			int changed = db.update( table, row, "id = ?", new String[]{uniqueKey} );
			if( changed == 0 )
			{
				retval = insertRow( table, row, db );
			}
			else
			{
				// The id should match at most one row; a second match fails this assertion.
				Assert.assertFalse( changed > 1 );
				idCrs = db.rawQuery( "SELECT rowid FROM files WHERE id = " + DatabaseUtils.sqlEscapeString( uniqueKey ), null );
				if( idCrs.moveToFirst() )
				{
					retval = idCrs.getLong( 0 );
				}
			}
		}
		catch ( SQLException e )
		{
			throw e;
		}
		finally
		{
			if( idCrs != null )
			{
				idCrs.close();
			}
		}
		return retval;
	}


    /**
     * Rebuilds a ContentMedia from a row laid out in fileColumns order. The cursor must be
     * positioned on a row. The column count tells plain file rows (33) from list item rows (34).
     */
    private static ContentMedia readFileFromCursor( Cursor cursor ) throws JSONException
    {
        ContentMedia retval = null;
        long metadataUpdateTime = System.currentTimeMillis();

        String[] shareCodes = readShareCodes( cursor );
        String userMetadata = cursor.getString( 13 );
        String fileName = cursor.getString( 1 );
        String fileEtag = cursor.getString( 14 );
        long fileSize = cursor.getLong( 15 );
        long creationDate = cursor.getLong( 9 );
        // Index 10 is uploadDate, which insertFileRow fills from accessedDate; it is passed here
        // as the modified date.
        long modifiedDate = cursor.getLong( 10 );
        long fileVersion = cursor.getLong( 16 );
        String smallPreviewKey = cursor.getString( 23 );
        String mediumPreviewKey = cursor.getString( 24 );
        String largePreviewKey = cursor.getString( 25 );
        String parent = cursor.getString( 3 );
        String path = joinPath( parent, fileName );
        int updateAttemptCount = cursor.getInt( 27 );
        long nextUpdateTime = cursor.getLong( 28 );
        int type = cursor.getInt( 5 );
		// Index 0 is format, the lowercased etag written by insertFileRow, and it is passed as the
		// mime type.
		String mimeType = cursor.getString( 0 );

		retval = new ContentMedia( path, fileName, new Date( creationDate ), new Date( metadataUpdateTime ),
					   new Date( modifiedDate ), null, shareCodes, null,
					   ContentType.fromCode( type ), mimeType, fileEtag, fileSize, fileVersion );
        retval.setPreviews( PreviewSize.fromKey( smallPreviewKey ), PreviewSize.fromKey( mediumPreviewKey ) );
		retval.setLargePreview( PreviewSize.fromKey( largePreviewKey ) );
        retval.fetchState = cursor.getInt( 6 );
		// Index 30 is offlinestate.
		retval.displayMode = cursor.getInt( 30 );

		long baseTime = cursor.getLong( 26 );
		retval.setBaseTime( baseTime );

        Assert.assertTrue(!cursor.isBeforeFirst() && !cursor.isAfterLast());

        String album = cursor.getString( 18 );
        String artist = cursor.getString( 22 );
        // Index 19 is pageCount, which insertFileRow fills from the file info's trackNumber.
        Integer trackNumber = cursor.getInt( 19 );
        Double duration = 0.00;
        String durationTime = cursor.getString( 17 );
        // duration is read as text and parsed, so a null or empty column gives 0.0. A non-numeric
        // value throws NumberFormatException.
        if( durationTime != null && durationTime.length() > 0 )
        {
            duration = Double.parseDouble( durationTime );
        }
        // A NULL drm column reads as 0, so unknown availability becomes false.
        Boolean available = cursor.getInt( 32 ) != 0;
        String location = cursor.getString( 20 );
        String title = cursor.getString( 21 );
        Long contentLength = cursor.getLong( 15 );
		retval.setFileInfo( new FileInfo( null, album, artist, null, trackNumber, duration, available, location, title, contentLength ) );

		retval.setMetadataState( updateAttemptCount, nextUpdateTime );

        int selected = cursor.getInt(7);
        retval.setSelected(selected == 1 || selected == 2);
        if( userMetadata != null && userMetadata.length() > 0 )
        {
            retval.setUserMetadata( userMetadata );
        }

		retval.devicePath = cursor.getString( 31 );
		// For a device folder, the matching device is looked up by data folder in the primary
		// database. That is one extra query per such row.
		if (retval.isDeviceFolder())
		{
			retval.folderInfo = queryDevice( null, retval.devicePath, ((SyncApplication) SyncApplication.getAppContext()).getPrimaryDatabase() );
		}

		int visibilityCode = cursor.getInt(8);
		retval.visibility_ = visibilityCode == 0 ? Visibility.VISIBLE : Visibility.HIDDEN;

		// Only getListItemFiles and getFileByListItemId add the 34th column, listItemId.
		if( cursor.getColumnCount() == 34 )
		{
			retval.setVersionTime(cursor.getLong(33));
		}
        return retval;
    }

    /**
     * Returns the row count for the same conditions as the id query, taking it from countCache
     * when the exact query text has been seen before. A hit costs no database access, so the
     * result can only be as fresh as the last cache clear.
     */
    private static int countFiles( SQLiteDatabase db, String path, boolean descending, List<Summarizable> filters )
	{
		String query = descending ? buildFileQuery("count(*)", path, -1, filters, null, null) : buildFileQuery("count(*)", path, 1, filters, null, null);
		int cnt = 0;
		Integer cachedCount = (Integer)countCache.get( query );
		if ( cachedCount != null )
		{
			cnt = cachedCount;
			Logger.debug( TAG, "Cached count exists: " + cnt);
		}
		else
		{
			SQLiteStatement crs = db.compileStatement(query);
			try
			{
				long value = crs.simpleQueryForLong();
				cnt = (int) value;
				countCache.put( query, cnt );
			}
			finally
			{
				crs.close();
			}
		}
		return cnt;
	}

	/* Render count of list items in selected list. */
	private static int countListItems( SQLiteDatabase db, String path )
	{
		// The path argument is a list key. The query mirrors getListItemRowIds so both agree on
		// the row count, and the result shares countCache with countFiles.
		String query = buildFileQuery("count(*)", null, -1, null, "list_item_mapping.markedDeleted IS NOT 1 AND markedDeleted IS NOT 2", path);
		int cnt = 0;
		Integer cachedCount = (Integer)countCache.get( query );
		if ( cachedCount != null )
		{
			cnt = cachedCount;
			Logger.debug( TAG, "Cached count exists: " + cnt);
		}
		else
		{
			SQLiteStatement crs = db.compileStatement(query);
			try
			{
				long value = crs.simpleQueryForLong();
				cnt = (int) value;
				countCache.put( query, cnt );
			}
			finally
			{
				crs.close();
			}
		}
		return cnt;
	}

	/**
	 * orderDir 0 adds type = 0, so only folder rows are counted. The result is not cached.
	 */
	public static int countFilesCompiled( SQLiteDatabase db, String rootSearchPath, List extraFilters )
	{
		String query = buildFileQuery("count(*)", rootSearchPath, 0 , extraFilters, null, null);
		long value = 0;
		SQLiteStatement crs = db.compileStatement(query);
		try
		{
			value = crs.simpleQueryForLong();
		}
		finally
		{
			crs.close();
		}
		return (int)value;
	}
	
	/**
	 * Assembles a SELECT over files joined to device_mapping, and to list_item_mapping when
	 * listKey is given. It adds filter, parent, type, deletion, position, hidden and device
	 * conditions, then the sort. orderDir -1 means no type filter; any other value is matched
	 * against the type column.
	 */
	private static String buildFileQuery( String columns, String rootSearchPath, int orderDir, List extraFilters, String listItemFilter, String listKey )
	{
		StringBuilder sb = new StringBuilder();
		String webPath = SearchFilters.applyWebFilter( rootSearchPath );
		StringBuilder sorting = new StringBuilder();

		sorting.append(" ORDER BY ");

		// The devices folder sorts by device name, list items by rank, and other views by date.
		// With orderDir -1, type ASC first places folders (0) before files (1) and backup points
		// (2).
		if( webPath != null && webPath.equals( "/me/files/devices" ) )
		{
			sorting.append("deviceName COLLATE NOCASE ASC");
		}
		else if ( listKey != null )
		{
			sorting.append("rank ASC");
		}
		else
		{
			if( orderDir == -1 )
			{
				sorting.append("type ASC,");
				sorting.append("creationDate DESC");
			}
			else
			{
				sorting.append("creationDate DESC ");
			}
		}

		// The join through dataFolder = deviceDatafolder drops file rows with no visible matching
		// device, and returns a file once per matching device row.
		sb.append( "SELECT " ).append( columns ).append( " FROM files,device_mapping" );

		if ( listKey != null )
		{
			sb.append( ",list_item_mapping" );
		}

		sb.append( WHERE_KEYWORD );

		if ( listKey != null )
		{
			sb.append( "itemId = id AND listKey = " ).append( DatabaseUtils.sqlEscapeString( listKey ) )
					.append( AND_KEYWORD );
		}

		StringBuilder validFiltersSb = new StringBuilder();
		boolean haveFilters = false;
		// Each filter appends its SQL to a fresh builder. Empty summaries add no AND, and the
		// group is used only if some summary is non-empty. For example, summaries "x", "" and "y"
		// give "(x AND y) AND ".
		if( extraFilters != null && !extraFilters.isEmpty() )
		{
			StringBuilder summary;
			validFiltersSb.append("(");
			for( Iterator it = extraFilters.iterator(); it.hasNext(); )
			{
				Summarizable filter = ( Summarizable )it.next();
				summary = new StringBuilder();
				filter.appendSummary( summary );
				if( haveFilters && summary.length() > 0 )
				{
					validFiltersSb.append( AND_KEYWORD );
				}
				validFiltersSb.append( summary );
				if( summary.length() > 0 )
				{
					haveFilters = true;
				}
			}
			validFiltersSb.append( ") AND " );
		}

		if( haveFilters )
		{
			sb.append(validFiltersSb.toString());
		}

		// With no web path, the query spans every parent from the devices folder down, so files of
		// all devices are included.
		if( webPath == null || webPath.length() == 0 )
		{
			String concreteDevices = DatabaseUtils.sqlEscapeString( "/me/files/devices" );
			Assert.assertTrue( "homefolder not valid: " + concreteDevices, concreteDevices.endsWith( "devices'" ) );
			// Query all devices: 'devicet' sorts right after every 'devices' prefix, which bounds the range.
			String cutoff = concreteDevices.replace( "devices", "devicet" );
			sb.append( "(parent >= ")
					.append(concreteDevices)
					.append( AND_KEYWORD )
					.append( "parent < " ).append( cutoff ).append( ")" );
		}
		else
		{
			// An exact parent match returns only the folder's direct children, not deeper levels.
			sb.append( "parent = " ).append( DatabaseUtils.sqlEscapeString( webPath ) );
		}

		// orderDir 1 keeps only type 1 rows and 0 only folders; -1 adds no type condition.
		if( orderDir != -1 )
		{
			sb.append( AND_KEYWORD ).append( "type = " ).append( orderDir );
		}

		// Any non-NULL deletion flag (0, 1 or 2) hides the row, as does a non-zero av_status.
		sb.append( AND_KEYWORD ).append("markedfordeletion IS NULL AND ");
		sb.append("av_status").append(" = 0");

		if( !SyncDatabase.isShowHiddenFiles() )
		{
			sb.append( AND_KEYWORD );
			sb.append("hidden_on_device").append( " = 0 " );
		}
		if( listItemFilter != null )
		{
			sb.append( AND_KEYWORD ).append( listItemFilter );
		}

		sb.append( AND_KEYWORD ).append("dataFolder").append(" = ").append("deviceDatafolder").append(AND_KEYWORD)
				.append("deviceHidden").append(" = 0 ");


		// For example, if applyWebFilter yields "/x", columns count(*), orderDir 1, no filters and
		// hidden files off, the result reads: SELECT count(*) FROM files,device_mapping WHERE
		// parent = '/x' AND type = 1 AND markedfordeletion IS NULL AND av_status = 0 AND
		// hidden_on_device = 0 AND dataFolder = deviceDatafolder AND deviceHidden = 0 ORDER BY
		// creationDate DESC.
		sb.append( sorting.toString() );

		return sb.toString();
	}

	/**
	 * Decodes the JSON array that insertFileRow writes to shareCodes; a NULL column gives an empty
	 * array. Invalid JSON throws from the JSONArray constructor to the caller. An element that
	 * fails to read is logged, and the remaining slots stay null.
	 */
	private static String[] readShareCodes( Cursor cursor ) throws JSONException
	{
		String[] fileShareFlags = new String[0];
		String shareCodes = cursor.getString( 11 );
		if( shareCodes != null )
		{
			JSONArray jsonArray = new JSONArray( shareCodes );
			fileShareFlags = new String[jsonArray.length()];
			try
			{
				for( int i = 0; i < fileShareFlags.length; i++ )
				{
					fileShareFlags[i] = jsonArray.getString( i );
				}
			}
			catch ( Exception e)
			{
				Logger.warn( TAG, "error: " + fileShareFlags.length + " " + Arrays.toString( fileShareFlags ) +  " " + jsonArray.toString(), e);
			}
		}

		return fileShareFlags;
	}

	/**
	 * These are compile-time constants, so buildFileQuery above can use them regardless of where
	 * they are declared.
	 */
	private static final String WHERE_KEYWORD = " WHERE ";
	private static final String AND_KEYWORD = " AND ";

    /**
     * Runs each schema statement on its own; a failure, for example an existing table, is printed
     * and the remaining statements still run.
     */
    public static void createTables( SQLiteDatabase db )
    {
        Logger.debug(TAG, "creating tables");
        for( String sqlStatement : DatabaseSchema.createTableStatements )
        {
            try
            {
                db.execSQL( sqlStatement );
            }
            catch( SQLException ignored )
            {
                ignored.printStackTrace();
            }
        }
    }

    public static void createIndexes( SQLiteDatabase db )
    {
        Logger.debug(TAG, "creating indexes");
        for( String sqlStatement : DatabaseSchema.createIndexStatements )
        {
            try
            {
                Logger.debug( TAG, "create index: " + sqlStatement );
                db.execSQL( sqlStatement );
            }
            catch( SQLException ignored )
            {
                ignored.printStackTrace();
            }
        }
    }

	/**
	 * Creates the three built-in lists, each with its key as its name and a created date of time
	 * 0. CONFLICT_REPLACE means calling this again rewrites them instead of failing.
	 */
	public static void insertDefaultLists( SQLiteDatabase db )
	{
		db.beginTransaction();
		try
		{
			Date epoch = new Date( 0 );
			Set fsioListIds = new HashSet();
			SyncDatabase.insertFsioList( new ListInfo( "/locallist/favorites", "/locallist/favorites", epoch ), db, fsioListIds);
			SyncDatabase.insertFsioList( new ListInfo( "/locallist/shared", "/locallist/shared", epoch ), db, fsioListIds);
			SyncDatabase.insertFsioList( new ListInfo( "/locallist/offline", "/locallist/offline", epoch ), db, fsioListIds);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

    public static void dropIndexes( SQLiteDatabase db )
    {
        for(String sqlStatement :  DatabaseSchema.dropIndexStatements)
        {
            try
            {
                Logger.debug(TAG, "drop index: " + sqlStatement);
                db.execSQL(sqlStatement);
            }
            catch( Exception ignored )
            {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Drops each table in its own transaction, so one failure does not stop the rest. The count
     * and device caches are cleared after each table.
     */
    public static void dropTables( SQLiteDatabase db )
    {
        for(String tableName : DatabaseSchema.tableNames)
        {
            try
            {
                Assert.assertFalse(db.isReadOnly());
                db.beginTransaction();

                try
                {
                    db.execSQL("DROP TABLE IF EXISTS " + tableName);
                    db.setTransactionSuccessful();
                }
                catch ( SQLiteException ignored )
                {
                    Logger.warn( TAG, "drop table failed for: " + tableName, ignored );
                }
                finally
                {
                    db.endTransaction();
                }
                countCache.clear();
                devicesByDataFolder.clear();
            }
            catch( Exception ignored )
            {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Empties every table table by table, clears the caches, and then restores the built-in lists.
     * After a clear, list_mapping therefore still holds the three default keys.
     */
    public static void clearTables( SQLiteDatabase db )
    {
        for(String tableName : DatabaseSchema.tableNames)
        {
            try
            {
                Assert.assertFalse(db.isReadOnly());
                db.beginTransaction();

                try
                {
                    db.delete( tableName, null, null);
                    db.setTransactionSuccessful();
                }
                catch ( SQLiteException ignored )
                {
                    Logger.warn( TAG, "clear table failed for: " + tableName, ignored );
                }
                finally
                {
                    db.endTransaction();
                }
                countCache.clear();
                devicesByDataFolder.clear();
            }
            catch( Exception ignored )
            {
                ignored.printStackTrace();
            }
        }
        insertDefaultLists( db );
    }

	/**
	 * Serves the device from the in-memory map. On a miss, it reloads every device from the
	 * primary database and tries once more. A null path returns null. The debug line is written on
	 * every miss, even when the reload finds the device.
	 */
	public static DeviceFolder getDeviceByFolder(String webdavPath)
	{
		DeviceFolder retval = null;
		if ( webdavPath != null )
		{
			retval = (DeviceFolder)devicesByDataFolder.get(webdavPath);
			if ( retval == null )
			{
				reloadDevices();
				retval = (DeviceFolder)devicesByDataFolder.get(webdavPath);
				Logger.debug( TAG, "Device not found for a data folder from the db (is metadata update in progress?)!" );
			}
		}

		return retval;
	}

	/**
	 * Loads the map on first use, when it is empty, and returns the shared map itself, so callers
	 * see later reloads.
	 */
	public static Map getDevicesByFolder()
	{
		if ( devicesByDataFolder.size() == 0 )
		{
			reloadDevices();
		}

		return devicesByDataFolder;
	}

	/**
	 * Replaces the map contents from the primary database: it clears first and then refills, so
	 * entries for deleted devices disappear.
	 */
	private static void reloadDevices()
	{
		List devices = readAllDevices(((SyncApplication) SyncApplication.getAppContext()).getPrimaryDatabase() );
		devicesByDataFolder.clear();
		for( Object o: devices )
		{
			DeviceFolder dev = (DeviceFolder)o;
			devicesByDataFolder.put( dev.getDataFolder(), dev );
		}
	}

	/**
	 * Maps a data folder to the effective times of its backup point rows, newest first. It is
	 * built lazily by getBackupPointRowIds and dropped by deleteFileCached, and by insertEntries
	 * or insertMetadata when a batch contains a backup point.
	 */
	private static Map folderRowIdCache = new ConcurrentHashMap();

	/* Row ids of the backup point folders in the given data folder. */
	public static long[] getBackupPointRowIds( String currentDevicePath )
	{
		// Returns null for a null path, an unknown data folder, or any failure while building the
		// cache.
		long[] retval = null;
		if ( currentDevicePath == null )
		{
			return null;
		}
		try
		{
			// Rebuilds the cache only when it is empty. Every entry is grouped by its devicePath,
			// even though only currentDevicePath is returned, so later calls for other folders
			// need no query.
			if ( folderRowIdCache.size() == 0 )
			{
				long started = System.currentTimeMillis();
				List result = readBackupFiles(((SyncApplication) SyncApplication.getAppContext()).getPrimaryDatabase());
				folderRowIdCache.clear();
				for( Object o : result )
				{
					ContentMedia fm = (ContentMedia)o;
					String dataFolder = fm.devicePath;
					long[] folderIds = (long[])folderRowIdCache.get( dataFolder );
					if( folderIds == null || folderIds.length == 0 )
					{
						folderIds = new long[]{fm.getEffectiveTime()};
						folderRowIdCache.put( dataFolder, folderIds );
					}
					else
					{
						// Make sure we don't have duplicates.
						long backUpTime = fm.getEffectiveTime();
						boolean duplicate = false;
						// Linear scan for a repeated time. A new time is added by copying the
						// array one slot longer, which keeps the newest-first order from
						// readBackupFiles.
						for( long id : folderIds )
						{
							duplicate |= id == backUpTime;
						}
						if( !duplicate )
						{
							folderIds = Arrays.copyOf(folderIds, folderIds.length + 1);
							folderIds[folderIds.length - 1] = backUpTime;
							folderRowIdCache.remove( dataFolder );
							folderRowIdCache.put( dataFolder, folderIds );
						}
					}
				}
				Logger.debug(TAG, "Time spent updating runtime BU point cache in millis: " + (System.currentTimeMillis() - started));
			}

			retval = (long[])folderRowIdCache.get(currentDevicePath);
		}
		catch ( Exception e )
		{
		}

		// The array returned is the cached instance itself, so changing its elements changes the
		// cache.
		return retval;
	}

}
