/*
 * Page that lists collections with single selection and, on add, sends the activity's selected
 * item paths to the chosen collection before finishing the activity with result 3.
 */
package com.telteno.mobile.sync.addto;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.database.CacheWindow;

import java.util.List;
import java.util.Set;

import junit.framework.Assert;

public class AddToCollectionFragment extends AddToFragment {
	
	
	@Override
	protected final void onAddClicked() {
		Set<ContentMedia> selectedItemSet = getAdapter().loadSelection(getDatabase());
		Assert.assertEquals("Only one item should be selected.", 1, selectedItemSet.size());
		ContentMedia destCollection = null;
		if (selectedItemSet != null && !selectedItemSet.isEmpty()) {
			// The single selected collection becomes the destination.
			destCollection = selectedItemSet.iterator().next();
			
			List itemsToAdd = null;
			if ((AddToActivity) getActivity() != null) {
				itemsToAdd = AddToActivity.collectItems();
			}
			AddToManager.addItemsToSelected(itemsToAdd, destCollection);
		}
		getActivity().setResult(3);
		getActivity().finish();
	}
	
	@Override
	protected final void populateAdapter(CacheWindow adapter, ContentMedia selected) {
		if (selected == null) {
			// At the top level the adapter lists collections; a chosen collection becomes the
			// parent folder instead.
			adapter.enableCollections(false);
		} else {
			adapter.setParentFolder(selected);
		}
	}
	
	@Override
	protected final void selectItem(ContentMedia item) {
		// Replaces the base navigation: the grid is not reloaded, and the add button just shows or
		// hides according to whether the item is selected.
		updateAddButton(getAdapter().isSelected(item), ContentMedia.getDisplayTitle(getActivity(), item));
	}
	
	@Override
	protected final void selectItemAt(ContentMedia item, int position) {
		// Clearing first keeps at most one grid position selected, which onAddClicked relies on.
		getAdapter().clearSelection();
		getAdapter().setItemSelected(Integer.valueOf(position), true);
		super.selectItemAt(item, position);
	}

}
