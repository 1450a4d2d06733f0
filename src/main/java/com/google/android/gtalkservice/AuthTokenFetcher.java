/*
 * Fetches an account auth token of one configured type through AccountManager. Each request runs
 * on a newly started thread, so the blocking call stays off the caller's thread. Each worker holds
 * a shared partial wake lock for the whole request. The outcome reaches the Callback on that
 * worker thread as a token, a permanent failure, or a request to retry later.
 * asyncRefreshAuthToken first invalidates the old token, so the fetch that follows cannot hand the
 * cached one back.
 */
package com.google.android.gtalkservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

public class AuthTokenFetcher {

    /**
     * One of these methods is called per completed fetch, from the background thread, so
     * implementations must handle their own threading.
     */
    public interface Callback {
        public void authTokenFetched(String username, String authToken);
        public void fetchAuthTokenLater(String username);
        public void authFailed(String username);
    }

    private static final String WAKELOCK_KEY = "GTALK_AUTH_TOKEN";

    private Context mContext;
    private String mAuthTokenType;
    private PowerManager.WakeLock mWakeLock;

    public AuthTokenFetcher(Context context, String authTokenType) {
        mContext = context;
        mAuthTokenType = authTokenType;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Wake locks are reference counted by default, so concurrent fetch threads can each
        // acquire and release this one lock without ending each other's hold.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
    }
    
    public void asyncFetch(final String username, final Callback callback) {
        // A missing callback throws at once on the caller's thread. A missing username is only
        // logged, and then no callback is made at all.
        if (callback == null) throw new IllegalStateException("fetch auth token missing callback");
        if (username == null) {
            Log.e("GTalkService", "fetch auth token error: no username!");
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    mWakeLock.acquire();
                    fetch(username, callback);
                } finally {
                    mWakeLock.release();
                }
            }
        }).start();
    }
    
    public void asyncRefreshAuthToken(final String username, final String authToken,
            final Callback callback) {
        if (callback == null)
            throw new IllegalStateException("refresh auth token missing callback");
        if (username == null) {
            Log.e("GTalkService", "refresh auth token error: no username!");
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    mWakeLock.acquire();
                    if (LogTag.sDebug) {
                        log("asyncRefreshAuthToken: inval old and async-fetch new token for "
                                + username);
                    }
                    // With an empty token there is nothing cached to clear, so invalidation is
                    // skipped and the fetch still runs.
                    if (!TextUtils.isEmpty(authToken)) {
                        AccountManager accountMgr = AccountManager.get(mContext);
                        accountMgr.invalidateAuthToken("com.google", authToken);
                    } else {
                        if (LogTag.sDebug) {
                            log("asyncRefreshAuthToken: auth token is already empty.");
                        }
                    }
                    fetch(username, callback);
                } finally {
                    mWakeLock.release();
                }
            }
        }).start();
    }

    private void fetch(String username, Callback callback) {
        try {
            if (LogTag.sDebug) {
                log("fetch: get auth token for " + username);
            }
            AccountManager accountMgr = AccountManager.get(mContext);
            Account account = new Account(username, "com.google");
            // The final true asks AccountManager to post a notification when the user must act. In
            // that case no token is returned, and the null branch reports a hard failure.
            String authToken = accountMgr.blockingGetAuthToken(account, mAuthTokenType, true);
            if (authToken == null) {
                callback.authFailed(username);
            } else {
                callback.authTokenFetched(username, authToken);
            }
        } catch (IOException e) {
            // retry later on any failure to get the token
            callback.fetchAuthTokenLater(username);
        } catch (AuthenticatorException e) {
            callback.fetchAuthTokenLater(username);
        } catch (OperationCanceledException e) {
            callback.fetchAuthTokenLater(username);
        }
    }
    
    private void log(String msg) {
        Log.e("GTalkService", "[AuthTokenFetcher] " + msg);
    }
}
