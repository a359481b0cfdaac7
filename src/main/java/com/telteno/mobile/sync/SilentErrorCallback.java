/*
 * Login observer whose success and failure callbacks both do nothing, so any login outcome passed
 * to it is dropped.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.login.LoginObserver;

import java.io.IOException;

final class SilentErrorCallback implements LoginObserver
{
   final SyncApplication application;

   SilentErrorCallback(SyncApplication application_)
   {
      application = application_;
   }

   @Override
   public final void onLoginSucceeded() {}

   @Override
   public final void onLoginFailed(IOException ioException, int code) {}
}
