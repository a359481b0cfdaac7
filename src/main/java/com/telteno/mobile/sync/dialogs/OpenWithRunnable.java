/*
 * Open-with action for MoreOptionsDialogFragment. With exactly one item selected, it hands that
 * item to the OpenWithDownloader of the hosting activity.
 */
package com.telteno.mobile.sync.dialogs;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.util.Logger;

final class OpenWithRunnable implements Runnable {
	final MoreOptionsDialogFragment fragment;
	OpenWithRunnable(final MoreOptionsDialogFragment f) {
		fragment = f;
	}
    @Override
    public final void run() {
    	// With zero, two or more items, for example three, the size is not 1, so it only logs and
    	// the options dialog stays open.
    	if (fragment.selectedItems.isEmpty() || 1 != fragment.selectedItems.size()) {
            Logger.debug("MoreOptionsDialogFragment", "No items or multiple items selected for Open With -operation.");
        } else {
            // A set of size 1 has exactly one element, and the iterator returns it. The next line
            // requires the activity to implement OpenWithProvider.
            final ContentMedia item = (ContentMedia) fragment.selectedItems.iterator().next();
            ((OpenWithProvider) fragment.getActivity()).getOpenWithDownloader().download(item);
            // Only reached after a download starts. Unlike the other actions, this path calls
            // dismissAllowingStateLoss() rather than dismiss().
            fragment.dismissAllowingStateLoss();
        }
    }
}
