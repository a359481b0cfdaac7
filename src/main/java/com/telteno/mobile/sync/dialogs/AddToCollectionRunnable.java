/*
 * Handles the add-to-collection menu action for the items selected in MoreOptionsDialogFragment.
 * When the primary database reports no collections, it gathers the paths of the selected media and
 * opens the new-collection dialog. After the items are added, AddToCallbackAdapter hands control
 * back to runAction. When collections exist, it starts AddToActivity for a result instead. Either
 * way the options fragment is then dismissed.
 */
package com.telteno.mobile.sync.dialogs;

import android.content.Intent;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.addto.AddToActivity;
import com.telteno.mobile.sync.addto.AddToManager;
import com.telteno.mobile.sync.database.SyncDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Built with the options fragment, whose selectedItems it reads and which it closes when done.
 */
final class AddToCollectionRunnable implements Runnable {
	
    final MoreOptionsDialogFragment fragment;
    
	AddToCollectionRunnable(final MoreOptionsDialogFragment f) {
		fragment = f;
	}
    @Override
    public final void run() {
    	// With an empty selection, the only thing that happens is dismiss().
    	if (!fragment.selectedItems.isEmpty()) {
            // Collections may be empty.
            final long[] allListIds = SyncDatabase.getListRowIds(((SyncApplication)
                    SyncApplication.getAppContext()).getPrimaryDatabase(), false);
            // A null array and a zero-length array both count as having no collections.
            if (allListIds == null || allListIds.length <= 0) {
                // Show new collection dialog.
                final List<String> selectedPaths = new ArrayList<String>();

                // selectedItems is cast to a set of ContentMedia, so every element must be a
                // ContentMedia or this loop throws ClassCastException.
                for (final ContentMedia selectedMedia : (Set<ContentMedia>) fragment.selectedItems) {
                    selectedPaths.add(selectedMedia.path);
                }
                
                // The adapter keeps a reference to this runnable, which is how runAction later
                // reaches the same fragment.
                AddToManager.showNewCollectionDialog(fragment.getActivity(), selectedPaths,
                        new AddToCallbackAdapter(this));
            } else {
                // A detached fragment has no activity, so in that case nothing is started and only
                // the dismiss below happens.
                if (fragment.getActivity() != null) {
                    final Intent chooseCollectionIntent =
                            new Intent(fragment.getActivity(), AddToActivity.class);
                    // The request is started on the activity with request code 0, so the
                    // activity's onActivityResult receives the result, not this fragment's.
                    fragment.getActivity().startActivityForResult(chooseCollectionIntent, 0);
                }
            }
        }
    	// Runs after either branch, so the new-collection dialog or the chooser is already shown
    	// when the options dialog closes.
    	fragment.dismiss();
    }
}
