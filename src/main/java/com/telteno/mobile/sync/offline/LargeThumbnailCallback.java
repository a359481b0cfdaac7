package com.telteno.mobile.sync.offline;

import android.graphics.Bitmap;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.image.PersistentImageHandler;
import com.telteno.mobile.sync.util.Logger;

/**
 * Asynchronous continuation for the medium thumbnail: it saves the thumbnail, then fetches the
 * small one. Without a thumbnail the small one is still fetched, so the file is downloaded.
 */
final class LargeThumbnailCallback extends PersistentImageHandler
{
	/**
	 * The enclosing task.
	 */
	final OfflineDownloadTask task;
	
	/**
	 * The downloaded item.
	 */
	final ContentMedia item;
	
	/**
	 * Constructor.
	 * @param task the enclosing task.
	 * @param item the downloaded item.
	 */
	LargeThumbnailCallback(final OfflineDownloadTask task, final ContentMedia item)
	{
		this.task = task;
		this.item = item;
	}
	
	/** {@inheritDoc} */
	@Override
	public final void onComplete(final ContentMedia media, final Bitmap thumbnail, final boolean fromCache)
	{
		if (thumbnail != null)
		{
			Logger.debug("OfflineDownloadTask", "large thumbnail asynchronously fetched. Saving....");
			task.saveThumbnail(thumbnail, item.getMediumPreview());
            task.retrieveSmallThumbnail(item);
		} 
		else 
		{
			Logger.debug("OfflineDownloadTask", "failed to get large thumbnail");
			task.retrieveSmallThumbnail(item);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public final void onProgress(final int progress)
	{
		
	}
}
