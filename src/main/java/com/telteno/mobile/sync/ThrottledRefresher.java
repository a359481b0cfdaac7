/*
 * Base for refreshers that share a backend session, a Handler and the throttle test.
 */
package com.telteno.mobile.sync;

import android.os.Handler;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.sync.util.Logger;

public abstract class ThrottledRefresher
{
  private static final String LOG_TAG = ThrottledRefresher.class.getSimpleName();
  protected final FsioSessionWrapper syncService;
  protected final Handler handler;

  protected ThrottledRefresher(FsioSessionWrapper syncService)
  {
    this.syncService = syncService;
    // The Handler binds to the constructing thread's looper, so delayed tasks run on that thread.
    this.handler = new Handler();
  }

  public static boolean isResyncNeeded(long currentTime, long lastAttemptTime, long lastSuccessTime, long refreshIntervalMs)
  {
    boolean needed = false;

    // Example: an attempt at 1000, a success at 500 and an interval of 300000 give a lastTime of
    // 1000, so a resync is due from 301000.
    long lastTime = Math.max(lastAttemptTime, lastSuccessTime);
    if (currentTime >= lastTime + refreshIntervalMs)
    {
      Logger.debug(LOG_TAG, "resync needed, ms since last: " + (currentTime - lastTime));
      needed = true;
    }
    return needed;
  }
}
