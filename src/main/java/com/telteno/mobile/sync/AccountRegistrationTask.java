/*
 * Once the preferences observed for the given sync key have loaded, asks the application to enable
 * contact sync and logs an error when that call returns false.
 */
package com.telteno.mobile.sync;

import android.content.SharedPreferences;

import com.telteno.mobile.sync.util.ContactSyncObserver;
import com.telteno.mobile.sync.util.Logger;

final class AccountRegistrationTask extends ContactSyncObserver
{
   final SyncApplication application;

   AccountRegistrationTask(SyncApplication application_, final String syncKey)
   {
      super(syncKey);
      application = application_;
   }

   @Override
   protected final void onPreferencesLoaded(SharedPreferences preferences)
   {
      if(!application.enableContactSync()) {
         Logger.error("SyncApplication", "Failed to register sync account");
      }
   }
}
