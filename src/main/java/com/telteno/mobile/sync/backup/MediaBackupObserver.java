/*
 * Watches one MediaStore collection and queues newly added items for backup. No MediaStore change
 * reaches this observer until onContentChanged registers it. onContentChanged first checks that
 * the collection has rows, then registers and posts an immediate onChange; if the collection is
 * empty, it retries through RestartObserverTask. Each onChange starts a MediaContentUpdateTask,
 * which reads the last handled _ID through getLatestId and stores the new one through setLatestId,
 * so that stored id is the state shared from one scan to the next.
 */
package com.telteno.mobile.sync.backup;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

/**
 * Media content observer for one content type.
 * This observer does the following:
 * - registers itself as content observer for the content type's URI
 * - triggers backup for new images/videos
 */
public class MediaBackupObserver extends BackupObserver
{
  static final String TAG = MediaBackupObserver.class.getSimpleName();
  
  /**
   * Counts delayed restarts after empty queries, so at most five restarts are posted in a row; it
   * returns to 0 when registration succeeds or when the retries run out.
   */
  private int retryCount = 0;
  
  /**
   * Every content resolver query and registration here and in MediaContentUpdateTask goes through
   * this context.
   */
  final Context context2;
  
  public MediaBackupObserver(ContentType category, Context context)
  {
    super(category, context);
    this.context2 = context;
  }
  
  @Override
  public void onChange(boolean selfChange)
  {
    // Forwards with a null URI; the URI is never read, so both callbacks start the same scan.
    onChange(selfChange, null);
  }
  
  @Override
  public void onChange(boolean selfChange, Uri uri)
  {
    Logger.debug(TAG, "onChange:" + selfChange);
    // When the category is disabled, the change is only logged and no scan runs.
    if(isCategoryEnabled())
    {
      new MediaContentUpdateTask(this).execute();
    }
  }
  
  @Override
  public final void onContentChanged()
  {
    // Only _ID is needed, because the query just checks that the collection has at least one row.
    final String[] projection = new String[]{BaseColumns._ID};
    final Uri uri = contentUris.get(category);
    
    Logger.debug(TAG, "start, uri: " + uri);
    
    int highestId;
    // Guards on the inherited registered flag, which the success branch sets, so a repeat call
    // after success only logs.
    if(!isRegistered())
    {
      // If no URI is mapped for the category, nothing happens and no retry is scheduled.
      if(uri != null)
      {
        Cursor cursor = null;
        try
        {
          // Sorted by _ID descending, so the first row holds the highest _ID. No LIMIT goes into
          // the sort order, which MediaStore rejects from Android 11 on.
          cursor =
            context2.getContentResolver().query(uri,
                                                projection,
                                                null,
                                                null,
                                                BaseColumns._ID
                                                + " DESC");
          if(cursor != null && cursor.moveToFirst())
          {
            // This value is only compared with -1 below; any non-empty result takes the
            // registration branch.
            highestId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
          }
          else
          {
            // Empty cursor: no media items available
            highestId = -1;
          }
          Logger.debug(TAG, "   highest id: " + highestId);
          
          if(highestId == -1)
          {
            Logger.error(TAG,
                         "Failed to start BackupContentObserver for " + uri + ". Try restart.");
            
            // Trace: an empty query while retryCount is 0 to 4 posts a restart one second later,
            // so five restarts can run; a sixth empty query resets the count to 0 and posts
            // nothing.
            if(retryCount < 5)
            {
              retryCount++;
              // new Handler() binds to the calling thread's Looper, so this method must run on a
              // thread that has one.
              new Handler().postDelayed(new RestartObserverTask(this), 1000);
            }
            else
            {
              retryCount = 0;
            }
          }
          else
          {
            // The persisted flag stops a second observer object for the same category code from
            // registering again; this object still marks itself registered below.
            if(!SyncSettings.isObserverRegistered(category.getCode()))
            {
              // notifyForDescendants is true, so changes to single item URIs under the collection
              // also reach onChange.
              context2.getContentResolver().registerContentObserver(uri, true, this);
              SyncSettings.setObserverRegistered(category.getCode(), true);
              Logger.debug(TAG, "Registered BackupContentObserver for " + uri);
            }
            else
            {
              Logger.debug(TAG, "ContentObserver already registered");
            }
            registered = true;
            retryCount = 0;
            Logger.debug(TAG, "New media available");
            // Posting onChange right away picks up items added while no observer was registered,
            // without waiting for the next MediaStore change.
            new Handler().post(new NotifyChangeTask(this));
          }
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
    else
    {
      Logger.debug(TAG, "already started");
    }
  }
  
  /**
   * Only image and video categories persist an id; for any other category the value is dropped.
   */
  protected final void setLatestId(int latestId)
  {
    Logger.debug(TAG, "set latest id for " + category.name() + ": " + latestId);
    switch(category)
    {
      case MEDIA_IMAGE:
        SyncSettings.setLatestImageId(latestId);
        break;
      
      case MEDIA_VIDEO:
        SyncSettings.setLatestVideoId(latestId);
        break;
      
      default:
        break; // Ignore
    }
  }
  
  /**
   * For categories other than image and video this returns -1, and MediaContentUpdateTask then
   * queries _ID > -1, which takes in every non-negative _ID.
   */
  public final int getLatestId()
  {
    int latestId = -1;
    switch(category)
    {
      case MEDIA_IMAGE:
        latestId = SyncSettings.getLatestImageId();
        break;
      
      case MEDIA_VIDEO:
        latestId = SyncSettings.getLatestVideoId();
        break;
      
      default:
        break; // Ignore
    }
    Logger.debug(TAG, "latest stored id for " + category.name() + ": " + latestId);
    return latestId;
  }
}
