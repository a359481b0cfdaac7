/*
 * Front end of the thumbnail cache, which serves decoded images from files in one directory and
 * falls back to downloads through ThumbnailRetriever. Each media item has a CacheEntryIndex held
 * in an LRU of indexes. Lookups decode cached files with ImageDecodeTask and, when needed, queue a
 * download whose completion returns through onDownloadComplete. That method charges the written
 * bytes to ThumbnailCacheJanitor, indexes the new file and decodes it for every listener. A static
 * LRU also holds decoded bitmaps.
 */
package com.telteno.mobile.sync.image;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.PreviewSize;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

public class ThumbnailCache {
	/**
	 * Shared by all instances; with the default entry size of LruCache it keeps up to 100 bitmaps.
	 */
	private static final LruCache memoryCache;
	private final LruCache indexCache;
	private final ThumbnailCacheJanitor janitor;
	private final File             cacheDir;
	private final ThumbnailRetriever retriever;

	static {
		memoryCache = new LruCache(100);
	}

	public ThumbnailCache(File cacheDir, FsioSessionWrapper session) {
		// Up to 1024 per-item indexes are kept. An evicted index is recreated empty, and findFile
		// rebuilds entries from disk as needed.
		this.indexCache = new LruCache(1024);
		this.cacheDir = cacheDir;
		ThumbnailCacheUtil.ensureDirectory(this.cacheDir);
		this.retriever = new ThumbnailRetriever(this, session);
		this.janitor = new ThumbnailCacheJanitor(this.cacheDir);
		// The janitor's balance starts at zero, so reporting zero bytes starts a harvest right
		// away and sets the first real allowance.
		this.janitor.onBytesWritten(0L);
	}

	/**
	 * Creates the index lazily on first use for an item's uniqueKey.
	 */
	private CacheEntryIndex getIndex(ContentMedia media) {
		String uniqueKey = media.uniqueKey;
		CacheEntryIndex cacheIndex = (CacheEntryIndex)indexCache.get(uniqueKey);
		if(cacheIndex == null) {
			cacheIndex = new CacheEntryIndex(uniqueKey, cacheDir);
			indexCache.put(uniqueKey, cacheIndex);
		}

		return cacheIndex;
	}

	/**
	 * The URI path is the absolute cache directory plus the file name. ThumbnailRequest appends
	 * ".tmp" to this path for its download target.
	 */
	private Uri buildUri(String fileName) {
		return Uri.parse(cacheDir.getAbsolutePath()).buildUpon().appendPath(fileName).build();
	}

	/**
	 * Evicts every index first so that no entry points at a deleted file.
	 */
	private void deleteAllFiles() {
		this.indexCache.evictAll();
		File[] files = this.cacheDir.listFiles();
		int count = files.length;

		for(int index = 0; index < count; ++index) {
			File file = files[index];
			file.delete();
		}

	}

	/**
	 * A target of Integer.MAX_VALUE for an image asks for the full-size file; other requests use
	 * the medium preview. The listener may get a non-final image right away and the final one when
	 * a queued download ends.
	 */
	public void loadThumbnail(ContentMedia media, int targetSize, ThumbnailListener listener) {
		boolean isFinal = true;
		CacheEntryIndex cacheIndex = getIndex(media);
		boolean retrieve;
		PreviewSize size = null;
		// For the full-size image, a cached full-size file is decoded as final. Otherwise the
		// full-size download is queued, and only a small preview already on disk is shown
		// meanwhile.
		if(targetSize == Integer.MAX_VALUE && media.type == ContentType.MEDIA_IMAGE) {
			File file = cacheIndex.findUnsizedFile(media.versionId);
			if(file != null) {
				new ImageDecodeTask(listener, media, file, true).executeTask(new Void[0]);
				return;
			}

			// fetch the full-size image while the small preview is shown
			String fullKey = ThumbnailCacheUtil.buildCacheKey(media.uniqueKey, media.versionId, Integer.MAX_VALUE, Integer.MAX_VALUE);
			this.retriever.enqueue(media, null, this.buildUri(fullKey), listener);
			retrieve = false;
			// retrieve is false, so the branch below only reads the small preview from disk and
			// never queues a download for it.
			size = media.getSmallPreview();
		} else {
			retrieve = true;
			size = media.getMediumPreview();
		}

		if(size != null) {
			File file = cacheIndex.findFile(size, media.versionId);
			if(file != null) {
				// Finding the small preview while the full-size image is downloading makes the
				// result non-final, since a better image will follow.
				if(targetSize == Integer.MAX_VALUE) {
					isFinal = false;
				}
			} else {
				// On a miss, the closest cached size of this version is shown as a placeholder,
				// and the file may be null.
				file = cacheIndex.findClosestFile(targetSize, media.versionId);
				if(retrieve) {
					String cacheKey = ThumbnailCacheUtil.buildCacheKey(media.uniqueKey, media.versionId, size.width, size.height);
					this.retriever.enqueue(media, size, this.buildUri(cacheKey), listener);
				}
				isFinal = false;
			}

			new ImageDecodeTask(listener, media, file, isFinal).executeTask(new Void[0]);
		} else {
			// With no preview size known, the listener still gets a non-final decode call with no
			// file.
			new ImageDecodeTask(listener, media, null, false).executeTask(new Void[0]);
		}
	}

