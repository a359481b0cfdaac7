/*
 * Pages through the device list with ListDevicesRequest and appends each page to items. After each
 * page it requests the next offset while fewer items than the folder total have arrived. Its
 * session wrapper comes from the application's API client when the object is created.
 */
package com.telteno.mobile.sync.util;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.BackendErrorInfo;
import com.telteno.mobile.backend.media.BaseRequest;
import com.telteno.mobile.backend.devicefolder.ListDevicesRequest;
import com.telteno.mobile.sync.SyncApplication;

import java.util.ArrayList;
import java.util.List;

public final class DeviceListPageDownloader
  implements RequestListener
{
  /**
   * Requires the application context to be a SyncApplication; otherwise construction fails with a
   * ClassCastException.
   */
  private final FsioSessionWrapper requestManager = ((SyncApplication) SyncApplication.getAppContext()).getApiClient();
  private ListDevicesRequest pendingRequest;
  private final List items = new ArrayList();
  private DeviceListListener listener;
  private int offset;
  private boolean cancelled;

  public final void cancel()
  {
    if (cancelled) {
      Logger.debug("DeviceListDownloader", "Cancel already called.");
      return;
    }
    cancelled = true;
    // Cancels the outstanding request but keeps the reference in pendingRequest.
    if ( pendingRequest != null)
      requestManager.cancelRequest(pendingRequest);
    if (listener != null);
  }

  @Override
  public final void onRequestDone(BackendRequest request)
  {
    Logger.debug("DeviceListDownloader", "requestDone");
    
    ListDevicesRequest pageRequest =(ListDevicesRequest)request;
    if (request.hasFailed()) {
      BaseRequest apiRequest = (BaseRequest)request;
      BackendErrorInfo permissionError = apiRequest.getErrorInfo();

      // Error code 115 needs no further handling.
      if ((permissionError != null) && (115 == permissionError.getCode())) {
        return;
      }
      request.getFailure();
      return;
    }
    List pageItems = pageRequest.getFolder().getItems();

    if (pageItems != null) {
      items.addAll(pageItems);

      // Paging continues only when a page had a non-null item list and the total is still ahead.
      if(items.size() < pageRequest.getFolder().getTotal()) {
          offset = items.size();
          pendingRequest = new ListDevicesRequest(offset);
          requestManager.sendRequest(pendingRequest, this);
      }   
    }
  }
}
