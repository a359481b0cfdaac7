/*
 * Account authenticator for the backup account type that offers no account operations of its own.
 * Editing properties, adding accounts and confirming credentials answer with a null bundle. Token
 * requests, token labels, credential updates and feature checks throw
 * UnsupportedOperationException. Accounts of this type are added directly by BackupSyncAccount
 * through addAccountExplicitly, so none of these flows is needed to create one.
 */
package com.telteno.mobile.sync.backup;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

public final class BackupAccountAuthenticator extends AbstractAccountAuthenticator {
  public BackupAccountAuthenticator(Context context) {
    super(context);
  }

  @Override
  public final Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
    return null;
  }

  @Override
  public final Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
      String authTokenType, String[] requiredFeatures, Bundle options)
          {
    return null;
  }

  @Override
  public final Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
    return null;
  }

  @Override
  public final Bundle getAuthToken(AccountAuthenticatorResponse response,
      Account account, String authTokenType, Bundle options
      ) {
    // Auth tokens are never issued here, so any caller asking for one gets this exception instead
    // of a result bundle.
    throw new UnsupportedOperationException();
  }

  @Override
  public final String getAuthTokenLabel(String authTokenType) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final Bundle updateCredentials(AccountAuthenticatorResponse response,
      Account account, String authTokenType, Bundle options
      ) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final Bundle hasFeatures(AccountAuthenticatorResponse response,
      Account account, String[] features) {
    throw new UnsupportedOperationException();
  }
}
