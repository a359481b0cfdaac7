/*
 * Callback for the operator login: token delivery and notice that authentication has finished.
 */
package com.telteno.mobile.sync;

public interface OperatorCallback {
    void onTokenReceived(String token);

    void onAuthFinished();
}
