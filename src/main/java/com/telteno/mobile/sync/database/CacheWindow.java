/*
 * Holds the row IDs for one scrolling window of cached media and hands out media objects by
 * position. startRefresh starts a RefreshTask thread with the current mode, folder path and
 * position. fetchRowIds and fetchCollectionIds are the static synchronized queries. postRowIds
 * queues an IdLoadTask on mainHandler, and applyRowIds stores the IDs, notifies the observer and
 * clears queryThread. Items come from the heap cache first and from the database on a miss, with
 * ROOT_FILE for unknown positions. Sources, collections and parent-list modes change both the
 * query and the title.
 */
package com.telteno.mobile.sync.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SearchFilter;
import com.telteno.mobile.sync.SearchFilters;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.List;

public final class CacheWindow {

   RefreshListener observer;
   private boolean sourcesMode = false;
   ContentMedia folder = null;
   private List filters;
   ContentMediaHeapCache itemCache;
   /**
    * Starts empty, so counts are zero and every position lookup gives ROOT_FILE until the first
    * IDs are applied.
    */
   long[] rowIds = new long[0];
   final SQLiteDatabase database;
   /**
    * Set by cancelQuery and cleared at the start of each refresh. While it is set, the fetch
    * methods return null instead of querying.
    */
   private boolean cancelled = false;
   ContentMedia parentFolder = null;
   boolean collectionsMode = false;
   private boolean ascending = true;
   /**
    * Number of leading rows left out of the visible views. Visible positions are shifted by it
    * before lookup.
    */
   int positionOffset = 0;
   /**
    * Last position recorded by getItemAsync. setFolder resets it to zero, and startRefresh passes
    * it to the query.
    */
   protected int position;
   final Handler mainHandler = new Handler();
   private final Handler updateHandler;
   /**
    * Set to the current time by scheduleUpdate while a query runs, so a scheduled update waits
    * until two seconds after the latest such request.
    */
   long lastUpdateTime = 0L;
   /**
    * Set in startRefresh and cleared in applyRowIds. isQueryRunning reports whether it is set.
    */
   Thread queryThread;
   private final String instanceId;
   int sizeLimit = 0;
   /**
    * Returned for positions without a row ID and for IDs that neither the cache nor the database
    * can resolve.
    */
   private static final ContentMedia ROOT_FILE
   = new ContentMedia("/me/files/", "", null, null, null, "", null, "", null, "", "", 0, 0);

   // stores freshly fetched row IDs, informs the observer and marks the query finished
   static void applyRowIds(CacheWindow window, long[] ids) {
      window.rowIds = ids;
      if (window.observer != null) {
         window.observer.onChanged();
      }
      // Clearing the reference last means isQueryRunning turns false only after the observer has
      // been told about the new IDs.
      window.queryThread = null;
   }

   static void postRowIds(CacheWindow window, long[] ids, int pos) {
      window.mainHandler.post(new IdLoadTask(window, ids, pos));
   }

   public final void cancelQuery() {
      Logger.info("CacheWindow", "cancelQuery");
      this.cancelled = true;
   }

   public CacheWindow(SQLiteDatabase database) {
      this.updateHandler = new Handler();
      if (itemCache == null) {
         itemCache = new ContentMediaHeapCache(database);
      }
      this.database = database;
      // Takes the part after '@' in the default toString, the hex identity hash, to tell instances
      // apart in log tags.
      this.instanceId = this.toString().split("@")[1];
   }

   public final void enableCollections(boolean chronologically) {
      this.collectionsMode = true;
      this.ascending = chronologically;
      itemCache.enableAlternateQuery();
   }

   public final void setParentFolder(ContentMedia parentFolder) {
      this.parentFolder = parentFolder;
      // The cache filter is the parent's path, or null when there is no parent or the parent is a
      // filter list.
      itemCache.setFilter(getParentId());
   }

