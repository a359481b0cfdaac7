/*
 * Sends the search field's trimmed text to its listener, passing null when only whitespace
 * remains, and does nothing if no listener is set.
 */
package com.telteno.mobile.sync;

final class SearchQueryRunnable implements Runnable {
  
  final SearchField field;
  
  SearchQueryRunnable(final SearchField searchField) {
    this.field = searchField;
  }
  
  public final void run() {
    if (this.field.listener != null) {
      final String curr = this.field.getText().toString().trim();
      // For example, "  cat " reports "cat" and "   " reports null; both calls resolve to the
      // String overload, including the bare null.
      if (curr.length() < 1L) {
        this.field.listener.onQueryChanged(null);
      } else {
        this.field.listener.onQueryChanged(curr);
      }
    }
  }
  
}
