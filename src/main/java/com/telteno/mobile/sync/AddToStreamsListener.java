/*
 * On a click, announces the search bar's current text in a long toast and hands a filter holding
 * that same text to ContentStreamsFragment as its source.
 */
package com.telteno.mobile.sync;

import android.view.View;
import android.widget.Toast;

import com.telteno.mobile.sync.contentstreams.ContentStreamsFragment;

final class AddToStreamsListener implements View.OnClickListener {
  
  final SearchBarView view;
  
  AddToStreamsListener(final SearchBarView view) {
    this.view = view;
  }
  
  @Override
  public final void onClick(final View v) {
    Toast.makeText(this.view.getContext(), this.view.searchField.getText().toString() + " added to streams", Toast.LENGTH_LONG).show();
    final SearchFilter filter = new SearchFilter();
    filter.setQuery(this.view.searchField.getText().toString());
    // Empty text is not filtered out: it still shows the toast and becomes the filter's query.
    ContentStreamsFragment.setSource(filter);
  }
  
}
