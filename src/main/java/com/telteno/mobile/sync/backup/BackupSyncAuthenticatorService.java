/*
 * Creates one backup account authenticator per process and returns its binder to the system on
 * bind; onCreate always runs before onBind, so the authenticator exists by then.
 */
package com.telteno.mobile.sync.backup;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the backup account authenticator.
 */
public class BackupSyncAuthenticatorService extends Service {

  private static BackupAccountAuthenticator authenticator;

  @Override
  public void onCreate() {
    if (authenticator == null) {
      authenticator = new BackupAccountAuthenticator(this);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return authenticator.getIBinder();
  }

}
