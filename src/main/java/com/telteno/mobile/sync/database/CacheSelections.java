/*
 * Tracks the current media selection in memory, keeping file paths, list-item keys and collection
 * keys in three separate sets, plus a running count of selected folders. setSelected and
 * isSelected pick the set from the kind of item. loadSelectedItems later turns the stored keys
 * back into media objects by reading them from the sync database.
 */
package com.telteno.mobile.sync.database;

import android.database.sqlite.SQLiteDatabase;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.util.Logger;

import java.util.HashSet;
import java.util.Set;

public final class CacheSelections {
   private Set selectedFileIds = new HashSet();
   private Set selectedListItemIds = new HashSet();
   private Set selectedCollectionIds = new HashSet();
   /**
    * Counts only folders in the path set. It changes only when an add or remove actually changes
    * that set, so repeated calls for the same folder do not throw the count off.
    */
   private int selectedFolderCount = 0;

   public final void setSelected(ContentMedia media, boolean isSelected) {
      if (media != null) {
         Logger.info("CacheSelections", "setSelected: " + media.name);
         if (isSelected) {
            // The order of the checks decides the set. Items with a version time go into list
            // items, keyed by effective time. Lists go into collections, also keyed by effective
            // time. Anything else goes into files, keyed by path.
            if (media.hasVersionTime()) {
               selectedListItemIds.add(media.getEffectiveTime());
            } else if (media.isFsioList()) {
               selectedCollectionIds.add(media.getEffectiveTime());
            } else {
               if (selectedFileIds.add(media.path) && media.isFolder()) {
                  this.selectedFolderCount++;
               }
            }
         } else if (media.hasVersionTime()) {
            selectedListItemIds.remove(media.getEffectiveTime());
         } else if (media.isFsioList()) {
            selectedCollectionIds.remove(media.getEffectiveTime());
         } else {
            if (selectedFileIds.remove(media.path) && media.isFolder()) {
               this.selectedFolderCount--;
            }
         }
      }
   }

   public final boolean isSelected(ContentMedia media) {
      // A match in any of the three sets counts, so items of different kinds that share a key are
      // all reported as selected.
      return media != null && 
             (selectedFileIds.contains(media.path) ||
                selectedListItemIds.contains(media.getEffectiveTime()) ||
                selectedCollectionIds.contains(media.getEffectiveTime()));
   }

   public final int getSelectionCount() {
      return selectedFileIds.size() + selectedListItemIds.size() + selectedCollectionIds.size();
   }

   public final void clearSelections() {
      Logger.info("CacheSelections", "clearSelections");
      this.selectedFileIds = new HashSet();
      this.selectedFolderCount = 0;
      this.selectedListItemIds = new HashSet();
      this.selectedCollectionIds = new HashSet();
   }

   public final Set getSelectedItems(SQLiteDatabase db) {
      return loadSelectedItems(db, false);
   }

   public final Set getAllSelectedItems(SQLiteDatabase db) {
      return loadSelectedItems(db, true);
   }

   private Set loadSelectedItems(SQLiteDatabase db, boolean includeDuplicates) {
      Set selectedItems = new HashSet();
      // Starts with the file paths and grows with each added list item's path, so two list items
      // for the same file also count as duplicates.
      Set selectedPaths = new HashSet<String>(selectedFileIds);
      for(String path : (Set<String>) selectedFileIds){
         ContentMedia media = SyncDatabase.getFileByPath(path, db);
         if (media != null) {
            selectedItems.add(media);
         }
      }
      
      // list items whose file is already selected are added only when duplicates are wanted
      for(Long path : (Set<Long>) selectedListItemIds){
         ContentMedia media = SyncDatabase.getFileByListItemId(path, db);
         if (media != null && (includeDuplicates || !selectedPaths.contains(media.path))) {
            selectedItems.add(media);
            selectedPaths.add(media.path);
         }
      }

      Set resolvedLists = SyncDatabase.readListsByRowIds(selectedCollectionIds, db);
      selectedItems.addAll(resolvedLists);

      return selectedItems;
   }

   public final int getSelectedFolderCount() {
      return this.selectedFolderCount;
   }

   public final int getSelectedCollectionCount() {
      return selectedCollectionIds.size();
   }
}
