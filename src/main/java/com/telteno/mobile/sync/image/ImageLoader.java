package com.telteno.mobile.sync.image;

import android.net.Uri;

import com.telteno.mobile.backend.media.ContentMedia;

import java.util.HashMap;

public class ImageLoader {
    static final String TAG = ImageLoader.class.getSimpleName();

    /**
     * Maps each ContentMedia to its ImageFetcher while in flight. Fetchers remove their entry when
     * they finish or fail. Loading the same media again replaces the earlier fetcher.
     */
    final HashMap pendingRequests = new HashMap();

    /**
     * Fetches the original image of the given media into the given file and
     * decodes it for the listener.
     *
     * @param file where the downloaded image is stored.
     * @param request the media whose image is loaded.
     * @param listener receives the decoded image.
     */
    public final void load(final Uri file,
            final ContentMedia request, final ThumbnailListener listener) {
    	
        ImageFetcher imageFetcher = new ImageFetcher(this, file, request, listener);
        // Registered before fetching, so a completion callback's removal cannot come before the
        // put.
        this.pendingRequests.put(request, imageFetcher);
        imageFetcher.fetch();
    }
}
