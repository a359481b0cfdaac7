package com.telteno.mobile.sync.image;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.ContentTypeRegistry;
import com.telteno.mobile.backend.media.PreviewSize;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;

/**
 * Helpers for the image file based thumbnail cache.
 * 
 */
public abstract class ThumbnailCacheUtil {

    /**
     * Creates the directory and any missing parents. A failure is only logged, so callers must
     * cope with a directory that still does not exist.
     */
    public static void ensureDirectory(final File dir) {
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Logger.error("Cache", "Thumbnail cache cannot be created");
            }
        }
    }

    /**
     * Returns null when no entry is a usable image, for example when every entry is null, is not
     * an image type, or has the url "crop".
     */
    public static PreviewSize selectBestThumbnail(final PreviewSize[] sizes,
            final int size) {

        PreviewSize bestKey = null;

        for (final PreviewSize i : sizes) {
            if (i == null) {
                continue;
            }

            // Only images are accepted, and only when they are not marked
            // as "crop"
            final boolean validUrl = ContentTypeRegistry.getContentType(i.extension) == ContentType.MEDIA_IMAGE
                    && (i.url == null || !i.url.equals("crop"));

            if (!validUrl) {
                continue;
            }

            if (bestKey == null) {
                bestKey = i;
                continue;
            }

            // Prefer the preview whose longer side is closest to the wanted size
            final int oldPreviewSize = Math.max(bestKey.width, bestKey.height);
            final int newPreviewSize = Math.max(i.width, i.height);
            final int oldSizeDistance = Math.abs(size - oldPreviewSize);
            final int newSizeDistance = Math.abs(size - newPreviewSize);

            // With ">=" a later entry wins a tie. For a wanted size of 100, previews of 90 and 110
            // are both 10 away, so the later one is kept.
            if (oldSizeDistance >= newSizeDistance) {
                bestKey = i;
            }
        }

        return bestKey;
    }

    /**
     * Build a unique cache key
     * 
     * @param pathId of the item
     * @param modifiedTime the time when content was last modified, makes key
     *            unique to content
     * @param width of the thumbnail
     * @param height of the thumbnail
     * @return the cache key
     */
    public static String buildCacheKey(final String pathId,
            final long modifiedTime, final int width, final int height) {
        // For example "abc", 1000, 64, 48 gives "abc_1000_64x48". A new modified time gives a new
        // key, so thumbnails of older content no longer match.
        return pathId + "_" + modifiedTime + "_" + width + "x" + height;
    }

}
