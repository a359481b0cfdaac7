/*
 * Whether syncing is allowed, or blocked because radio or roaming is disabled.
 */
package com.telteno.mobile.sync;

public enum SyncAvailability
{
   ALLOW, RADIO_DISABLED, ROAMING_DISABLED
}
