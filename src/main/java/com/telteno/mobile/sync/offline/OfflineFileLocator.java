package com.telteno.mobile.sync.offline;

import com.telteno.mobile.backend.media.ContentMedia;

import java.io.File;

/**
 * Utility class for locating files in offline folder.
 */
public final class OfflineFileLocator
{	/**
	 * Returns the expected file location. The file may not exist.
	 *
	 * @param item Content item.
	 * @return File pointing to desired location.
	 */
	public static File locate(final ContentMedia item)
	{
		// This is the same path OfflineService checks for existing downloads: the item folder plus
		// the item name.
		final String offlineFolder = OfflineState.getItemPath(item);
		return new File(offlineFolder + File.separator + item.name);
	}
}