   public final void setFolder(ContentMedia contentMedia) {
      Logger.info(getLogTag(), "setFolder");
      this.folder = contentMedia;
      this.position = 0;
      // Resetting position to zero makes the next refresh request position 0 of the new folder.
      postUpdate(0L);
   }

   public final int getCount() {
      return this.rowIds.length;
   }

   public final int getVisibleCount() {
      return this.rowIds.length - this.positionOffset;
   }

   public final long getIdForPosition(long[] positionIds, int position){
      long ret = 0L;
      // Any position outside the array, including a negative one, gives 0, which callers treat as
      // no row.
      if (position >= 0 && position < positionIds.length) {
         ret = positionIds[position];
      } else {
         Logger.info(this.getLogTag(), "geIdForPosition. Not found: " + position);
      }
      return ret;
   }

   final void startRefresh() {
      this.cancelled = false;
      if (SyncSettings.isSyncEnabled()) {
         if (this.getFilters().isEmpty()) {
            Logger.info(this.getLogTag(), "starting refresh with no filter");
         } else {
            Logger.info(this.getLogTag(), "starting refresh: " + 
            this.getTitle(SyncApplication.getAppContext()));
         }
         String contentPath = "";
         if (folder != null) {
            if (collectionsMode || parentFolder != null) {
               Logger.debug(this.getLogTag(), "Parent folder is set in a collections mode: " + collectionsMode);
            }
            contentPath = this.getFolderPath();
         }

         // Mode, folder path, position and parent ID are passed as values when the thread starts.
         // The task also gets this window.
         this.queryThread = new Thread(new RefreshTask(this, sourcesMode, contentPath, position, getParentId(),
                 collectionsMode, ascending));
         this.queryThread.start();

      }
   }

   private String getParentId() {
      // A filter-list parent counts as no parent, so the query uses the normal content path
      // instead of list items.
      return (parentFolder == null || parentFolder.isFilterList()) ? null : parentFolder.path;
   }

   /**
    * Static synchronized, so this method and fetchRowIds share the class lock, and only one ID
    * query runs at a time across all windows.
    */
   static synchronized long[] fetchCollectionIds(CacheWindow self,
                                                 SQLiteDatabase db,
                                                 int position,
                                                 boolean ascending) {
      long[] ids;
      long start;
      if (self.cancelled) {
         Logger.info("CacheWindow", "CacheWindow query is cancelled. Skip ID fetch.");
         // Gives null when cancelled, which callers must tell apart from a real result.
         ids = null;
      } else {
         start = System.currentTimeMillis();
         ids = SyncDatabase.getListRowIds(db, ascending);

         long end = System.currentTimeMillis();
         Logger.info("CacheWindow", "Collections ID array fetched for"
               + " position " + position + " containing " + ids.length + " files took (ms): " + (end - start));
      }
      return ids;
   }

   static synchronized long[] fetchRowIds(CacheWindow self, SQLiteDatabase db,
                                          String contentPath,  boolean showSources,
                                          List filters, int pos, int limit, String parentId) {
      long[] rowIds;
      if (self.cancelled) {
         Logger.info("CacheWindow", "CacheWindow query is cancelled. Skip row ID fetch.");
         rowIds = null;
      } else {
         long start = System.currentTimeMillis();

         // With a parent list, the content path, sources flag, filters and limit are ignored, and
         // the parent's list items are read instead.
         if (parentId == null) {
            rowIds = SyncDatabase.queryRowIds(db, contentPath, showSources, filters, pos, limit);
         } else {
            rowIds = SyncDatabase.getListItemRowIds(db, pos, parentId);
         }
         long end = System.currentTimeMillis();
         Logger.info("CacheWindow", "RowID array fetched for"
                 + " position " + pos + " containing " + rowIds.length + " files took (ms): " + (end - start));
      }
      return rowIds;
   }

   public final void setFilters(List filters) {
      this.filters = filters;
   }

