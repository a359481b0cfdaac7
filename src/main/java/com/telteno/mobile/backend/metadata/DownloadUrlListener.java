/*
 * Receives the outcome of a download-URL lookup for one item.
 */
package com.telteno.mobile.backend.metadata;

import com.telteno.mobile.backend.media.ContentMedia;

public interface DownloadUrlListener {

    void onUrlReady(ContentMedia item);

    void onUrlFailed(ContentMedia item);
}
