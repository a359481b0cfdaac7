/*
 * Search completion callback that hands a non-empty set of updated items to the application for
 * metadata invalidation; a null or empty set is only logged.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.search.SearchCompletionListener;
import com.telteno.mobile.sync.util.Logger;

import java.util.Set;

final class MetadataUpdateListener implements SearchCompletionListener
{
   final SyncApplication application;

   MetadataUpdateListener(SyncApplication application_)
   {
      application = application_;
   }

   @Override
   public final void onSearchComplete(Set updatedItems) {
      if(updatedItems != null && !updatedItems.isEmpty()) {
         application.invalidateMetadata(updatedItems);
      } else {
         Logger.debug("SyncApplication", "no updated metadata found");
      }
   }
}
