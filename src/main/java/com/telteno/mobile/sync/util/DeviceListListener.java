/*
 * Empty interface with no methods; DeviceListPageDownloader holds a field of this type.
 */
package com.telteno.mobile.sync.util;

public abstract interface DeviceListListener
{
}
