/*
 * Tracks how many bytes may still be written into the cache and, when that allowance runs out,
 * starts a CacheHarvestTask. The task measures the volume, deletes cache files if free space is at
 * or below 10% of capacity, and sets a new allowance. The harvesting flag, shared with the task,
 * keeps two harvests from running at once.
 */
package com.telteno.mobile.sync.image;

import android.os.StatFs;

import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.util.Arrays;

public final class ThumbnailCacheJanitor
{
    /**
     * Starts at zero and can go negative between harvests; CacheHarvestTask.onPostExecute resets
     * it.
     */
    long bytesRemaining;
    boolean harvesting;
    final File cacheDir;

    public ThumbnailCacheJanitor(final File cacheDir)
    {
        this.cacheDir = cacheDir;
    }

    /**
     * Takes the size of each newly cached file, or zero to force a check.
     */
    public final void onBytesWritten(final long n)
    {
        this.bytesRemaining -= n;
        if (this.bytesRemaining <= 0L && !this.harvesting)
        {
            Logger.debug("ThumbnailCacheJanitor", "downloaded enough, starting harvester. " + this.bytesRemaining);
            this.harvesting = true;
            // The task reads cacheDir itself; the Long argument is not used by doInBackground.
            new CacheHarvestTask(this, (byte)0).executeTask(new Long[]{0L});
        }
    }
    
    // Frees space when less than 10% of the volume is free and returns
    // how many bytes may be downloaded before the next harvest.
    static long computeBytesToFree(final File file) {
    	long result = 0;
    	long bytesToFree = 0;
        long bytesFree = 0;
        long bytesTotal = 0;
        try {
            final StatFs fs = new StatFs(file.getAbsolutePath());
            final long blockSize = fs.getBlockSize();
            bytesFree = blockSize * fs.getAvailableBlocks();
            bytesTotal = blockSize * fs.getBlockCount();
        }
        catch (IllegalArgumentException ex) {
            Logger.error("ThumbnailCacheJanitor", "path not found");
        }
        Logger.debug("ThumbnailCacheJanitor", "bytes free : " + bytesFree);
        Logger.debug("ThumbnailCacheJanitor", "bytes total: " + bytesTotal);
        // If StatFs failed, both values stay zero, nothing is deleted and the 1 MiB floor is
        // returned.
        if (bytesFree > 0L && bytesTotal > 0L) {
            final double fillRatio = bytesFree / (double)bytesTotal;
            final double ratio = 0.1f;
            Logger.debug("ThumbnailCacheJanitor", "fill ratio : " + fillRatio);
            Logger.debug("ThumbnailCacheJanitor", "min ratio  : " + ratio );
            final long minFreeBytes = (long)(bytesTotal * ratio);
            // Example: with 100 GB total and 5 GB free, the ratio of 0.05 is below 0.1, the
            // minimum is 10 GB, and the oldest files are deleted until at least 5 GB are freed.
            if (fillRatio <= ratio) {
                bytesToFree = minFreeBytes - bytesFree;
                Logger.debug("ThumbnailCacheJanitor", "bytes to free: " + bytesToFree);
                if (bytesToFree > 0L) {
                    result = deleteOldest(file, bytesToFree);
                }
            }
            // The allowance is the 10% minimum less the bytes freed. In the example, freeing 5.2
            // GB leaves 4.8 GB, and with enough free space nothing is deleted and the full 10% is
            // returned.
            result = minFreeBytes - result;
        }
        else {
            Logger.error("ThumbnailCacheJanitor", "cache dir not found");
        }
        // The 1 MiB floor covers the case where freeing exceeded the minimum and the result went
        // negative, and it is what the harvest task asserts.
        return Math.max(1048576L, result);
    }
    
    /**
     * Deletes plain files in dir, in the order LastModifiedComparator sorts them, until the freed
     * total reaches n. Subfolders are neither measured nor deleted.
     */
    private static long deleteOldest(final File dir, final long n) {
    	long result = 0;
        final File[] listFiles = dir.listFiles();
        if (listFiles == null || listFiles.length == 0) {
            Logger.warn("ThumbnailCacheJanitor", "cache is empty");
        }
        else {
            long totalSize = 0L;
            for (File cached : listFiles) {
                if (cached.isFile()) {
                	long length = cached.length();
                    totalSize += length;
                }
            }
            Logger.debug("ThumbnailCacheJanitor", "Total cache count: " + listFiles.length + ", size: " + totalSize);
            // The total size computed above is only logged and does not limit deletion.
            Arrays.sort(listFiles, new LastModifiedComparator());
            for (File file : listFiles) {
                // The check runs before each file, so the last deletion can overshoot n by up to
                // one file's size.
                if (result >= n) {
                    break;
                }
                if (file.isFile()) {
                	long length2 = file.length();
                    Logger.verbose("ThumbnailCacheJanitor", "delete: " + file.getName() + ", size: " + length2);
                    if (file.delete()) {
                        // A file counts toward the freed total only if its deletion succeeded.
                        result += length2;
                    }
                }
            }
            Logger.debug("ThumbnailCacheJanitor", "bytes freed  : " + result);
        }
        return result;
    }
}
