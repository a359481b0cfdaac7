/*
 * Package-private listener defaults: every media is valid, and the handler is neither detached nor
 * released; isCancelled and onComplete remain for subclasses.
 */
package com.telteno.mobile.sync.image;

import com.telteno.mobile.backend.media.ContentMedia;

abstract class DefaultImageHandler implements ThumbnailListener {

	@Override
	public boolean isValid(ContentMedia media) {
		return true;
	}

	@Override
	public boolean isDetached() {
		return false;
	}

	@Override
	public boolean isReleased() {
		return false;
	}
}
