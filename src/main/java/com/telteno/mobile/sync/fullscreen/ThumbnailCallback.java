/*
 * Receives one thumbnail load for a FullScreenPageView and writes the result straight into that
 * page's fields. Results for another file or another versionId are discarded, because the page may
 * have been rebound while loading. show decides whether the bitmap is displayed, and low-quality
 * results are kept on the page and, for an active page, published to the shared cachedPage. The
 * progress bar appears on any progress report and hides when a load completes, with or without an
 * image.
 */
package com.telteno.mobile.sync.fullscreen;

import android.graphics.Bitmap;
import android.util.Pair;
import android.view.View;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.image.UncachedImageHandler;
import com.telteno.mobile.sync.util.Logger;

final class ThumbnailCallback extends UncachedImageHandler {

    final FullScreenPageView owner;
    final boolean hq;
    final boolean show;

    ThumbnailCallback(FullScreenPageView pageview,
                      boolean flag, boolean flag1) {
        super();
        owner = pageview;
        hq = flag;
        show = flag1;
    }

    @Override
    public final void onComplete(ContentMedia file, Bitmap image, boolean fresh) {
        Logger.debug("FullScreenPage", (new StringBuilder()).append("Thumbnailready for page ").append(owner.pageIndex).append(" HQ: ").append(hq).append(" show: ").append(show).toString());

        if (image != null && owner.file != null && owner.file.equals(file) && owner.file.versionId ==
                file.versionId) {
            if (show) {
                owner.imageView.setImageBitmap(image);
                owner.iconLayout.setVisibility(View.GONE);
            }
            if (!hq) {
                owner.lowQualityBitmap = image;
                if (owner.active) {
                    FullScreenPageView pageview = owner;
                    FullScreenPageView.cachedPage = new Pair<String, Bitmap>(pageview.cacheKey(), owner.lowQualityBitmap);
                }
            }
        }
        owner.progressBar.setVisibility(View.GONE);
    }

    @Override
    public final void onProgress(int percent) {
        owner.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final boolean isCancelled() {
        return hq;
    }
}
