/*
 * Downloads the whole device list page by page through the session wrapper. Each page is appended
 * to items, and the full list goes to the DeviceListObserver when paging ends or a request fails.
 * restart() starts or restarts the download. isIdle() is true while no list request is
 * outstanding.
 */
package com.telteno.mobile.sync.util;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.backend.devicefolder.ListDevicesRequest;
import com.telteno.mobile.backend.login.FsioSessionWrapper;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public final class DeviceListDownloader
  implements RequestListener
{
  private final FsioSessionWrapper requestManager;
  private final List items;
  private int offset;
  private ListDevicesRequest pendingRequest;
  private DeviceListObserver observer;
  private DeviceListPageDownloader pageDownloader;
  private boolean cancelled;

  public DeviceListDownloader(FsioSessionWrapper manager, DeviceListObserver obsrvr)
  {
    this.items = new ArrayList();
    
    offset = 0;
    // Starts as cancelled, so cancel() before the first restart() only logs.
    cancelled = true;
    // Null arguments fail the assertion at construction.
    Assert.assertFalse(manager == null || obsrvr == null);
    requestManager = manager;
    observer = obsrvr;
  }

  public final void restart()
  {
    items.clear();
    offset = 0;
    cancelled = false;
    requestNextPage();
  }

  public final void cancel()
  {
    if (cancelled) {
      Logger.debug("DeviceListDownloader", "Cancel already called.");
      return;
    }
    cancelled = true;
    // Clearing pendingRequest makes isIdle() report true after a cancel.
    if ( pendingRequest != null) {
      requestManager.cancelRequest(pendingRequest);
      pendingRequest = null;
    } if ( pageDownloader != null )
      pageDownloader.cancel();
    if (observer != null);
  }

  private void requestNextPage()
  {
    // The offset is the number of items already received, so each page begins after the last one.
    pendingRequest = new ListDevicesRequest(offset);
    requestManager.sendRequest(pendingRequest, this);
  }

  @Override
  public final void onRequestDone(BackendRequest request)
  {
    Logger.debug("DeviceListDownloader", "requestDone");

    pendingRequest = null;
    ListDevicesRequest listRequest = (ListDevicesRequest)request;
    // Keeps requesting pages while fewer items than getTotal() have arrived. A null device
    // list adds nothing.
    if (request.isSuccessful())
    {
      List devices = listRequest.getFolder().getItems();
      if (devices != null)
        items.addAll(devices);
      // Paging stops on an empty or null page even below the total, or once the total is reached.
      // Example: total 50 with pages of 20 requests offsets 0, 20 and 40, then reports 50 items.
      if( devices != null && !devices.isEmpty() && items.size() < listRequest.getFolder().getTotal())
      {
        offset = items.size();
        requestNextPage();
        return;
      }
      else
      {
        if (observer != null) {
          observer.onDevicesLoaded(items);
          return;
        }
        else {
          Logger.warn("DeviceListDownloader", "observer is null");
          return;
        }
      }
    }
    
    if (observer == null) {
      Logger.warn("DeviceListDownloader", "observer is null");
      return;
    }
    // A failure still hands over the items gathered from earlier pages.
    observer.onDevicesLoadFailed(items, request.getFailure());
  }

  public final void setObserver(DeviceListObserver newObserver)
  {
    observer = newObserver;
  }

  public final boolean isIdle() {
    return pendingRequest == null;
  }
}
