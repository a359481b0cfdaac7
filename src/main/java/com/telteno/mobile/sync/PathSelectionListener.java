/*
 * Callback notified with the ContentMedia chosen as a path.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.media.ContentMedia;

public interface PathSelectionListener {
    void onPathSelected(ContentMedia contentMedia);
}
