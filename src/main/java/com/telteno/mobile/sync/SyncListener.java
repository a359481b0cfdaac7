/*
 * Callback that receives account details each time an account refresh completes.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.media.AccountDetails;

public abstract interface SyncListener
{
  public abstract void onAccountInfoUpdated(AccountDetails details);
}