   final List getFilters() {
      // Null means no explicit filters were set, so the globally active search options are used.
      return this.filters == null?SearchFilters.getActiveOptions():this.filters;
   }

   public final String getTitle(Context context) {
      String text;
      // Without explicit filters, the title follows the mode, checked in this order: sources,
      // collections, parent list. If none applies, the title is null.
      if (filters == null) {
         if (isSourcesMode()) {
            // A folder whose title is missing, empty or equal to devices falls back to the generic
            // sources title.
            if(folder != null && folder.title != null && !folder.title.equals("") && !folder.title.equals("devices")) {
            	if (folder.folderInfo != null){
            		text = folder.folderInfo.getDisplayName(context);
            	}
            	else{
            		text = ContentMedia.getDisplayTitle(context,folder);
            	}
            }
            else {
            	text = context.getResources().getString(R.string.GRIDVIEW_SOURCES_TITLE);
            }
         } else if (this.collectionsMode) {
            text = context.getResources().getString(R.string.COLLECTIONS);
         } else if (parentFolder != null) {
            text = parentFolder.name;
         } else {
            text = null;
         }
      } else {
         // Summaries are joined with commas, so filters summarized as Music and Video give "Music,
         // Video".
         boolean selector = true;
         text = "";
         // use all filters to create the title
         for(Summarizable option : (List<Summarizable>) filters) {
            // start with the first filter
            if (selector) {
               selector = false;
               text = option.getSummary(context);
            }
            else {
               text += ", " + option.getSummary(context);
            }
         }
         
         // Only a single filter whose summary is exactly Web gets the localized web device folder
         // title.
         if (text.equals("Web")){
            text = context.getResources().getString(R.string.WEB_DEVICE_FOLDER_NAME_TITLE);
         }
        
      }
      return text;
   }

   public final boolean hasAppFilter() {
      // Checks only the first filter, asking whether it is a SearchFilter.
      return filters != null && filters.get(0) != null && filters.get(0) instanceof SearchFilter;
   }

   public final void setSizeLimit(int maxItems) {
      Logger.info(getLogTag(), "setSizeLimit " + maxItems);
      sizeLimit = maxItems;
      itemCache.setWindowSize(maxItems);
   }

   public final void setObserver(RefreshListener refreshListener) {
      Logger.info("CacheWindow", "setObserver: " + 
      refreshListener.getClass().getSimpleName());
      this.observer = refreshListener;
   }

   public final void removeObserver(RefreshListener listener) {
      // Only the listener that is currently registered can remove itself, so an old listener
      // cannot remove its replacement.
      if(observer != null && observer.equals(listener)) {
    	  observer = null;
      }
   }

   public final ContentMedia getFileForPosition(int position) {
      long id = getIdForPosition(rowIds, position);
      
      ContentMedia media ;
      // An ID of 0 comes from an out-of-range position. Otherwise the cache is tried first, and
      // then the database, where the mode and parent decide which table is read.
      if (id == 0) {
    	  media = ROOT_FILE;
      }else{
         media = itemCache.get(id);
         if (media == null) {
            if (collectionsMode) {
               Logger.info("CacheWindow", "getFileFromDBById: Fsio list " + id);
               media = SyncDatabase.readListByRowId(id, database);
            } else {

               String parentId = getParentId();
               if(parentId == null){
                  Logger.info("CacheWindow", "getFileFromDBById: file " + id );
                  media = SyncDatabase.getFileByRowId(id, database);
               } else {
                  Logger.info("CacheWindow", "getFileFromDBById: fsio list item mapping " + id);
                  media = SyncDatabase.getFileByListItemId(id,database);
               }
            }
            if(media == null){
               media = ROOT_FILE;
            }
         }
      }

      return media;
   }

   public final ContentMedia getFileAtVisiblePosition(int visiblePosition) {
      return getFileForPosition(positionOffset + visiblePosition);
   }

