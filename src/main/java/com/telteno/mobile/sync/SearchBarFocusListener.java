/*
 * Hides the soft keyboard when the watched view loses focus, and does nothing when it gains focus.
 */
package com.telteno.mobile.sync;

import android.view.View;

final class SearchBarFocusListener implements View.OnFocusChangeListener {
  
  final SearchBarView view;
  
  SearchBarFocusListener(final SearchBarView searchBarView) {
    this.view = searchBarView;
  }
  
  /**
   * The parameter named view shadows the field, so this.view is the search bar and not the view
   * whose focus changed.
   */
  @Override
  public final void onFocusChange(final View view, final boolean hasFocus) {
    if (!hasFocus) {
      this.view.hideSoftKeyboard();
    }
  }
  
}
