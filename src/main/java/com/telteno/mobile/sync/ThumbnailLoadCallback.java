/*
 * Applies a thumbnail that the image cache has finished for one grid cell. The result is used only
 * if the cell's holder still shows the same path. In that case it sets the bitmap, shows the file
 * name only for audio, optionally fades the image in, and asks the adapter to load the thumbnail
 * again for the stored file. Results that arrive for a reused cell are logged and dropped.
 */
package com.telteno.mobile.sync;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.image.CachedImageHandler;
import com.telteno.mobile.sync.util.Logger;

/**
 * Helper CachedImageHandler for asynchronously loading thumbnail images.
 */
final class ThumbnailLoadCallback extends CachedImageHandler {
	ThumbnailLoadCallback(final FileGridAdapter owner, final GridItemHolder holder, final ContentMedia file) {
		this.owner = owner;
		this.holder = holder;
		this.file = file;
	}

	final FileGridAdapter owner;
	final GridItemHolder holder;
	final ContentMedia file;

	@Override
	public final void onComplete(final ContentMedia media, final Bitmap result, final boolean fromMemoryCache) {
		// Cells are reused, so a path mismatch means the holder now shows another file and must
		// not receive this bitmap.
		if (media.path.equals(this.holder.path)) {
			this.holder.tag = null;
			// A null bitmap still clears the tag and triggers loadThumbnail, but leaves the image
			// and thumbnailLoaded unchanged.
			if (result != null) {
				this.holder.image.setImageBitmap(result);
				this.holder.thumbnailLoaded = true;

				if(media.type == ContentType.MEDIA_AUDIO)
					this.holder.fileNameView.setVisibility(View.VISIBLE);
				else
					this.holder.fileNameView.setVisibility(View.GONE);


				if (this.holder.animateOnLoad) {
					final Animation anim = AnimationUtils.loadAnimation(this.owner.activity, R.anim.grid_item_anim_fade);
					this.holder.image.setAnimation(anim);
					anim.start();
				}
			}

			this.owner.loadThumbnail(this.file, this.holder);
		} else {
			Logger.debug("GridDatabaseAdapter", "thumbnailReady but file not in view anymore");
		}
	}

	@Override
	public final void onProgress(int total) {

	}
}
