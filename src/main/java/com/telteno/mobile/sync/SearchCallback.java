/*
 * Receives a cache window of search results to show, and requests to clear them.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.database.CacheWindow;

public interface SearchCallback {
  
  void showResult(CacheWindow cursor);
  
  void clear();
}
