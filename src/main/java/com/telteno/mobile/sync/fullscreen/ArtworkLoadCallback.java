/*
 * Receives the result of a cover-art load for a FullScreenAudioFragment and puts it on screen. It
 * shows the bitmap as the cover image, or shows the fallback icon layout when no bitmap came back.
 */
package com.telteno.mobile.sync.fullscreen;

import android.graphics.Bitmap;
import android.view.View;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.image.UncachedImageHandler;

final class ArtworkLoadCallback extends UncachedImageHandler {

    final FullScreenAudioFragment fragment;

    ArtworkLoadCallback(FullScreenAudioFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onProgress(int progress) {
    }

    @Override
    public final void onComplete(ContentMedia media, Bitmap bitmap, boolean cacheHit) {
        // recycleCoverArt runs before both outcomes, so it happens whether or not a bitmap
        // arrived.
        fragment.recycleCoverArt();
        if (bitmap == null) {
            // show the image icon if cover art cannot be found
            fragment.imageIconLayout.setVisibility(View.VISIBLE);
        } else {
            fragment.coverImage.setImageBitmap(bitmap);
        }
    }

    @Override
    public final boolean isCancelled() {
        // this never returns false
        return true;
    }
}
