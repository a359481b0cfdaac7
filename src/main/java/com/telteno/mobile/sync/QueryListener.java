/*
 * Receives search query changes, given as a String or a CharSequence, and requests to clear them.
 */
package com.telteno.mobile.sync;

public interface QueryListener {
  public void onQueryChanged(String token);
  public void onQueryChanged(CharSequence query);
  public void clear();
}
