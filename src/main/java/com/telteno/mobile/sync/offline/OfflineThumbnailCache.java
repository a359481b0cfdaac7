/*
 * Thumbnail cache that prefers files already stored in the offline folder. A cache file resolves
 * to the offline copy when that copy exists. While OfflineState reports offline, container items
 * get their preview read from the item's offline folder instead of through the base cache, and
 * every other case goes to ThumbnailCache.
 */
package com.telteno.mobile.sync.offline;

import android.graphics.Bitmap;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.PreviewSize;
import com.telteno.mobile.sync.image.ImageDecodeTask;
import com.telteno.mobile.sync.image.ThumbnailCache;
import com.telteno.mobile.sync.image.ThumbnailListener;

import java.io.File;

/**
 * Thumbnail cache for local offline files.
 */
public final class OfflineThumbnailCache extends ThumbnailCache
{

	/**
	 * File locator instance for accessing offline files.
	 */
	private final OfflineFileLocator locator = new OfflineFileLocator();

	/**
	 * Returns a new offline thumbnail cache.
	 * 
	 * @param cacheRoot the storage location for thumbnails.
	 * @param backend the FSIO backend.
	 */
	public OfflineThumbnailCache(final File cacheRoot, final FsioSessionWrapper backend)
	{
		super(cacheRoot, backend);
	}
	
	/** {@inheritDoc} */
	@Override
	public final File getCacheFile(final ContentMedia media)
	{
		// Try the offline folder location first, fall back to the cache file.
		final File file = locator.locate(media);
		// Existence is checked on each call, so a file removed from the offline folder falls back
		// to the base cache location without any extra state.
		return !file.exists() ? super.getCacheFile(media) : file;
	}
	
	/** {@inheritDoc} */
	@Override
	public final void loadThumbnail(final ContentMedia media, final int paramInt, final ThumbnailListener listener)
	{
		if (OfflineState.isOffline())
		{
		    
		    if (media.isContainer() == true)
		    {
                // The file name comes from the medium preview key, the same name that
                // OfflineDownloadTask.saveThumbnail writes; with no medium preview the decode task
                // gets a null file.
                final File file = media.getMediumPreview() != null
                		? new File(OfflineState.getItemPath(media) + File.separator + media.getMediumPreview().toKey())
                		: null;
                final ImageDecodeTask task = new ImageDecodeTask(listener, media, file, false);
                task.executeTask(new Void[0]);
		    }
		    else
		    {
		        super.loadThumbnail(media, paramInt, listener);
		    }
		}
		else
		{
			super.loadThumbnail(media, paramInt, listener);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public final Bitmap getThumbnail(final ContentMedia media, final PreviewSize previewSize, 
								  final ThumbnailListener listener,
								  boolean largeMemory)
	{
		if (OfflineState.isOffline())
		{
		    if (media.isContainer() == true)
		    {
		        final File file = media.getSmallPreview() != null
		        		? new File(OfflineState.getItemPath(media) + File.separator + media.getSmallPreview().toKey())
		        		: null;
		        // The small preview is read from disk synchronously and returned. previewSize and
		        // listener are not used on this path, and a missing small preview gives null.
		        return file != null ? ImageDecodeTask.readImage(file) : null;
		    }
			return super.getThumbnail(media, previewSize, listener, largeMemory);
		}
		else
		{
			return super.getThumbnail(media, previewSize, listener, largeMemory);
		}
	}

}
