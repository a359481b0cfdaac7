package com.telteno.mobile.sync.offline;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.PreviewSize;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.filetransfer.FileDownloadTask;
import com.telteno.mobile.sync.image.ThumbnailCache;
import com.telteno.mobile.sync.notification.ProgressTracker;
import com.telteno.mobile.sync.notification.SyncState;
import com.telteno.mobile.sync.util.IoUtils;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Downloads files to offline folder.
 */
public final class OfflineDownloadTask extends FileDownloadTask
{
	/**
	 * File storage location.
	 */
	private final String offlineFolder;

	/**
	 * Thumbnail cache.
	 */
	private final ThumbnailCache thumbnailCache;
	
	/**
	 * Flag to check if there is enough space on the device for saving the file/thumbnail.
	 */
	private boolean notEnoughSpace;
	
	/**
	 * The backend session used for the transfer.
	 */
	private FsioSessionWrapper backend;
	
	/**
	 * The context used for the transfer.
	 */
	private Context context;

	/**
	 * Constructor
	 * @param item the item to be downloaded.
	 * @param uri the download URL.
	 * @param offlineFolder the file location.
	 * @param thumbnailCache the thumbnail cache.
	 */
	public OfflineDownloadTask(final ContentMedia item, final Uri uri, final String offlineFolder, 
			final ThumbnailCache thumbnailCache)
	{
		super(item, uri, offlineFolder, true, false);
		notEnoughSpace = false;
		this.thumbnailCache = thumbnailCache;
		this.offlineFolder = offlineFolder;
	}

	/** {@inheritDoc} */
	@Override
	protected final ProgressTracker getStatusCallbacks()
	{
		// Reports to the service's static tracker, so progress is shared across service instances.
		return OfflineService.getTaskManager();
	}

	/** {@inheritDoc} */
	@Override
	public final void startTransfer(final FsioSessionWrapper backend, final Context context)
	{
		this.backend = backend;
		this.context = context;
		// Progress for the new item starts at 0.
		OfflineService.getTaskManager().setCurrentItem(SyncState.DOWNLOADING_FILES, item.name, 0.0F);
		
		// Items with previews save the medium thumbnail, then the small one, before the file is
		// downloaded. Each step continues either synchronously here or from its callback.
		if (!item.hasPreview()) {
            downloadFile();
        }
		else {
			Logger.debug("OfflineDownloadTask", "retrieveLargeThumbnail");
			final ContentMedia media = item;
			final Bitmap thumbnail = thumbnailCache.getThumbnail(media, media.getMediumPreview(), new LargeThumbnailCallback(this, media), true);
			// If this returns null, only LargeThumbnailCallback continues the chain, with or
			// without a thumbnail.
			if (thumbnail != null)
			{
				Logger.debug("OfflineDownloadTask", "large thumbnail synchronously retrieved. Saving....");
				saveThumbnail(thumbnail, media.getMediumPreview());
				retrieveSmallThumbnail(media);
			}
		}
	}
	
	/**
	 * Retrieve and save small thumbnail.
	 * @param item the item to be downloaded.
	 */
	void retrieveSmallThumbnail(final ContentMedia item)
	{
		Logger.debug("OfflineDownloadTask", "retrieveSmallThumbnail");
		final Bitmap thumbnail = thumbnailCache.getThumbnail(item, item.getSmallPreview(), new SmallThumbnailCallback(this, item), true);
		if (thumbnail != null)
		{
			Logger.debug("OfflineDownloadTask", "small thumbnail synchronously retrieved. Saving....");
			saveThumbnail(thumbnail, item.getSmallPreview());
			downloadFile();
		}
	}
	
	/**
	 * Save thumbnail to the disk.
	 * @param thumbnail the cached thumbnail.
	 * @param previewSize the size of the preview.
	 */
	void saveThumbnail(final Bitmap thumbnail, final PreviewSize previewSize)
	{
		// Saved under previewSize.toKey() in the item's offline folder, the same name
		// OfflineThumbnailCache reads back when offline.
		final File file = new File(offlineFolder, previewSize.toKey());
		FileOutputStream fileStream = null;
		
		try
		{
			fileStream = new FileOutputStream(file);
			// Always re-encoded as JPEG at quality 85, whatever the source format.
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, fileStream);
			Logger.debug("OfflineDownloadTask", "thumbnail saved to offline: " + thumbnail.getWidth() + "x" + thumbnail.getHeight());
		}

        catch (final FileNotFoundException exception)
		{
		    // Failing to open the file is treated as lack of space. downloadFile then reports an
		    // error instead of transferring.
		    notEnoughSpace = true;
		}
        
		finally
		{
			IoUtils.closeQuietly(fileStream);
		}
	}
	
	/**
	 * Download file to the disk.
	 */
	final void downloadFile()
	{
		// Cancellation is checked before the space error, and neither case starts the transfer.
		if (cancelled)
		{
			Logger.debug("OfflineDownloadTask", "Cancelled. Skip file download.");
		}
		else if (notEnoughSpace)
		{
			// context is set only in startTransfer, so downloadFile must not run before it.
			final String message = context.getString(R.string.ERROR_UNABLE_TO_LOAD_NOT_ENOUGH_SPACE);
			onError(new FileNotFoundException(message));	
			
		}
		else
		{	
			Logger.debug("OfflineDownloadTask", "Starting to download file");
			super.startTransfer(backend, context);
		}
	}
	
	/**
	 * @return item instance.
	 */
	public final ContentMedia getItem()
	{
		return this.item;
	}
	
}
