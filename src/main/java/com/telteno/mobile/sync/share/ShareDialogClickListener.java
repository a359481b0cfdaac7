/*
 * Handles a tap in the share chooser: the index picks shareMethod and shareType on the controller,
 * then the selected items are checked against DRM prevention and the configured blocked content
 * types. A clean selection goes straight to startShare; otherwise the counts go to
 * showPartialFailure, which decides whether and what to share.
 */
package com.telteno.mobile.sync.share;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.ContentTypeRegistry;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

final class ShareDialogClickListener implements DialogInterface.OnClickListener {
	final ShareController controller;
	
	ShareDialogClickListener(ShareController pController) {
		controller = pController;
	}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Indexes follow the label order in showShareChooser; any other index clears the
			// target and returns without notifying the callback.
			switch (which) {
			case 0:
				// Email
				controller.shareMethod = ShareTarget.EMAIL;
				controller.shareType = "share.type.email";
				break;

			case 1:
				// FB
				controller.shareMethod = ShareTarget.FACEBOOK;
				controller.shareType = "share.type.facebook";
				break;

			case 2:
				// Twitter
				controller.shareMethod = ShareTarget.TWITTER;
				controller.shareType = "share.type.twitter";
				break;
			case 3:
				// Copy Link
				controller.shareMethod = ShareTarget.COPYLINK;
				controller.shareType = "share.type.copylink";
				break;
			default:
				controller.shareMethod = ShareTarget.NONE;
				return;

			}

			SQLiteDatabase db = ((SyncApplication) controller.activity.getApplication())
					.getPrimaryDatabase();
			Set<ContentMedia> items = SyncApplication.getRegistry()
					.getSelectedItems(db);

			boolean drm = SyncApplication.isDrmSharingPrevented();
			int drmCount = 0;

			// items2 is the list that gets shared and loses excluded files; items3 below is a
			// working copy in which folders are replaced by their files for counting.
			List items2 = new ArrayList();
			items2.addAll(items);
			
			Map typeCountMap = new HashMap();

			String[] blockedTypes = SyncApplication.getPreventSharingContentTypes().split(",");
		
			if (!drm && blockedTypes.length <= 0) {
				controller.startShare(items2);

			} else {
				for (String s : blockedTypes) {
					ContentType ct = ContentTypeRegistry.forName(s.trim());
					// Entries that map to ContentType.NONE are logged and left out, so only
					// recognised types are blocked and counted.
					if (!ct.equals(ContentType.NONE)) {
						typeCountMap.put(ct, Integer.valueOf(0));
					} else {
						Logger.info("Share",
								"Empty or incorrect or content type in configuration, ignore");
					}
				}
				
				
				List items3 = new ArrayList();

				// First copy to
				// another list before
				// iterating
				items3.addAll(items);

				ListIterator litr = items3.listIterator();

				// Moves the cursor past the end so the loop below walks backwards. When a folder
				// is removed there, expandItems inserts its files before the cursor and the next
				// previous() calls visit them, e.g. [a, F] becomes [a, x, y] and y, x, a follow.
				while (litr.hasNext()) {
					litr.next();
				}

				// Go through items in
				// reverse order and
				// remove
				while (litr.hasPrevious()) {
					ContentMedia item = (ContentMedia) litr
							.previous();

					if (item.isFolder()) {
						litr.remove();
						ShareController.expandItems(item, litr);
						continue;
					}

					// Number of DRM items
					if (drm) {
						Boolean itemDrm = item.getFileInfo().available;

						// A null flag is treated as false.
						if (itemDrm != null && itemDrm.booleanValue()) {
							items2.remove(item);
							drmCount++;
						}
					}

					// Blocked Content
					// types for share
					if (typeCountMap
							.containsKey(item.type)) {
						int count = ((Integer)typeCountMap
								.get(item.type))
								.intValue() + 1;
						typeCountMap.put(item.type,
								Integer.valueOf(count));
						items2.remove(item);
					}

				}

				controller.showPartialFailure(items2, items3
						.size(), items2.size(),
						drmCount, typeCountMap);
			}
			// Runs once the share has been started or the dialog shown, not when the request
			// completes.
			controller.listener.onShareFinished();
		}
}
