/*
 * Listener base that rejects every media and reports detached and cancelled, so decoding reads
 * EXIF rotation and halves only images above 2048 pixels.
 */
package com.telteno.mobile.sync.image;

import com.telteno.mobile.backend.media.ContentMedia;

public abstract class PersistentImageHandler extends DefaultImageHandler {

	@Override
	public final boolean isValid(final ContentMedia media) {
		return false;
	}

	@Override
	public final boolean isDetached() {
		return true;
	}

	@Override
	public final boolean isCancelled() {
		return true;
	}
}
