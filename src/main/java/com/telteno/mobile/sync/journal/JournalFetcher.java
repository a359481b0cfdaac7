/*
 * Common start and cancel entry points that JournalUpdater uses for both downloaders.
 */
package com.telteno.mobile.sync.journal;

public interface JournalFetcher
{

    void start();

    void cancel();
}
