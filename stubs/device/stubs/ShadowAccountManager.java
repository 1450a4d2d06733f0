/*
 * Stand-in (part of the device stand-in) for the host's AccountManager: Robolectric's shadow,
 * with the account authenticator's part that it lacks. Where the device holds no token for one
 * of its "com.google" accounts, blockingGetAuthToken asks the authenticator, which hands out the
 * account's current "mail" token from stubs/accounts.properties (as the device's sign-in service
 * would fetch it) and caches it, or nothing when the file has no token for it; so after
 * invalidateAuthToken drops a token, the next one is the current one. Other accounts and token
 * types get nothing.
 */
package stubs;

import android.accounts.Account;
import android.accounts.AccountManager;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AccountManager.class)
public class ShadowAccountManager extends org.robolectric.shadows.ShadowAccountManager {
    @Implementation
    @Override
    protected String blockingGetAuthToken(Account account, String authTokenType,
            boolean notifyAuthFailure) {
        String token = super.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
        if (token == null && "mail".equals(authTokenType)
                && Arrays.asList(getAccountsByType("com.google")).contains(account)) {
            token = StubConfig.accounts().get(account.name);
            if (token == null || token.isEmpty()) {
                return null;
            }
            setAuthToken(account, authTokenType, token);
        }
        return token;
    }
}