   public final ContentMedia getItemAsync(int pos, MediaCallback callback) {
      // Position 0 is saved only when it is the only row, so asking for the first item does not
      // otherwise move the saved position.
      if (pos > 0 || rowIds.length == 1) {
         this.position = pos;
      }
      ContentMedia memply;

      long id = getIdForPosition(rowIds, pos);
      if (id == 0) {
         memply = ROOT_FILE;
         // Only a missing ID at the saved position schedules an update.
         if (position == pos) {
            Logger.info(getLogTag(), "getContentMediaForPositionAsync: "
                    + "ID not found, need refresh. Pos " + pos + "/" + rowIds.length);
            scheduleUpdate();
         }
      } else {
         memply = itemCache.fetch(pos, id, callback);
         if (memply == null) {
            memply = ROOT_FILE;
         }
      }
      return memply;
   }

   private void scheduleUpdate() {
      if (isQueryRunning()) {
         this.lastUpdateTime = System.currentTimeMillis();
      }
      // Posted runnables carry the message code 0, so this check keeps at most one pending update
      // queued.
      if (!updateHandler.hasMessages(0)) {
         // For example, if a running query last asked for an update 500 ms ago, the delay is 1500
         // ms. With no running query, the delay counts from the old time and is often 0.
         postUpdate(Math.max(this.lastUpdateTime + 2000L - System.currentTimeMillis(), 0L));
      }
   }

   private void postUpdate(long millis){
      Logger.info("CacheWindow", "updateInUiThread after: " + millis);
      updateHandler.postDelayed(new UpdateTimeTask(this), millis);
   }

   public final int getTotalCount() {
      ContentMedia mScroll = itemCache.getCurrentMedia();

      return findPositionForFile(mScroll);
   }

   public final int getTotalVisibleCount() {
      ContentMedia mScroll = itemCache.getCurrentMedia();

      return findPositionForFile(mScroll) - positionOffset;
   }

   public final void updateCachedItem(ContentMedia item) {
      itemCache.setCurrentMedia(item);
   }

   public final ContentMedia getLastItem() {
      return itemCache.getCurrentMedia();
   }

   public final void setFolderWithoutRefresh(ContentMedia folder) {
      this.folder = folder;
   }

   public final ContentMedia getFolder() {
      return this.folder;
   }

   public final String getFolderPath() {
      return folder == null?"":folder.getFullPath();
   }

   public final boolean isCollectionsMode() {
      return this.collectionsMode;
   }

   public final boolean hasParentFolder() {
      return parentFolder != null;
   }

   public final int findPositionForFile(ContentMedia item) {
      int position = -1;
      if (item != null && rowIds != null) {

         for(int i = 0; i < rowIds.length; ++i){
            if(rowIds[i] == item.getEffectiveTime()){
               position = i;
               Logger.info(getLogTag(), "findPositionForFile " + item.name + " pos: " + position);
               break;
            }
         }
      }
      // not in the loaded window: ask the database
      if(position < 0 && item != null && folder != null){
         SQLiteDatabase db = this.database;
         String contentPath = this.folder.getFullPath();
         boolean selector = this.sourcesMode;
         List filters = this.getFilters();
         this.getParentId();
         position = SyncDatabase.indexOfFile(item, db, contentPath, selector, filters);
      }
      return position;
   }

   final String getLogTag() {
      return "CacheWindow@" + this.instanceId;
   }
   protected final boolean isSourcesMode() {
      return this.sourcesMode;
   }

   public final void enableSourcesMode() {
      this.sourcesMode = true;
   }

   public final void setRowIds(long[] rows) {
      // The given rows are evicted from the item cache and an update is scheduled. The rows are
      // not stored in rowIds here.
      itemCache.evict(rows);
      scheduleUpdate();
   }

   public final void scheduleUpdateNow() {
      scheduleUpdate();
   }

   public final void refresh() {
      this.startRefresh();
   }

   public final boolean isQueryRunning() {
      return this.queryThread != null;
   }
}
