/*
 * Callback that receives the ContentMedia of a chosen path item.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.media.ContentMedia;

public interface PathItemListener {
    void onPathItemSelected(ContentMedia contentMedia);
}
