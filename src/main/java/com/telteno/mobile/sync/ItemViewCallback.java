/*
 * Carries the view and position of an asynchronous item request made in
 * AbstractItemAdapter.getItemView. When the media loads, it binds the media through the adapter's
 * bindItem with those same values.
 */
package com.telteno.mobile.sync;

import android.view.View;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.database.MediaCallback;

final class ItemViewCallback implements MediaCallback {

    private final int position;
    private final View convertView;
    private final AbstractItemAdapter adapter;
    
    ItemViewCallback(AbstractItemAdapter adapter, View convertView, int position) {
        this.adapter = adapter;
        this.convertView = convertView;
        this.position = position;
    }

    @Override
    public final void onMediaLoaded(ContentMedia file) {       
        adapter.bindItem(file, convertView, position);
    }
}
