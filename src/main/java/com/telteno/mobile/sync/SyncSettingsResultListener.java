/*
 * After a backend request for star changes finishes, writes each requested starred value to the
 * primary database if the request succeeded. The selected items' entries in starredStates are
 * cleared either way.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.sync.database.SyncDatabase;

import java.util.Map;
import java.util.Set;

final class SyncSettingsResultListener implements RequestListener
{
   final SyncApplication application;
   final Map selectionMap;
   final Set selectedItems;

   SyncSettingsResultListener(SyncApplication application_, final Map XmediaMap, final Set set)
   {
      application = application_;
      selectionMap = XmediaMap;
      selectedItems = set;
   }

   @Override
   public final void onRequestDone(BackendRequest request) {
      if(request.isSuccessful()) {
         // Keys are media items and values are Boolean starred flags, giving one database update
         // per entry, looked up by media path.
         for(ContentMedia media : (Set<ContentMedia>)selectionMap.keySet()) {
            SyncDatabase.setStarredStatus(media.path, ((Boolean)selectionMap.get(media)).booleanValue(), application.getPrimaryDatabase());
         }
      }
      // This loop runs on failure too, so a failed request still clears the items' pending
      // entries, which are keyed by uniqueKey.
      for(ContentMedia media : (Set<ContentMedia>)selectedItems) {
         application.starredStates.remove(media.uniqueKey);
      }
   }
}
