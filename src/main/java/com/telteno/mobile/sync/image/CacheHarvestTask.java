/*
 * Runs the janitor's disk check on a background thread and stores the result back in the janitor
 * on the main thread. The result is the byte allowance before the next harvest, and storing it
 * clears the harvesting flag so that a later onBytesWritten can start another run.
 */
package com.telteno.mobile.sync.image;

import com.telteno.mobile.sync.util.AsyncTaskBase;
import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

final class CacheHarvestTask extends AsyncTaskBase
{
    final ThumbnailCacheJanitor janitor;
    
    private CacheHarvestTask(final ThumbnailCacheJanitor janitor) {
        this.janitor = janitor;
    }
    
    /**
     * The byte argument is ignored; the janitor creates the task through this constructor.
     */
    CacheHarvestTask(final ThumbnailCacheJanitor janitor, final byte b) {
        this(janitor);
    }
    
    @Override
    protected final Object doInBackground(final Object[] array) {
        Logger.verbose("ThumbnailCacheJanitor", "begin cache harvest");
        // May delete cache files while it runs; the returned long is boxed as the task result.
        final long result = ThumbnailCacheJanitor.computeBytesToFree(this.janitor.cacheDir);
        Logger.verbose("ThumbnailCacheJanitor", "end cache harvest");
        return result;
    }
    
    @Override
    protected final void onPostExecute(final Object o) {
        this.janitor.bytesRemaining = (long)o;
        Logger.debug("ThumbnailCacheJanitor", "onPostExecute, result: " + this.janitor.bytesRemaining);
        // computeBytesToFree never returns less than 1 MiB (1048576), so this assertion states
        // that floor.
        Assert.assertTrue(this.janitor.bytesRemaining >= 1048576L);
        // Clearing the flag only after the new allowance is stored keeps onBytesWritten from
        // starting a second harvest with a stale balance.
        this.janitor.harvesting = false;
    }
}
