/*
 * Keeps an in-memory list of the cached image files for one media item, each keyed by preview
 * width, height and version, and maps every entry to a file in the cache directory. Lookups return
 * the exact size, the full-size image or the nearest size. Entries whose file has disappeared are
 * dropped when they are looked up. An exact lookup that misses the list probes the disk and
 * re-adds a non-empty file, so the list can be rebuilt after it was lost.
 */
package com.telteno.mobile.sync.image;

import com.telteno.mobile.backend.media.PreviewSize;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class CacheEntryIndex
{
    private transient File cacheDir;
    private final String cacheKey;
    /**
     * Holds ImageInfo records; the version id passed in is stored in the record's sizeBytes field,
     * and every lookup compares against that field.
     */
    private final List    entries;
    
    public CacheEntryIndex(final String cacheKey, final File cacheDir) {
        this.entries = new ArrayList();
        this.cacheKey = cacheKey;
        this.cacheDir = cacheDir;
    }
    
    /**
     * Records a file that is already on disk; nothing is written here, and adding the same size
     * and version twice stores two entries.
     */
    public final void addEntry(final PreviewSize previewSize, final long versionId, final long lastModified) {
        ImageInfo e;
        // A null size stands for the full-size image; Integer.MAX_VALUE in both sides is the
        // marker that findUnsizedFile looks for.
        if (previewSize == null) {
            e = new ImageInfo(Integer.MAX_VALUE, versionId, Integer.MAX_VALUE, lastModified);
        }
        else {
            e = new ImageInfo(previewSize.width, versionId, previewSize.height, lastModified);
        }
        this.entries.add(e);
    }
    
    private void removeEntry(final ImageInfo imageInfo) {
        this.entries.remove(imageInfo);
    }
    
    // Picks the entry of this version whose smaller side is closest to the target size.
    public final File findClosestFile(final int targetSize, final long versionId) {
        ImageInfo imageInfo = null;
        // The first entry with the requested version becomes the candidate, and each later entry
        // with that version replaces it when it is at least as close to the target. Entries of
        // other versions are skipped.
        for (final ImageInfo next : (List<ImageInfo>) this.entries) {
            if (imageInfo == null) {
                if (versionId != next.sizeBytes) {
                    continue;
                }
                imageInfo = next;
            }
            else {
                final int width = imageInfo.width;
                final int height = imageInfo.height;
                final int width2 = next.width;
                final int height2 = next.height;
                final int min = Math.min(height, width);
                final int min2 = Math.min(height2, width2);
                final boolean bestMatches = imageInfo.sizeBytes == versionId;
                final boolean nextMatches = next.sizeBytes == versionId;
                if (bestMatches && !nextMatches) {
                    continue;
                }
                if (nextMatches && !bestMatches) {
                    imageInfo = next;
                }
                else if (!bestMatches) {
                    imageInfo = null;
                }
                else {
                    // The comparison uses the smaller side of each image. For a target of 200, a
                    // 160x300 entry and a 240x400 entry both differ by 40, and because the test is
                    // >= the later entry wins the tie.
                    if (Math.abs(targetSize - min) >= Math.abs(targetSize - min2)) {
                        imageInfo = next;
                    }
                }
            }
        }
        // The file's existence is not checked here, so the caller may get a path with no file
        // behind it, or null if no entry has this version.
        File closestFile = null;
        if (imageInfo != null) {
        	closestFile = this.fileFor(imageInfo);
        }
        return closestFile;
    }
    
    /**
     * Returns the first full-size entry of this version, or null when there is none or when its
     * file has been deleted.
     */
    public final File findUnsizedFile(final long versionId) {
        ImageInfo match = null;
        for (final ImageInfo next : (List<ImageInfo>) this.entries) {
            if (Integer.MAX_VALUE == next.width && Integer.MAX_VALUE == next.height && versionId == next.sizeBytes) {
                match = next;
                break;
            }
        }
        if (match == null) {
            return null;
        }
        final File file = this.fileFor(match);
        // The stale entry is removed so that later lookups stop pointing at the missing file.
        if (!file.exists()) {
            this.removeEntry(match);
            return null;
        }
        return file;
    }
    
    /**
     * Looks for an exact width, height and version match. If the list has none, the method falls
     * back to the file name those values would produce.
     */
    public final File findFile(final PreviewSize previewSize, final long versionId) {
    	ImageInfo contains = null;
        if (previewSize != null) {
            for (final ImageInfo next : (List<ImageInfo>) this.entries) {
                if (previewSize.width == next.width) {
                    if (previewSize.height != next.height) {
                        continue;
                    }
                    if (versionId != next.sizeBytes) {
                        continue;
                    }
                    contains = next;
                    break;
                }
            }
        }
        // Probing the disk lets a file downloaded before this index was created, or before it was
        // evicted from the caller's LRU, be found and indexed again using the file's own
        // modification time.
        if (contains == null) {
            final String cacheKey = ThumbnailCacheUtil.buildCacheKey(this.cacheKey, versionId, previewSize.width, previewSize.height);
            final File file = new File(this.cacheDir, cacheKey);
            // A zero-length file counts as absent and is not indexed.
            if (file.length() > 0L) {
                this.addEntry(previewSize, versionId, file.lastModified());
            }
            else {
                return null;
            }
            return file;
        }
        final File fileFor = this.fileFor(contains);
        if (fileFor.exists()) {
            return fileFor;
        }
        // The entry was in the list but its file is gone, so the entry is removed and the lookup
        // reports a miss.
        this.removeEntry(contains);
        return null;
    }
    
    /**
     * File names come from ThumbnailCacheUtil.buildCacheKey over the item key, version, width and
     * height, the same scheme the cache uses when it chooses download targets.
     */
    private File fileFor(final ImageInfo imageInfo) {
        return new File(this.cacheDir, ThumbnailCacheUtil.buildCacheKey(this.cacheKey, imageInfo.sizeBytes, imageInfo.width, imageInfo.height));
    }
}
