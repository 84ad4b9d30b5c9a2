// Stand-in for Google Play services' GoogleAuthUtil: tokens come from the host's AccountManager,
// for the account of type com.google with the given name.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
    private static final String TYPE = "com.google";

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        try {
            String token = AccountManager.get(context.getApplicationContext()).blockingGetAuthToken(new Account(accountName, TYPE), scope, true);
            // When the account needs the user's consent, this stub throws a plain
            // GoogleAuthException, whereas Play services throws UserRecoverableAuthException.
            if (token == null)
                throw new GoogleAuthException("no token for " + accountName);
            return token;
        } catch (OperationCanceledException e) {
            throw new GoogleAuthException(e.getMessage());
        } catch (AuthenticatorException e) {
            throw new GoogleAuthException(e.getMessage());
        }
    }

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context.getApplicationContext()).invalidateAuthToken(TYPE, token);
    }
}
