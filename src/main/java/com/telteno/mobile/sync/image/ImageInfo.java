/*
 * Immutable record of an image's pixel width and height, byte size and last-modified value.
 */
package com.telteno.mobile.sync.image;

public final class ImageInfo {
    public final int width;
    public final long sizeBytes;
    public final int  height;
    public final long lastModified;
    
    /**
     * Parameter order is width, size, height, time, not width then height.
     */
    public ImageInfo(int width, long sizeBytes, int height, long lastModified) {
        this.width = width;
        this.sizeBytes = sizeBytes;
        this.height = height;
        this.lastModified = lastModified;
    }
}
