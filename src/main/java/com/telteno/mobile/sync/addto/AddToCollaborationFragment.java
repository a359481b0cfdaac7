/*
 * Page that browses device sources starting at the devices folder, offering the add button only
 * once a folder below that root is selected. navigateUp climbs to the parent path by looking it up
 * in the primary database.
 */
package com.telteno.mobile.sync.addto;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.PathViewControl;
import com.telteno.mobile.sync.database.CacheWindow;
import com.telteno.mobile.sync.database.SyncDatabase;
import com.telteno.mobile.sync.util.StringUtils;

public class AddToCollaborationFragment extends AddToFragment {		
	
	@Override
	protected final void onAddClicked() {
	}
	
	@Override
	protected final void populateAdapter(CacheWindow adapter, ContentMedia selected) {
		// With no selection the adapter shows the devices root and the add button is hidden.
		adapter.enableSourcesMode();
		if (selected == null) {
			adapter.setFolderWithoutRefresh(MainActivity.DEVICES_FOLDER);
			updateAddButton(false, null);
		} else {
			adapter.setFolderWithoutRefresh(selected);
			updateAddButton(true, ContentMedia.getDisplayTitle(getActivity(), selected));
		}
	}

	@Override
	protected final void updatePath(PathViewControl pathView, ContentMedia selectedItem) {
		if (selectedItem == null) {
			pathView.setPath(MainActivity.DEVICES_FOLDER);
		} else {
			pathView.setPath(selectedItem);
		}
		if (selectedItem != null && !selectedItem.path.equals(MainActivity.DEVICES_FOLDER.path)) {
			updateAddButton(true, ContentMedia.getDisplayTitle(getActivity(), selectedItem));			
		} else {
			updateAddButton(false, null);
		}
	}
	
	@Override
	public final boolean navigateUp() {
		ContentMedia item = getSelectedItem();
		// Returns false at the devices root, when the path has no parent, or when the parent is
		// not in the database, so the activity's default back handling runs instead.
		if (item != null && !item.path.equals(MainActivity.DEVICES_FOLDER.path)) {
			String superPath = StringUtils.getParentPath(item.path);
			if (superPath != null) {
				ContentMedia superItem = SyncDatabase.getFileByPath(superPath, getDatabase());
				if (superItem != null) {
					selectItem(superItem);
					return true;
				}
			}
		}
		return false;
	}
}
