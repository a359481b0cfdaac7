/*
 * Tells whether this app is in the foreground by running ForegroundTask and waiting for its
 * answer. An interruption or task failure is logged and reported as false.
 */
package com.telteno.mobile.sync.util;

import android.content.Context;

import java.util.concurrent.ExecutionException;

public abstract class ForegroundChecker {

    public static boolean isAppInForeground(final Context context) {

        boolean inForeground = false;

        try {
            // get() blocks the calling thread until the task has produced its result.
            inForeground = (Boolean) (new ForegroundTask()).executeTask(new Context[]{context}).get();
        } catch (InterruptedException e) {
            Logger.logError("ForegroudChecker", e);
        } catch (ExecutionException e) {
            Logger.logError("ForegroudChecker", e);
        }
        Logger.debug("ForegroudChecker", "is foreground: " + inForeground);
        return inForeground;
    }
}
