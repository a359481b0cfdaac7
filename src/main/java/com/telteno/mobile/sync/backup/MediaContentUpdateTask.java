/*
 * Runs one scan of a media collection on AsyncTask's background thread for a MediaBackupObserver.
 * getMediaIds reads every _ID above the observer's stored latest id and stores the new highest
 * one. doInBackground then resolves each id to a file path with getMediaUri and hands the path to
 * BackupCacheManager together with a fresh MediaUploadCallback. Because the latest id is stored
 * before any file is queued, a later scan skips these ids even if queuing one of them does not
 * complete.
 */
package com.telteno.mobile.sync.backup;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.telteno.mobile.sync.backup.cache.BackupCacheManager;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.List;

final class MediaContentUpdateTask extends AsyncTask<Void, Void, Void>
{
  /**
   * Supplies the category, the context and the latest-id storage that the scan uses.
   */
  final MediaBackupObserver observer;
  
  MediaContentUpdateTask(MediaBackupObserver observer)
  {
    this.observer = observer;
  }
  
  @Override
  protected final Void doInBackground(Void... params)
  {
    Logger.debug(MediaBackupObserver.TAG, "MediaContentUpdateTask.doInBackground");
    for(int mediaId : this.getMediaIds())
    {
      // Ids below 0 are only logged. The query returns ids in descending order, so the highest id
      // is queued first.
      if(mediaId >= 0)
      {
        Uri mediaUri = this.getMediaUri(mediaId);
        Logger.debug(MediaBackupObserver.TAG, "Item to backup: " + mediaUri + " " + mediaId);
        if(mediaUri != null)
        {
          // Every "DCIM" in the path is lowercased before queuing, for example
          // "/sdcard/DCIM/a.jpg" becomes "/sdcard/dcim/a.jpg", the same replacement getMediaUri
          // applies.
          BackupCacheManager.queueScannedFile(mediaUri.toString().replaceAll("DCIM", "dcim"),
                                              this.observer.category,
                                              new MediaUploadCallback(this));
        }
      }
      else
      {
        Logger.debug(MediaBackupObserver.TAG, "no added content");
      }
    }
    return null;
  }
  
  // Ids of the items added after the latest stored id; stores the new latest id
  private List<Integer> getMediaIds()
  {
    final List<Integer> added = new ArrayList<Integer>();
    
    final String[] projection = new String[]{BaseColumns._ID};
    Uri uri = BackupObserver.contentUris.get(this.observer.category);
    // This is -1 when nothing is stored or when the category is neither image nor video.
    int latestId = this.observer.getLatestId();
    Logger.debug(MediaBackupObserver.TAG, "getMediaIds, URI: " + uri + " latest id: " + latestId);
    
    Cursor cursor = null;
    try
    {
      // Example: a stored latest id of 40 with rows 41, 42 and 45 returns [45, 42, 41] and stores
      // 45.
      cursor =
        this.observer.context2.getContentResolver().query(uri,
                                                          projection,
                                                          BaseColumns._ID + " > ?",
                                                          new String[]{String.valueOf(latestId)},
                                                          BaseColumns._ID + " DESC");
      
      while(cursor != null && cursor.moveToNext())
      {
        int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
        // Math.max keeps the result right whatever the row order; with the DESC sort, the first
        // row already holds the maximum.
        latestId = Math.max(latestId, id);
        added.add(id);
      }
      // This runs even when no row matched or the cursor is null, and then writes back the
      // unchanged value.
      this.observer.setLatestId(latestId);
    }
    finally
    {
      if(cursor != null)
      {
        cursor.close();
      }
    }
    
    return added;
  }
  
  /**
   * Returns null when the row is gone or when the row exists but its DATA path is null.
   */
  private Uri getMediaUri(int id)
  {
    Uri baseUri = BackupObserver.contentUris.get(this.observer.category);
    String[] projection = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
    
    // Queries once; an item that has no data path yet gives null
    while(true)
    {
      Logger.debug(MediaBackupObserver.TAG, "Fetching mediaUri for id: " + id);
      // Builds the single-item URI, which is the collection URI with the id appended as the last
      // path segment.
      Uri itemUri = ContentUris.withAppendedId(baseUri, (long)id);
      Cursor cursor = this.observer.context2.getContentResolver().query(itemUri, projection,
                                                                       null,
                                                                       null,
                                                                       null);
      try
      {
        // A null cursor, or a row deleted since getMediaIds read it, gives null, and
        // doInBackground then skips that id.
        if(cursor == null || !cursor.moveToFirst())
        {
          return null;
        }
        String uriString =
          cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        Logger.debug(MediaBackupObserver.TAG, "got uriString: " + uriString);
        if(uriString != null)
        {
          // Uri.parse of a plain path gives a URI whose toString is that same path, which
          // doInBackground passes on as a string.
          return Uri.parse(uriString.replaceAll("DCIM", "dcim"));
        }
        return null;
      }
      finally
      {
        if(cursor != null)
        {
          cursor.close();
        }
      }
    }
  }
}
