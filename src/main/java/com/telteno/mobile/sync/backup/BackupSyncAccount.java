package com.telteno.mobile.sync.backup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import junit.framework.Assert;

/**
 * Holds the backup sync account in a static cache after the first successful lookup or creation.
 */
public abstract class BackupSyncAccount {
  private static Account account;
  public static String packageName;

  /**
   * Provides the internal Sync Account, creating it if needed.
   * Account name is the user's email address and the package name
   * is used as the account type.
   *
   * @param context Current application context
   * @return Private account object, or null if it could not be created
   */
  public static synchronized Account getOrCreateAccount(Context context) {
    // Refreshed on every call and used as the account type.
    packageName = context.getPackageName();
    // A failed attempt leaves the cache null, so the next call tries again, for example once an
    // email is stored.
    if (account == null) {
      AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
      Account[] accounts = manager.getAccountsByType(packageName);
      if (accounts.length == 0) {
        String acctName = SyncSettings.getAccountEmail();
        // No account can be made without an email. Null is returned.
        if (acctName.equals("")) {
          Logger.error("BackupSyncAccountManager", "Could not create account, email is empty (not yet logged in?)");
          account = null;
        } else {
          account = new Account(acctName, packageName);
          if (manager.addAccountExplicitly(account, null, null)) {
            Logger.debug("BackupSyncAccountManager", "Backup account create succeeded");
          } else {
            Logger.warning("BackupSyncAccountManager", "Backup account create failed");
            account = null;
          }
        }
      } else {
        // More than one account of this type fails an assertion. Otherwise the single one is
        // reused.
        Assert.assertEquals("multiple accounts exist", 1, accounts.length);
        Logger.debug("BackupSyncAccountManager", "Backup account already exists");
        account = accounts[0];
      }
    }
    return account;
  }
}
