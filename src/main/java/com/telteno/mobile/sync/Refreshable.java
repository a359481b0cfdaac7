package com.telteno.mobile.sync;

/**
 * Something whose displayed data can be refreshed
 */
public interface Refreshable
{
   /**
    * Refreshes the displayed data.
    */
   void refresh();
}
