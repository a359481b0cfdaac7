package com.telteno.mobile.sync.backup.contacts;

/**
 * Receives the number of contacts on the device that ContactScanTask counted.
 */
public interface ContactCountCallback
{
    public abstract void onCountFetched(int count);
}
