/*
 * Click handler for a path item view: it reads the ContentMedia stored as the view's tag and
 * reports it to the owning PathView's selection listener.
 */
package com.telteno.mobile.sync;

import android.view.View;

import com.telteno.mobile.backend.media.ContentMedia;

final class PathItemClickListener implements View.OnClickListener {
    final PathView pathView;

    PathItemClickListener(PathView pathView) {
        this.pathView = pathView;
    }

    @Override
    public final void onClick(View v) {
        ContentMedia tag = (ContentMedia) v.getTag();
        this.pathView.listener.onPathSelected(tag);
    }
}
