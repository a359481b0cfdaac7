/*
 * Listener base that rejects every media and reports detached, so decoding applies EXIF rotation;
 * since it is not released, its bitmaps skip the memory cache.
 */
package com.telteno.mobile.sync.image;

import com.telteno.mobile.backend.media.ContentMedia;

public abstract class UncachedImageHandler extends DefaultImageHandler {

	@Override
	public final boolean isValid(final ContentMedia media) {
		return false;
	}

	@Override
	public final boolean isDetached() {
		return true;
	}
}
