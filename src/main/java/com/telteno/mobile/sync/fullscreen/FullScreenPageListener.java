/*
 * Callbacks a page uses to report its state; FullScreenPageView.setActive passes its page index to
 * onPageActivated.
 */
package com.telteno.mobile.sync.fullscreen;

import com.telteno.mobile.backend.media.ContentMedia;

public interface FullScreenPageListener {

    public void onActiveFile(ContentMedia file);

    public void onPageActivated(int position);
}
