/*
 * Callbacks that SmsCreatorTask uses to report restore progress and outcome.
 */
package com.telteno.mobile.sync.backup.sms;

public interface SmsCreatorListener {
    public void onProgress(int pCount);
    public void onCreated();

    public void onFailed();
}
