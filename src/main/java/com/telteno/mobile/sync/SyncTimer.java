/*
 * Refreshes account details from the backend, throttled by refreshIntervalMs, and passes the
 * result to registered SyncListener objects. refresh sends a RetrieveAccountCommand when one is
 * due. Otherwise it posts one AccountInfoRefreshTask that calls refresh again after the interval.
 * pendingRequest blocks new sends until onRequestDone clears it. On success the subscription end
 * is stored, listeners are notified and an invalid subscription triggers the expiry notice.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.login.LoginManager;
import com.telteno.mobile.backend.media.AccountDetails;
import com.telteno.mobile.backend.media.RetrieveAccountCommand;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SyncTimer extends ThrottledRefresher
  implements RequestListener
{
  static final String LOG_TAG2 = SyncTimer.class.getSimpleName();
  private RetrieveAccountCommand pendingRequest;
  private final List<SyncListener> listeners = new ArrayList();
  Runnable pendingRunnable;
  private final long refreshIntervalMs;
  private long lastAttemptTime;
  private long lastSuccessTime;

  public SyncTimer(FsioSessionWrapper syncService, long refreshIntervalMs)
  {
    super(syncService);
    this.refreshIntervalMs = refreshIntervalMs;
  }

  public final void addListener(SyncListener listener)
  {
    // Duplicate registrations are ignored, so each listener is called once per result.
    if (!this.listeners.contains(listener))
      this.listeners.add(listener);
  }

  public final void removeListener(SyncListener listener)
  {
    if (this.listeners.contains(listener))
      this.listeners.remove(listener);
  }

  public final void refresh()
  {
    RetrieveAccountCommand pending = this.pendingRequest;
    if (pending == null)
    {
      long now = System.currentTimeMillis();
      // Both timestamps are set to the send time, so the next interval counts from the send
      // whatever the reply turns out to be.
      if (isResyncNeeded(now, this.lastAttemptTime, this.lastSuccessTime, this.refreshIntervalMs))
      {
        this.lastAttemptTime = now;
        Logger.debug(LOG_TAG2, "Refershing AccountInfo at: " + now);
        this.pendingRequest = new RetrieveAccountCommand();
        this.syncService.sendRequest(this.pendingRequest, this);
        this.lastSuccessTime = now;
      }
      else if (this.pendingRunnable == null)
      {
        // The task waits a full interval from now, not the remaining time. With the last send at
        // 0, an interval of 60000 and a call at 10000, it runs at 70000.
        this.pendingRunnable = new AccountInfoRefreshTask(this, now);
        this.handler.postDelayed(this.pendingRunnable, this.refreshIntervalMs);
      }
    }
    else
    {
      Logger.debug(LOG_TAG2, "trigger, nothing to do, already in progress");
    }
  }

  /**
   * pendingRequest is not cleared here.
   */
  public final void cancel()
  {
    if (this.pendingRequest != null)
    {
      Logger.debug(LOG_TAG2, "canceling req");
      this.syncService.cancelRequest(this.pendingRequest);
    }
    if (this.pendingRunnable != null)
    {
      Logger.debug(LOG_TAG2, "canceling runnable");
      this.handler.removeCallbacks(this.pendingRunnable);
      this.pendingRunnable = null;
    }
  }

  @Override
  public final void onRequestDone(BackendRequest request)
  {
    // Only the current request is handled; replies to cancelled or replaced requests are ignored.
    if ((request != null) && (request == this.pendingRequest))
    {
      if (request.isSuccessful())
      {
        this.lastSuccessTime = System.currentTimeMillis();
        Logger.debug(LOG_TAG2, "success, now: " + this.lastSuccessTime);
        RetrieveAccountCommand command = (RetrieveAccountCommand)request;
        AccountDetails details = command.getAccount().getInfo();
        Date subscriptionEnd = details.getSubscriptionEnd();
        // An absent end date leaves the stored setting unchanged.
        if (subscriptionEnd != null)
        {
          SyncSettings.setSubscriptionEnd(subscriptionEnd);
          SyncSettings.setSubscriptionEndKnown(true);
        }
        notifyListeners(details);
        ((SyncApplication)SyncApplication.getAppContext()).getBackend();
        if (!LoginManager.isSubscriptionValid(details))
          LoginManager.notifySubscriptionExpired(SyncApplication.getAppContext());
      }
      else
      {
        Logger.warn(LOG_TAG2, "failure, now: " + System.currentTimeMillis());
        // On failure listeners still get a callback, with a newly built empty AccountDetails.
        AccountDetails details = new AccountDetails();
        notifyListeners(details);
        Logger.debug(LOG_TAG2, request.getFailure().getMessage());
      }
      this.pendingRequest = null;
    }
  }

  private void notifyListeners(AccountDetails details)
  {
    // Listeners must not register or unregister inside the callback, since the ArrayList iterator
    // would throw ConcurrentModificationException.
    Iterator iterator = this.listeners.iterator();
    while (iterator.hasNext())
    {
      SyncListener listener = (SyncListener)iterator.next();
      listener.onAccountInfoUpdated(details);
    }
  }
}