	/**
	 * Synchronous variant: decodes a cached exact-size file on the calling thread and returns the
	 * bitmap. It returns null otherwise, after queueing a download only when retrieve is set and
	 * the device is online.
	 */
	public Bitmap getThumbnail(ContentMedia media, PreviewSize size, ThumbnailListener listener, boolean retrieve) {
		CacheEntryIndex cacheIndex = this.getIndex(media);
		Bitmap bitmap = null;
		if(size != null) {
			File file = cacheIndex.findFile(size, media.versionId);
			if(file != null) {
				bitmap = ImageDecodeTask.readImageWithExif(file, true);
			} else if(retrieve) {
				if(OfflineState.isOffline()) {
					Logger.debug("ThumbnailCache", "Offline.");
				} else {
					String cacheKey = ThumbnailCacheUtil.buildCacheKey(media.uniqueKey, media.versionId, size.width, size.height);
					this.retriever.enqueue(media, size, this.buildUri(cacheKey), listener);
				}
			}
		}

		return bitmap;
	}

	/**
	 * Returns -1L when the file was cached and decoding has started, the retriever's request id
	 * when a download was queued, and null when size is null or the device is offline. The result
	 * is the token that cancel accepts.
	 */
	public final Object requestThumbnail(ContentMedia media, PreviewSize size, ThumbnailListener listener) {
		CacheEntryIndex cacheIndex = getIndex(media);
		if(size != null) {
			File file = cacheIndex.findFile(size, media.versionId);
			if(file != null) {
				new ImageDecodeTask(listener, media, file, true).executeTask(new Void[0]);
				// -1L is the token that cancel treats as having nothing to stop.
				return -1L;
			}

			if(OfflineState.isOffline()) {
				Logger.debug("ThumbnailCache", "Offline.");
			} else {
				String cacheKey = ThumbnailCacheUtil.buildCacheKey(media.uniqueKey, media.versionId, size.width, size.height);
				return this.retriever.enqueue(media, size, this.buildUri(cacheKey), listener);
			}
		}

		return null;
	}

	/**
	 * Called by ThumbnailRequest.finish once the temporary file has been renamed, or with success
	 * false when the download or the rename failed.
	 */
	public final void onDownloadComplete(ContentMedia media, PreviewSize size, File file, boolean success, Set listeners) {
		if (success) {
			long bytesWritten = file.length();
			this.janitor.onBytesWritten(bytesWritten);
			getIndex(media).addEntry(size, media.versionId, System.currentTimeMillis());
			Logger.debug("ThumbnailCache", "start decoding when retrieval complete");
			(new ImageDecodeTask(listeners, media, file, true)).executeTask(new Void[0]);
		} else {
			// On failure the partial file is removed and each listener gets a null bitmap marked
			// not final.
			file.delete();
			Iterator iterator = listeners.iterator();
			while(iterator.hasNext()) {
				((ThumbnailListener)iterator.next()).onComplete(media, null, false);
			}

		}
	}

	/**
	 * Only the small-preview key of the item is looked up, so entries stored under other keys with
	 * putMemoryThumbnail are not found here.
	 */
	public static Bitmap getMemoryThumbnail(ContentMedia media) {
		PreviewSize preview;
		Bitmap bitmap;
		if((preview = media.getSmallPreview()) == null) {
			bitmap = null;
		} else {
			String cacheKey = ThumbnailCacheUtil.buildCacheKey(media.uniqueKey, media.versionId, preview.width, preview.height);
			bitmap = (Bitmap)memoryCache.get(cacheKey);
		}

		return bitmap;
	}

	public static void putMemoryThumbnail(String key, Bitmap bitmap) {
		memoryCache.put(key, bitmap);
	}

	/**
	 * Places the file in a subfolder named after the content type, creating the subfolder if
	 * needed. The file name is the item key joined to its checksum.
	 */
	public File getCacheFile(ContentMedia media) {
		ContentType type = media.type;
		File folder;
		(folder = new File(new StringBuilder()
				.append(this.cacheDir)
				.append(File.separator)
				.append(type)
				.toString())).mkdirs();
		return new File(folder, media.uniqueKey + "." + media.checksum);
	}

	/**
	 * Tokens come from requestThumbnail; -1L marks a thumbnail that was already served from disk.
	 */
	public final void cancel(Object token) {
		Long requestId;
		if((requestId = (Long)token).longValue() != -1L) {
			this.retriever.cancelRequest(requestId);
		}

	}

	/**
	 * The per-type folders are emptied first because File.delete removes a directory only when it
	 * is empty, and deleteAllFiles then deletes the top-level entries.
	 */
	public final void clearCache() {
		ContentType[] types = ContentType.values();
		int count = types.length;

		for(int index = 0; index < count; ++index) {
			File folder = new File(this.cacheDir.toString() + File.separator + types[index]);
			if(folder.exists()) {
				File[] files = folder.listFiles();
				int count2 = files.length;

				for(int index2 = 0; index2 < count2; ++index2) {
					files[index2].delete();
				}
			}
		}

		deleteAllFiles();
	}

}
