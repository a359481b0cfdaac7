/*
 * Callbacks through which DeviceListDownloader delivers the accumulated device list, either
 * complete or together with the failure.
 */
package com.telteno.mobile.sync.util;

import java.io.IOException;
import java.util.List;

public abstract interface DeviceListObserver
{
  public abstract void onDevicesLoaded(List devices);

  public abstract void onDevicesLoadFailed(List devices, IOException failure);
}
