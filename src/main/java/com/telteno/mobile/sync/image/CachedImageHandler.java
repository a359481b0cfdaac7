/*
 * Listener base that reports cancelled and released, so its decoded bitmaps also enter the memory
 * thumbnail cache.
 */
package com.telteno.mobile.sync.image;

public abstract class CachedImageHandler  extends DefaultImageHandler  {

	@Override
	public final boolean isCancelled() {
		return true;
	}

	@Override
	public final boolean isReleased() {
		return true;
	}
}
