package com.telteno.mobile.sync.offline;

import android.graphics.Bitmap;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.image.PersistentImageHandler;
import com.telteno.mobile.sync.util.Logger;

/**
 * Asynchronous continuation for the small thumbnail: it saves the thumbnail, then starts the file
 * download. Without a thumbnail the file is downloaded all the same.
 */
final class SmallThumbnailCallback extends PersistentImageHandler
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
	SmallThumbnailCallback(final OfflineDownloadTask task, final ContentMedia item)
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
			Logger.debug("OfflineDownloadTask", "small thumbnail asynchronously fetched. Saving....");
			task.saveThumbnail(thumbnail, item.getSmallPreview());
			task.downloadFile();
		} 
		else 
		{
			Logger.debug("OfflineDownloadTask", "failed to get small thumbnail");
			task.downloadFile();
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public final void onProgress(final int progress)
	{
		
	}
}
