/*
 * Handles a click by resetting the search bar and then calling clear on the bar's listener, which
 * must already be set.
 */
package com.telteno.mobile.sync;

import android.view.View;

final class SearchBarClickListener implements View.OnClickListener {
  
  final SearchBarView view;
  
  SearchBarClickListener(final SearchBarView searchBarView) {
    this.view = searchBarView;
  }
  
  @Override
  public final void onClick(final View view) {
    this.view.reset();
    this.view.listener.clear();
  }
  
}
