/*
 * Keeps chat-server connections alive in the background for the device's login account and hands
 * them to client apps over Binder. onCreate loads the provider settings and the Gservices query
 * maps, starts a worker thread whose looper every GTalkConnection runs on, and registers a network
 * listener and a broadcast receiver; it then binds to the login service, and only once that
 * binding arrives is the service marked initialized and are connections audited and created.
 * mConnections and mPrimaryConnection are guarded by a read/write lock, and the first connection
 * created becomes the primary one. Network, connection and settings events arrive as messages on
 * mHandler, and clients reach the service through one of two stubs that onBind chooses by intent
 * action.
 */
package com.google.android.gtalkservice.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkConnectivityListener;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Im;
import stubs.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.collect.Sets;
import com.google.android.datamessaging.DataMessagingError;
import com.google.android.datamessaging.DataMessagingService;
import com.google.android.datamessaging.IDataMessagingService;
import com.google.android.googleapps.IGoogleLoginService;
import com.google.android.googlelogin.GoogleLoginServiceConstants;
import com.google.android.gtalkservice.Account;
import com.google.android.gtalkservice.AuthTokenFetcher;
import com.google.android.gtalkservice.ConnectionError;
import com.google.android.gtalkservice.ConnectionState;
import com.google.android.gtalkservice.GTalkConnection;
import com.google.android.gtalkservice.IGTalkConnection;
import com.google.android.gtalkservice.IGTalkConnectionListener;
import com.google.android.gtalkservice.IGTalkService;
import com.google.android.gtalkservice.IImSession;
import com.google.android.gtalkservice.ImSession;
import com.google.android.gtalkservice.LogTag;
import com.google.android.gtalkservice.Presence;
import com.google.android.gtalkservice.PushMessagingRegistrar;
import com.google.android.gtalkservice.ServiceAutoStarter;
import com.google.android.gtalkservice.extensions.ChatClosedProvider;
import com.google.android.gtalkservice.extensions.ChatReadProvider;
import com.google.android.gtalkservice.extensions.DataMessageProvider;
import com.google.android.gtalkservice.extensions.OtrQueryProvider;
import com.google.android.gtalkservice.extensions.RmqAckProvider;
import com.google.android.gtalkservice.extensions.RmqLastIdReceivedProvider;
import com.google.android.gtalkservice.extensions.SelectiveAckProvider;
import com.google.android.gtalkservice.extensions.SharedStatusProvider;
import com.google.android.gtalkservice.extensions.StreamAckProvider;
import com.google.android.gtalkservice.usagegauge.UsageGauge;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jivesoftware.smack.provider.ProviderManager;

public class GTalkService extends Service {
    private static final String TAG = "GTalkService";

    /**
     * Broadcast action the receiver listens for; on it the master auto-sync flag is polled again
     * and connections are audited, because auto-connect can depend on that flag.
     */
    private static final String ACTION_SYNC = "com.android.sync.SYNC_CONN_STATUS_CHANGED";

    /** The authentication service token type. */
    private static final String AUTH_TYPE = "mail";

    /**
     * Column order here must match ACCOUNT_ID_COLUMN through ACCOUNT_PASSWORD_COLUMN, which
     * keepSignedIn uses as cursor indexes; reordering one without the other reads the wrong
     * columns.
     */
    private static final String[] ACCOUNT_PROJECTION = {
        "_id",
        "provider",
        "username",
        "pw",
    };

    /**
     * Each name becomes one "name=?" clause and one bind argument in initGservicesQueryMap, so the
     * selection and its arguments always have the same count; any name starting with "gtalk:" is
     * observed as well through a LIKE clause.
     */
    private static final String[] OBSERVED_GSERVICES = {
        "gtalk_hostname",
        "gtalk_rmq_ack_interval",
        "gtalk_active_heartbeat_ping_interval_ms",
        "gtalk_heartbeat_ping_interval_ms",
        "gtalk_sync_heartbeat_ping_interval_ms",
        "gtalk_nosync_heartbeat_ping_interval_ms",
        "gtalk_heartbeat_ack_timeout_ms",
        "gtalk_secure_port",
        "gtalk_min_reconnect_delay_short",
        "gtalk_reconnect_variant_short",
        "gtalk_min_reconnect_delay_long",
        "gtalk_reconnect_variant_long",
        "gtalk_idle_timeout_ms",
        "gtalk_max_reconnect_delay",
        "gtalk_short_network_downtime",
        "gtalk_connect_on_auto_sync",
        "gtalk_use_rmq2",
        "gtalk_support_rmq_and_rmq2",
        "gtalk_rmq2_include_stream_id",
    };

    // number of milliseconds to delay when reacting to a gservices change
    private static final int GSERVICES_POST_DELAY_MS = 10000; // 10 seconds

    /**
     * 15 * 60 * 1000 = 900000 ms, used when gtalk_idle_timeout_ms is missing or cannot be parsed.
     */
    private static final long DEFAULT_IDLE_TIMEOUT = 15 * 60 * 1000;
    /**
     * Static so that the static isUserIdle can read it; set only by initIdleTimeout during
     * onCreate.
     */
    private static long sIdleTimeout;
    /**
     * Seeded in onCreate from PowerManager.isScreenOn and afterwards changed only by SCREEN_OFF
     * and USER_PRESENT broadcasts.
     */
    private static boolean sScreenOff;
    /**
     * Zero means no screen-off time is recorded. It is set only on the first SCREEN_OFF after
     * being cleared and reset on USER_PRESENT, so repeated screen-off broadcasts do not restart
     * the idle clock.
     */
    private static long sScreenOffTimestamp;

    /**
     * Guarded by mIpcLock and set once, when the login service binds. Until then
     * asyncCreateGTalkConnection queues listeners instead of creating connections.
     */
    private boolean mServiceInitialized;

    private ServiceConnection mGlsConnection;
    /**
     * Accessed only through getGls and setGls under mIpcLock. It is null before the binding
     * arrives and after the service disconnects, and most callers return early when it is null.
     */
    private IGoogleLoginService mGls;

    private StatusBarNotifier mStatusBarNotifier;

    /** Provider settings for GTalk */
    private Im.ProviderSettings.QueryMap mSettingsQueryMap;

    /**
     * Cached copy of the provider setting. The settings observer compares against it so that the
     * primary connection resends its presence capability only when the value really changes.
     */
    private boolean mShowMobileIndicator;

    /**
     * Starts true but is overwritten in onCreate from ConnectivityManager. While false,
     * createConnection refuses to create any connection.
     */
    private boolean mBackgroundDataEnabled = true;

    /**
     * Guarded by mIpcLock because it is written from the receiver and read from Binder threads.
     * While true, createGTalkConnection returns null, autoConnect is false and audits force
     * logouts.
     */
    private boolean mDeviceStorageLow;

    /**
     * Small monitor for mGls, mServiceInitialized and mDeviceStorageLow only; the connection list
     * uses the read/write lock instead.
     */
    private Object mIpcLock = new Object();

    // Lock to sync between reading/writing the mConnections
    private ReentrantReadWriteLock mSessionsLock = new ReentrantReadWriteLock();
    private Lock mSessionsReadLock = mSessionsLock.readLock();
    private Lock mSessionsWriteLock = mSessionsLock.writeLock();

    /**
     * Holds at most one wrapper per username, because createConnection looks up the username under
     * the write lock before adding. Iteration happens under the read lock, and code that may call
     * removeConnection while looping copies the list first.
     */
    private ArrayList<GTalkConnectionWrapper> mConnections;

    /**
     * List of IGTalkConnectionListener instances which were passed in for
     * asynchronous creation of the first GTalkConnection.
     */
    private ArrayList<AsyncGTalkConnectionListener> mAsyncConnectionListeners =
                new ArrayList<AsyncGTalkConnectionListener>();

    /**
     * Serves both as the broadcast receiver registered in onCreate and as the callback that
     * receives auth token fetch results.
     */
    private AccountsAndSettingsMonitor mAccountsAndSettingsMonitor;

    /**
     * Created in the login-service connection callback; it stays null until then, and also if
     * getAndroidId throws. While it is null, the data-messaging stub answers register and
     * unregister requests with RETRY_LATER.
     */
    private PushMessagingRegistrar mPushMessagingRegistrar;

    /**
     * Supplies the provider id used in database selections and is handed to every new
     * GTalkConnection.
     */
    private GTalkServiceContext mServiceContext;

    /** The looper of the worker thread the connections run on. */
    private Looper mWorkerLooper;

    /**
     * Posts EVENT_NETWORK_STATE_CHANGED to mHandler; createConnection also reads its current
     * network info and debounced state.
     */
    private NetworkConnectivityListener mNetworkConnectivityListener;

    /** The primary connection. IM apps bind to this connection. */
    private IGTalkConnection mPrimaryConnection;

    /**
     * The device resource for the JID.
     * If settings has stored one, then use that, otherwise a random one
     * is computed.
     */
    private String mJidResource;

    /** Whether auto-connect follows the auto-sync setting */
    private boolean mControlAutoConnectUsingAutoSync;

    /**
     * Whether "Auto-sync" is enabled in system Settings -&gt; Accounts &amp; sync
     */
    private boolean mAutoSyncEnabled;

    /**
     * The QueryMap instance for accessing "gtalk:" properties from
     * Settings.Gservices
     */
    private Settings.Gservices.QueryMap mGservices;

    /**
     * Whether there is pending (scheduled) task to process Gservices setting
     * change. This is used in the callback for when Gservices change, so we
     * don't set a QueryMap change processing to run too frequently.
     */
    private boolean mPendingGservicesChange = false;

    /**
     * Elapsed-realtime timestamp from onCreate; dump prints the time since then.
     */
    private long mServiceCreationTime;

    /**
     * Message.what codes handled by mHandler. This file posts only EVENT_NETWORK_STATE_CHANGED,
     * through the listener, and EVENT_GSERVICES_CHANGED; the connection events carry their
     * GTalkConnection in msg.obj.
     */
    public static final int EVENT_NETWORK_STATE_CHANGED             = 100;
    public static final int EVENT_CONNECTION_ESTABLISHED            = 200;
    public static final int EVENT_CONNECTION_CLOSED                 = 300;
    public static final int EVENT_REFRESH_AUTH_TOKEN                = 400;
    public static final int EVENT_GSERVICES_CHANGED                 = 500;

    public static final int EVENT_CRASH_APP                         = 1000;

    /**
     * Subclass Handler to implement message handling.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case EVENT_NETWORK_STATE_CHANGED:
                networkStateChanged();
                break;

            case EVENT_CONNECTION_ESTABLISHED:
                // connectionEstablished may throw IllegalStateException; it is logged and dropped
                // so the handler keeps running.
                try {
                    ((GTalkConnection)msg.obj).connectionEstablished();
                } catch (IllegalStateException ex) {
                    Log.w(TAG, "EVENT_CONNECTION_ESTABLISHED: caught " + ex);
                }
                break;

            case EVENT_CONNECTION_CLOSED:
                // arg2 carries the connection id and arg1 the error code, and both are passed on
                // unchanged to connectionClosed.
                int connectionId = msg.arg2;
                int error = msg.arg1;
                ((GTalkConnection)msg.obj).connectionClosed(connectionId,
                                                            error,
                                                            true);
                break;

            case EVENT_REFRESH_AUTH_TOKEN:
                refreshAuthToken((GTalkConnection)msg.obj);
                break;

            case EVENT_GSERVICES_CHANGED:
                synchronized (this) {
                    // Clearing the flag first means any Gservices change seen from here on
                    // schedules a fresh message instead of being absorbed.
                    mPendingGservicesChange = false;
                    mSessionsReadLock.lock();
                    // The count is taken under the read lock, which is released before acting:
                    // both branches can reach createConnection, which takes the write lock, and a
                    // ReentrantReadWriteLock cannot upgrade a held read lock.
                    final int connectionNum = mConnections.size();
                    mSessionsReadLock.unlock();
                    // With no connections a full initialization runs, using the current
                    // always-sign-in setting; otherwise resetOnGservicesChange compares each
                    // connection's settings with the new ones.
                    if (connectionNum <= 0) {
                        if (LogTag.sDebug) {
                            log("EVENT_GSERVICES_CHANGED: no connection, " +
                                      "create new ones");
                        }
                        initializeConnection(
                                mSettingsQueryMap
                                    .getAutomaticallyConnectToGTalkServer());
                    } else {
                        if (LogTag.sDebug) {
                            log("EVENT_GSERVICES_CHANGED: reset current " +
                                      "connections");
                        }
                        resetOnGservicesChange();
                    }
                }
                break;

            case EVENT_CRASH_APP:
                // Intentionally crash this process.
                log("received EVENT_CRASH_APP");
                throw new RuntimeException();

            }
        }
    };

    /**
     * Clears the account's cached token and asks the fetcher to refresh it, passing the old token
     * along. The result comes back to mAccountsAndSettingsMonitor, where authTokenFetched builds a
     * new account and audits without stopping anything. If the login service is not bound, the
     * token is left as it is.
     */
    private void refreshAuthToken(GTalkConnection connection) {
        IGoogleLoginService gls = getGls();
        if (gls == null) {
            if (LogTag.sDebug) {
                log("asyncRefreshAuthToken: GLS not yet available");
            }
            return;
        }

        Account account = connection.getAccount();
        String oldToken = account.getAuthToken();
        // The token is cleared before the fetch starts, so the account holds no token until the
        // refreshed one is applied.
        account.setAuthToken(null);
        mAuthTokenFetcher.asyncRefreshAuthToken(
            account.getUsername(), oldToken, mAccountsAndSettingsMonitor);
    }

    /**
     * The read lock is held for the whole dump so the list cannot change mid-print.
     * printDiagnostics also calls this with null fd and args, which the body does not use.
     */
    @Override
    protected void dump(FileDescriptor fd, PrintWriter out, String[] args) {
        mSessionsReadLock.lock();
        try {
            if (getDeviceStorageLow()) {
                out.println("");
                out.println("----- DEVICE STORAGE IS LOW -----");
                out.println("");
            }

            // Whole seconds since onCreate; for example 3725 seconds is printed by
            // formatElapsedTime as 1:02:05.
            long elapsed = (SystemClock.elapsedRealtime() -
                    mServiceCreationTime) / 1000;
            out.println("Time since service creation: " +
                    DateUtils.formatElapsedTime(elapsed));
            out.println("User idle: " + isUserIdle());
            out.println("Screen-off: " + sScreenOff);

            out.println("Using AutoSync: " + mControlAutoConnectUsingAutoSync);
            out.println("Number of connections: " + mConnections.size());
            // Connections are numbered from 1 in list order.
            int i = 1;
            for (GTalkConnectionWrapper connection : mConnections) {
                out.println("");
                out.println("connection #" + i++);
                out.println("------------------------");
                GTalkConnection conn = connection.getGTalkConnection();
                conn.dump(out);
                out.println("------------------------");
            }
            out.println("");
            UsageGauge.dump(out);
        } finally {
            mSessionsReadLock.unlock();
        }
    }

    /**
     * Idle only when the screen is off and strictly more than sIdleTimeout ms have passed since it
     * went off. For example, with a 900000 ms timeout, the screen off at 1000000 and now 1950000,
     * 950000 > 900000 gives true. If onCreate found the screen already off, the timestamp is still
     * 0, so the difference is the whole time since boot.
     */
    public static boolean isUserIdle() {
        if (sScreenOff) {
            long now = SystemClock.elapsedRealtime();
            if (now - sScreenOffTimestamp > sIdleTimeout) {
                if (LogTag.sVerbose) {
                    log("isUserIdle: true");
                }
                return true;
            } else {
                if (LogTag.sVerbose) {
                    log("isUserIdle: false, " + (now - sScreenOffTimestamp) +
                            "/" + sIdleTimeout);
                }
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Forwards the idle flag to every connection while holding the read lock, so the list cannot
     * change during the loop.
     */
    private void sendDeviceIdleStatusForConnections(boolean idle) {
        mSessionsReadLock.lock();
        try {
            for (GTalkConnectionWrapper connWrapper : mConnections) {
                sendDeviceIdleStatusForConnection(connWrapper, idle);
            }
        } finally {
            mSessionsReadLock.unlock();
        }
    }

    private void sendDeviceIdleStatusForConnection(
            GTalkConnectionWrapper connWrapper, boolean idle) {
        GTalkConnection connection = connWrapper.getGTalkConnection();
        connection.sendDeviceIdleStatus(idle);
    }

    private boolean getDeviceStorageLow() {
        synchronized (mIpcLock) {
            return mDeviceStorageLow;
        }
    }

    private void setDeviceStorageLow(boolean flag) {
        synchronized (mIpcLock) {
            mDeviceStorageLow = flag;
        }
    }

    /**
     * Sets the flag before auditing, so the audit sees autoConnect() as false and forcibly logs
     * out every running session.
     */
    public void handleDeviceStorageLow() {
        LogTag.logEvent(LogTag.EVENT_TYPE_DEVICE_STORAGE_LOW);
        setDeviceStorageLow(true);
        mAccountsAndSettingsMonitor.auditGTalkConnections();
    }

    /**
     * Clearing the flag and auditing again lets connections be re-created if background data and
     * the auto-sync rules also allow it.
     */
    public void handleDeviceStorageOk() {
        LogTag.logEvent(LogTag.EVENT_TYPE_DEVICE_STORAGE_OK);
        setDeviceStorageLow(false);
        mAccountsAndSettingsMonitor.auditGTalkConnections();
    }

    /**
     * Gets the Account for the current primary account.
     *
     * @param callback the auth token fetch callback to use. If
     *            non-<code>null</code>, and the current primary account has no
     *            auth token cached, this method will asynchronously fetch an
     *            auth token for the primary account, and notify the callback
     *            when the fetch succeeded/failed.
     * @return a new account if the primary accounts exists, null otherwise
     */
    public Account getPrimaryAccount(AuthTokenFetcher.Callback callback) {
        // Asks the login service for its account without a network check. RemoteException is
        // logged and gives null, the same as when no account exists.
        Account account = null;
        try {
            IGoogleLoginService gls = getGls();
            if (gls == null) {
                if (LogTag.sDebug) {
                    log("getPrimaryAccount: GLS not yet ready");
                }
                return null;
            }
            String username = gls.getAccount(false /* no network checking */);
            account = username == null ? null
                    : getAccount(username, callback);
        } catch (RemoteException doe) {
            Log.w(TAG, "login service dead: ", doe);
        }
        return account;
    }

    /**
     * Checks if the given username is a valid account name.
     *
     * @param username the account name to check
     * @return true if the given username is a valid account, false otherwise
     */
    private boolean isValidAccount(String username) {
        // Linear search over the login service's accounts. It uses mGls directly rather than
        // getGls, calls equals on username so username must be non-null, and returns false on
        // RemoteException.
        try {
            String[] accounts = mGls.getAccounts();
            for (String name : accounts) {
                if (username.equals(name)) {
                    return true;
                }
            }
        } catch (RemoteException ex) {
            Log.e(TAG, "isValidAccount caught " + ex);
        }
        return false;
    }

    /**
     * Returns null when the login service is missing or the name is not one of its accounts.
     * Otherwise it reads the cached credential; with an empty token and a non-null callback it
     * starts an async fetch and returns null, leaving the callback to finish the work. With a null
     * callback it builds the account anyway, possibly without a token, which is what
     * createGTalkConnection relies on.
     */
    private Account getAccount(String username,
                               AuthTokenFetcher.Callback callback) {
        IGoogleLoginService gls = getGls();
        if (gls == null) {
            Log.w(TAG, "getAccount: GLS not yet available");
            return null;
        }

        Account account = null;
        try {
            if (!isValidAccount(username)) {
                Log.e(TAG, "getAccount: " + username +
                        " is not a valid account");
                return null;
            }

            String token = gls.peekCredentials(username, AUTH_TYPE);
            // Both conditions matter: callers that pass no callback still get an Account, and
            // handle a missing token themselves.
            if (TextUtils.isEmpty(token) && callback != null) {
                log("getAccount: empty auth token, start async token fetch...");
                mAuthTokenFetcher.asyncFetch(username, callback);
            } else {
                account = createAccount(username, token);
            }
        } catch (RemoteException doe) {
            Log.w(TAG, "login service dead: ", doe);
        }
        return account;
    }

    /**
     * Makes sure our IM related GTalk accounts in sync with what is provided by
     * GLS.
     *
     * @param username the Google account name.
     */
    private void reconcileGTalkAccount(String username) {
        // With a null username it asks for the primary account and deletes nothing when one
        // exists; only when none exists are all IM accounts of this provider deleted. With a
        // username it deletes that user's rows only when the login service no longer lists the
        // name.
        IGoogleLoginService gls = getGls();
        if (gls == null) {
            if (LogTag.sDebug) {
                log("reconcileGTalkAccount: GLS not yet ready");
            }
            return;
        }
        if (LogTag.sDebug) {
            log("reconcileGTalkAccount for username=" + username);
        }

        if (username == null) {
            try {
                username = gls.getAccount(false /* no network checking */);
                if (!TextUtils.isEmpty(username)) {
                    return;
                }
            } catch (RemoteException ex) {
                Log.w(TAG, "reconcileGTalkAccount caught ", ex);
                return;
            }
        } else if (isValidAccount(username)) {
            return;
        }

        StringBuilder buf = new StringBuilder();
        buf.append("provider");
        // The provider id is appended as a literal and the username is bound as an argument; for
        // provider id 5 and a username the selection is "provider=5 AND username=?".
        buf.append('=').append(mServiceContext.getGtalkProviderId());

        String[] selectionArgs = null;
        if (username != null) {
            buf.append(" AND ").append("username").append("=?");
            selectionArgs = new String[] { username };
        }

        String selection = buf.toString();
        // when no username provided, we delete all our GTalk accounts
        // username is null when there is no GLS account associated
        Log.i(TAG, "[GTalkService] delete IM account(s) " +
                (username != null ? username : "because there is no GLS account"));
        getContentResolver().delete(Im.Account.CONTENT_URI,
                                    selection,
                                    selectionArgs);
    }

    /**
     * Creates an Account by grabbing all the necessary pieces of information together.
     */
    private Account createAccount(String username, String token) {
        // Builds an Account from settings only when the username is non-empty and the login
        // service reports a non-zero android id, from which Settings.getGTalkDeviceId derives the
        // device id; every failure returns null. A null token is allowed here.
        if (LogTag.sDebug) {
            log("createAccount: user=" + username);
        }
        if (TextUtils.isEmpty(username)) {
            Log.e(TAG, "createConnection: empty username.");
            return null;
        }

        long androidId;
        try {
            IGoogleLoginService gls = getGls();
            if (gls == null) {
                Log.w(TAG, "createAccount: GLS not available");
                return null;
            }
            androidId = gls.getAndroidId();
            if (androidId == 0L) {
                // we want to know what happened
                LogTag.logEvent(LogTag.EVENT_TYPE_ANDROID_ID_ZERO);
                Log.e(TAG, "createAccount: gls.getAndroidId() returned 0!");
                return null;
            }

        } catch (RemoteException ex) {
            Log.e(TAG, "createConnection: server died.");
            return null;
        }

        return Account.createAccountFromSettings(this,
                                                 username,
                                                 token,
                                                 Settings.getGTalkDeviceId(androidId));
    }

    /**
     * Created in onCreate with AUTH_TYPE; getAccount, refreshAuthToken and createGTalkConnection
     * all start fetches through it.
     */
    private AuthTokenFetcher mAuthTokenFetcher;
    /**
     * Built once in onCreate; it selects this provider's accounts whose last_login_state is 1 and
     * is used both to clear that flag after boot and to log those accounts back in.
     */
    private String mLastLoginStateSelection;

    @Override
    public void onCreate() {
        // Logging levels are read first so that every later LogTag.sDebug check in onCreate
        // reflects them.
        LogTag.queryLoggingLevel();
        if (LogTag.sDebug) {
            log("onCreate");
        }
        LogTag.logEvent(LogTag.EVENT_TYPE_ON_CREATE);

        mServiceCreationTime = SystemClock.elapsedRealtime();

        // The context, token fetcher and connection list must exist before anything below can
        // reach createConnection.
        mServiceContext = new GTalkServiceContext(this);
        mAuthTokenFetcher = new AuthTokenFetcher(this, AUTH_TYPE);
        mConnections = new ArrayList<GTalkConnectionWrapper>();

        mStatusBarNotifier = new StatusBarNotifier(
                this, mServiceContext.getGtalkProviderId());

        mNetworkConnectivityListener = new NetworkConnectivityListener();
        // Network changes arrive as EVENT_NETWORK_STATE_CHANGED on mHandler and are handled by
        // networkStateChanged.
        mNetworkConnectivityListener.registerHandler(mHandler,
                EVENT_NETWORK_STATE_CHANGED);
        mNetworkConnectivityListener.startListening(this);

        mAccountsAndSettingsMonitor = new AccountsAndSettingsMonitor(this);
        mSettingsQueryMap = new Im.ProviderSettings.QueryMap(getContentResolver(),
                mServiceContext.getGtalkProviderId(), true, null);
        mShowMobileIndicator = mSettingsQueryMap.getShowMobileIndicator();
        // On each settings change, only a changed mobile-indicator value makes the primary
        // connection's default IM session resend its presence capability; with no primary
        // connection nothing is sent.
        mSettingsQueryMap.addObserver(
                new Observer() {
                    public void update(Observable o, Object arg) {
                        boolean oldValue = mShowMobileIndicator;
                        mShowMobileIndicator = mSettingsQueryMap
                                .getShowMobileIndicator();
                        if (oldValue != mShowMobileIndicator) {
                            if (LogTag.sDebug) {
                                log("show mobile indicator setting changed");
                            }
                            GTalkConnectionWrapper connWrapper
                                    = (GTalkConnectionWrapper) getPrimaryConnection();
                            if (connWrapper != null) {
                                GTalkConnection connection
                                        = connWrapper.getGTalkConnection();
                                connection.getDefaultImSessionImpl()
                                        .sendPresenceCapability();
                            }
                        }
                    }
                });
        // Read once here and captured by the login-service callback below; other call sites read
        // the setting again when they run.
        final boolean alwaysSignIn = mSettingsQueryMap.getAutomaticallyConnectToGTalkServer();
        // With a provider id of 5 this yields "last_login_state=1 AND provider=5".
        StringBuilder where = new StringBuilder("last_login_state");
        where.append("=1 AND ");
        where.append("provider").append("=").append(mServiceContext.getGtalkProviderId());
        mLastLoginStateSelection = where.toString();
        // Runs before any connection can log in, so when the flag is cleared at boot, keepSignedIn
        // later finds no rows to restore.
        clearLastLoginStateAfterBoot(alwaysSignIn, mLastLoginStateSelection);

        // The worker thread publishes its looper from run(). The loop below polls every 2 ms
        // through a timed wait that nothing notifies, and it must finish before any
        // GTalkConnection is constructed.
        WorkerThread thread = new WorkerThread();
        thread.start();

        // Need to wait the worker thread being initialized. mWorkerLooper will
        // be initialized at the thread.
        while(mWorkerLooper == null) {
            synchronized (this) {
                try {
                    this.wait(2L);
                } catch (InterruptedException e) {
                    // Ignore then.
                }
            }
        }
        // Must run before initIdleTimeout and queryControlAutoConnectUsingAutoSync, which both
        // read through getGservices().
        initGservicesQueryMap();
        initIdleTimeout();

        mControlAutoConnectUsingAutoSync = queryControlAutoConnectUsingAutoSync();
        pollAutoSyncSetting();

        // Try to get the GLS service, and when it's connected, we mark the service
        // as initialized, and then login the user.
        mGlsConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                setGls(IGoogleLoginService.Stub.asInterface(service));
                if (LogTag.sDebug) {
                    log("GLS service connected, mGls=" + mGls);
                }
                try {
                    // Needs the android id from the login service; a RemoteException leaves the
                    // registrar null, and the data-messaging stub then answers with RETRY_LATER.
                    mPushMessagingRegistrar =
                            new PushMessagingRegistrar(GTalkService.this,
                                    getGls().getAndroidId());
                } catch (RemoteException e) {
                    // Ignore
                }
                // Marked initialized before initializeConnection so that listeners queued while
                // waiting are drained there; a listener added after this point is created
                // synchronously instead.
                setServiceInitialized();
                // With background data off, the service is initialized but creates nothing;
                // handleBackgroundDataSettingChange starts connections once the setting turns on.
                if (isBackgroundDataEnabled()) {
                    initializeConnection(alwaysSignIn);
                }
            }

            public void onServiceDisconnected(ComponentName className) {
                if (LogTag.sDebug)
                    log("GLS service disconnected");

                // Only the binding is dropped; the initialized flag, the registrar and existing
                // connections stay, while calls that need the login service return early.
                setGls(null);
            }
        };

        bindService(GoogleLoginServiceConstants.SERVICE_INTENT,
                mGlsConnection, Context.BIND_AUTO_CREATE);

        PowerManager powerManager;
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Only the flag is seeded here; the screen-off timestamp stays 0 until a SCREEN_OFF
        // broadcast arrives.
        sScreenOff = !powerManager.isScreenOn();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");
        intentFilter.addAction(ACTION_SYNC);
        intentFilter.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
        intentFilter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        // All these actions go to AccountsAndSettingsMonitor.onReceive, which ignores every one of
        // them while the login service is not bound.
        registerReceiver(mAccountsAndSettingsMonitor, intentFilter);

        // Packet parsers are registered before any connection can log in; onDestroy removes the
        // same set.
        initProviders();

        // Fetch the initial background data setting.
        final ConnectivityManager connManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set without the write lock, since no connection can exist yet during onCreate.
        setBackgroundData(connManager.getBackgroundDataSetting());

        // Get our JID resource (device name).
        String jidResource = getJidResourceFromSettings();
        if (TextUtils.isEmpty(jidResource)) {
            // There is no jidResource stored in settings, we'll compute one.
            jidResource = computeJIDResource();
        }
        setJidResource(jidResource);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        boolean noConnections;
        mSessionsReadLock.lock();
        try {
            noConnections = mConnections.size() == 0;
        } finally {
            mSessionsReadLock.unlock();
        }
        // START_STICKY restarts can arrive while connections are live; only an empty service
        // triggers an audit. It runs after the read lock is given back, because creating a
        // connection takes the write lock.
        if (noConnections) {
            log("onStartCommand: found 0 connections, "
                            + "force audit connections...");
            // Only audit connections if we don't have any
            // connections.
            mAccountsAndSettingsMonitor.auditGTalkConnections();
        }

        // Sticky in every case, whether or not an audit ran.
        return START_STICKY;
    }

    /**
     * Sessions are forcibly logged out first, then listeners, the registrar, the binding,
     * notifications and parsers are torn down; quitSafely comes last so messages already due on
     * the worker looper, including those from the logouts, still run before it stops.
     */
    @Override
    public void onDestroy() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            log("onDestroy");
        }
        LogTag.logEvent(LogTag.EVENT_TYPE_ON_DESTROY);

        // log out all connections
        logoutAllSessions(true);
        unregisterReceiver(mAccountsAndSettingsMonitor);

        if (mPushMessagingRegistrar != null) {
            mPushMessagingRegistrar.cleanup();
        }

        mNetworkConnectivityListener.unregisterHandler(mHandler);
        mNetworkConnectivityListener.stopListening();
        mNetworkConnectivityListener = null;

        unbindService(mGlsConnection);

        mStatusBarNotifier.onServiceDestroyed();
        removeProviders();
        mWorkerLooper.quitSafely();
    }

    /**
     * Binder stub for the data-messaging interface; each method runs on a Binder thread and
     * reaches the service through mService.
     */
    public static class DataMessagingServiceImpl extends IDataMessagingService.Stub {
        GTalkService mService;

        public DataMessagingServiceImpl(GTalkService service) {
            mService = service;
        }

        /**
         * The permission check runs under the caller's identity; the identity is then cleared so
         * the send runs as this process, and it is restored in finally even when no primary
         * connection exists and IllegalStateException is thrown.
         */
        public void sendMessage(String to, Intent data) {
            mService.enforceCallingOrSelfPermission(
                    "com.google.android.permission.SEND_DATA_MESSAGE",
                    "Need SEND_DATA_MESSAGE permission");
            long origId = Binder.clearCallingIdentity();
            try {
                GTalkConnectionWrapper connWrapper
                        = (GTalkConnectionWrapper) mService.getPrimaryConnection();
                if (connWrapper == null) {
                    log("sendMessage: no connection!");
                    throw new IllegalStateException("no connection found");
                }
                log("sendMessage: to=" + to + ", data=" + data);
                GTalkConnection connection = connWrapper.getGTalkConnection();
                connection.getSessionContext().getDataMessageManager()
                        .sendDataMessage(to, data);
            } finally {
                Binder.restoreCallingIdentity(origId);
            }
        }

        @SuppressWarnings("unchecked")
        public void registerForPushMessaging(PendingIntent pendingIntent,
                                             String developerId,
                                             Map extraParams) {
            // Reads the service's registrar field directly; it is null before the login service
            // binds.
            PushMessagingRegistrar registrar = mService.mPushMessagingRegistrar;
            if (registrar == null) {
                // The registrar was not set up; report that the request
                // should be retried later.
                requestFailed(
                        pendingIntent.getTargetPackage(),
                        DataMessagingError.RETRY_LATER.toString());
            } else {
                registrar.register(pendingIntent, developerId, extraParams);
            }
        }

        public void unregisterForPushMessaging(PendingIntent pendingIntent) {
            PushMessagingRegistrar registrar = mService.mPushMessagingRegistrar;
            if (registrar == null) {
                // The registrar was not set up; report that the request
                // should be retried later.
                requestFailed(
                        pendingIntent.getTargetPackage(),
                        DataMessagingError.RETRY_LATER.toString());
            } else {
                registrar.unregister(pendingIntent);
            }
        }

        /**
         * Broadcasts the registration error intent built by DataMessagingService, with the target
         * package passed as the category argument.
         */
        private void requestFailed(String intentCategory, String error) {
            mService.sendBroadcast(DataMessagingService
                    .createPushMessagingRegistrationErrorIntent(intentCategory,
                            error));
        }
    }

    private final DataMessagingServiceImpl mDataMessagingBinder =
            new DataMessagingServiceImpl(this);

    /** The GTalkService IPC interface for the UI to talk to */
    private final IGTalkService.Stub mGTalkServiceBinder = new IGTalkService.Stub() {
        private void enforcePermission() {
            GTalkService.this.enforceCallingOrSelfPermission(
                    "com.google.android.gtalkservice.permission.GTALK_SERVICE",
                    "Need GTalk_SERVICE permission");
        }

        /**
         * Tries to create (sign in) the GTalk connection to the server.
         */
        public IGTalkConnection createGTalkConnection(final String username) {
            enforcePermission();

            if (getDeviceStorageLow()) {
                Log.w(TAG, "createGTalkConnection failed due to device " +
                        "storage low!");
                return null;
            }

            IGTalkConnection retVal = null;
            long origId = Binder.clearCallingIdentity();
            try {
                final Account account;
                if (TextUtils.isEmpty(username)) {
                    if (LogTag.sDebug) {
                        log("createGTalkConnection: empty username, "
                                        + "use primary account");
                    }
                    account = getPrimaryAccount(null);
                } else {
                    account = getAccount(username, null /* callback */);
                }
                if (account != null) {
                    if (account.getAuthToken() == null) {
                        if (LogTag.sDebug) {
                            log("createGTalkConnection: async fetch auth token...");
                        }
                        final Account fetchedAccount = account;
                        mAuthTokenFetcher.asyncFetch(
                            account.getUsername(),
                            new AuthTokenFetcher.Callback() {
                                public void authTokenFetched(String username,
                                                String authToken) {
                                    if (LogTag.sDebug) {
                                        log("createGTalkConnection: "
                                                + "authToken fetched, login...");
                                    }
                                    // Stores the fetched token on the Account built by this call,
                                    // then logs in whatever connection exists for that username,
                                    // if any.
                                    fetchedAccount.setAuthToken(authToken);
                                    IGTalkConnection connection =
                                        getConnectionForUser(
                                            fetchedAccount.getUsername());
                                    if (connection != null) {
                                        (
                                            (GTalkConnectionWrapper)
                                                connection
                                            )
                                            .getGTalkConnection()
                                            .login();
                                    }
                                }

                                public void fetchAuthTokenLater(
                                                String username) {
                                    if (LogTag.sDebug) {
                                        log("createGTalkConnection: "
                                                + "fetchAuthTokenLater...");
                                    }
                                    // The token is cleared but login is still called on the
                                    // connection, leaving the retry to the connection itself.
                                    fetchedAccount.setAuthToken(null);
                                    IGTalkConnection connection =
                                        getConnectionForUser(username);
                                    if (connection != null) {
                                        (
                                            (GTalkConnectionWrapper)
                                                connection
                                            )
                                            .getGTalkConnection()
                                            .login();
                                    }
                                }

                                public void authFailed(String username) {
                                    if (LogTag.sDebug) {
                                        log("createGTalkConnection: "
                                                + "authFailed!");
                                    }
                                    GTalkConnectionWrapper connWrapper =
                                        (GTalkConnectionWrapper)
                                            getConnectionForUser(username);
                                    if (connWrapper != null) {
                                        GTalkConnection connection =
                                                connWrapper
                                                        .getGTalkConnection();
                                        // Keeps the current connection state and records
                                        // AUTH_FAILED on the default IM session.
                                        connection
                                            .getDefaultImSessionImpl()
                                            .setConnectionStateAndError(
                                                connection
                                                    .getConnectionState()
                                                    .getState(),
                                                ConnectionError.AUTH_FAILED,
                                                false);
                                    }
                                }
                            });
                    }
                    // Created whether or not a token exists; without one, createConnection records
                    // AUTH_FAILED until a callback above logs it in.
                    retVal = createConnection(account);
                } else {
                    Log.e(TAG, "createGTalkConnection: account is null!");

                    // Since account is null, reconcile the IM db and possibly
                    // delete the account.
                    reconcileGTalkAccount(username);
                }
            } catch (Exception ex) {
                Log.w(TAG, "createGTalkConnection: caught ", ex);
            } finally {
                Binder.restoreCallingIdentity(origId);
            }
            return retVal;
        }

        // Before initialization the listener is queued and answered later by
        // createGTalkConnectionsForAsyncListeners; afterwards the connection is created
        // synchronously and the listener is told the outcome. A RemoteException from a dead
        // listener is ignored.
        public void asyncCreateGTalkConnection(String username,
                                               IGTalkConnectionListener listener) {
            enforcePermission();

            if (!getServiceInitialized()) {
                if (LogTag.sVerbose) {
                    log("asyncCreateGTalkConnection: add listener to pending list");
                }
                addAsyncConnectionListener(username, listener);
                // The service may have been marked initialized and its queue drained since the
                // check above; then this listener is answered here.
                if (getServiceInitialized()) {
                    createGTalkConnectionsForAsyncListeners();
                }
            } else {
                if (LogTag.sVerbose) {
                    log("asyncCreateGTalkConnection: create conn synchronously");
                }
                IGTalkConnection conn = createGTalkConnection(username);
                try {
                    if (conn != null) {
                        listener.onConnectionCreated(conn);
                    } else {
                        listener.onConnectionCreationFailed(username);
                    }
                } catch (RemoteException ex) {
                    // Ignore
                }
            }
        }


        /**
         * List of the active connections.
         */
        public List getActiveConnections() {
            // Returns a new list of binders built under the read lock, so later changes to
            // mConnections do not affect it.
            enforcePermission();

            mSessionsReadLock.lock();
            try {
                ArrayList<IBinder> result =
                        new ArrayList<IBinder>(mConnections.size());
                for (GTalkConnectionWrapper connection : mConnections) {
                    IBinder binder = connection.asBinder();
                    result.add(binder);
                }
                return result;
            } finally {
                mSessionsReadLock.unlock();
            }
        }

        /**
         * Return the GTalkConnection for the current user.
         */
        public IGTalkConnection getConnectionForUser(String username) {
            // Empty or null names are rejected here before the lookup, since the private lookup
            // calls equals on the name.
            enforcePermission();

            if (TextUtils.isEmpty(username)) {
                Log.e(TAG, "getConnectionForUser: empty username");
                return null;
            }

            return GTalkService.this.getConnectionForUser(username);
        }

        public IGTalkConnection getDefaultConnection() {
            enforcePermission();

            return getPrimaryConnection();
        }

        public IImSession getImSessionForAccountId(long accountId) {
            enforcePermission();

            // Returns the first connection's session matching the account id, or null when none
            // does.
            IImSession imSession = null;
            mSessionsReadLock.lock();
            try {
                for (GTalkConnectionWrapper connection : mConnections) {
                    imSession = connection
                            .getImSessionForAccountId(accountId);
                    if (imSession != null) {
                        return imSession;
                    }
                }
            } finally {
                mSessionsReadLock.unlock();
            }
            return imSession;
        }

        public void dismissNotifications(long providerId) {
            enforcePermission();

            getStatusBarNotifier().dismissNotifications(providerId);
        }

        public void dismissNotificationFor(String contact, long providerId) {
            enforcePermission();

            getStatusBarNotifier().dismissNotificationFor(contact,
                                                          providerId);
        }

        // Renders the same output as dump into a string; the writer is closed after its text is
        // taken.
        public String printDiagnostics() {
            enforcePermission();

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            GTalkService.this.dump(null, pw, null);
            String retVal = sw.toString();
            pw.close();
            return retVal;
        }
    };

    /**
     * The binder is chosen by comparing the intent action with the interface class names; any
     * other action gets null and no binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            log("onBind " + intent);
        }
        String action = intent.getAction();
        if (IGTalkService.class.getName().equals(action)) {
            return mGTalkServiceBinder;
        } else if (IDataMessagingService.class.getName().equals(action)) {
            return mDataMessagingBinder;
        } else {
            return null;
        }
    }

    /**
     * Only connections that no clients still use are logged out; returning true asks the system to
     * call onRebind for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            log("onUnbind");
        }
        LogTag.logEvent(LogTag.EVENT_TYPE_ON_UNBIND);

        // log out the connections that are no longer used
        logoutAllSessions(false);
        return true;
    }

    @Override public void onRebind(Intent intent) {
        super.onRebind(intent);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            log("onRebind");
        }
    }

    /**
     * The audit runs first because it can create the primary connection, which keepSignedIn needs
     * in order to log in IM accounts; queued async listeners are answered last.
     */
    private void initializeConnection(boolean alwaysSignIn) {
        mAccountsAndSettingsMonitor.auditGTalkConnections();
        if (alwaysSignIn)
            keepSignedIn(mLastLoginStateSelection);
        createGTalkConnectionsForAsyncListeners();
    }

    /**
     * If the auto-sync control flag flipped, an audit runs first. Then each connection's account
     * is rebuilt from current Gservices with the same username and token: a change in connection
     * settings tears the connection down and logs in again, and a change only in heartbeat
     * settings is passed to the live connection.
     */
    private void resetOnGservicesChange() {
        boolean controlAutoConnectUsingAutoSync = queryControlAutoConnectUsingAutoSync();
        if (mControlAutoConnectUsingAutoSync != controlAutoConnectUsingAutoSync) {
            mControlAutoConnectUsingAutoSync = controlAutoConnectUsingAutoSync;
            if (LogTag.sDebug) {
                log("useAutoSync=" + mControlAutoConnectUsingAutoSync +
                          ", audit connections...");
            }
            mAccountsAndSettingsMonitor.auditGTalkConnections();
        }

        // A copy is iterated because the loop removes and creates connections, which takes the
        // write lock.
        ArrayList<GTalkConnectionWrapper> listCopy;
        mSessionsReadLock.lock();
        try {
            listCopy = new ArrayList<GTalkConnectionWrapper>(mConnections);
        } finally {
            mSessionsReadLock.unlock();
        }
        for (GTalkConnectionWrapper connectionWrapper : listCopy) {
            try {
                GTalkConnection connection =
                    connectionWrapper.getGTalkConnection();
                Account currentAccount = connection.getAccount();
                if (currentAccount == null) {
                    continue;
                }
                String username = currentAccount.getUsername();
                Account newAccount = createAccount(
                        username,
                        currentAccount.getAuthToken());
                if (!currentAccount.connectionSettingsMatch(newAccount)) {
                    if (LogTag.sDebug) {
                        log("resetOnGservicesChange: logout current "
                                              + "connection and relogin");
                        log("resetOnGservicesChange: old " +
                                  currentAccount.toString());
                        log("resetOnGservicesChange: new " +
                                  newAccount.toString());
                    }
                    // We'll only restore presence and connection state
                    // in a best-effort manner.
                    Presence priorPresence = null;
                    ImSession imSessionImpl =
                            connection.getDefaultImSessionImpl();
                    if (imSessionImpl != null) {
                        priorPresence = imSessionImpl.getPresence();
                    }
                    // Removed before logout and re-creation, or createConnection would find the
                    // old wrapper under the same username and return it instead of building a new
                    // one.
                    removeConnection(connectionWrapper);
                    connection.logout();
                    // createConnection logs the new connection in when the token is non-empty;
                    // since its account then has the same token, createConnectionAndLogin returns
                    // without logging in again.
                    createConnectionAndLogin(newAccount);
                    // restore the presence
                    if (priorPresence != null
                            && priorPresence.isAvailable()) {
                        IGTalkConnection newConnection
                                = getConnectionForUser(username);
                        if (newConnection != null) {
                            // Presence is restored only when the old session was available, by
                            // logging in the new default session with a null password and the
                            // reconnect flag.
                            newConnection.getDefaultImSession().login(
                                    username, null, true /* reconnect */);
                        }
                    }
                    // restore the connection state
                    if (imSessionImpl != null) {
                        // The old session object is left IDLE with RELOGIN_FOR_NEW_SETTINGS as its
                        // error.
                        imSessionImpl.setConnectionStateAndError(
                                ConnectionState.IDLE,
                                ConnectionError.RELOGIN_FOR_NEW_SETTINGS, true);
                    }
                } else if (!currentAccount.heartbeatSettingsMatch(newAccount)) {
                    if (LogTag.sDebug) {
                        log("resetOnGservicesChange: heartbeats changed, " +
                                "notify connections");
                    }
                    connection.heartbeatSettingsChanged(newAccount);
                }
            } catch (RemoteException ex) {
                // Ignore
            }
        }
    }

    /**
     * Sets up the QueryMap observing the GTalk settings in Gservices.
     */
    public void initGservicesQueryMap() {
        // Builds one "name=?" per observed name joined by OR; the loop starts at 1 because the
        // first clause is appended before it. With three names this gives "name=? OR name=? OR
        // name=? OR name LIKE \"gtalk:%\"", so the 19 names here give 19 placeholders matching the
        // 19 arguments.
        StringBuilder selection = new StringBuilder();
        selection.append("name").append("=?");
        for (int i = 1; i < OBSERVED_GSERVICES.length; i++) {
            selection.append(" OR ").append("name").append("=?");
        }

        // add for observing "gtalk:" Gservices change
        selection.append(" OR ").append("name").append(" LIKE \"gtalk:%\"");
        Cursor cursor = getContentResolver().query(Settings.Gservices.CONTENT_URI, null,
                selection.toString(), OBSERVED_GSERVICES, null);

        mGservices = new Settings.Gservices.QueryMap(getContentResolver(), cursor, true, mHandler);
        if (LogTag.sDebug) {
            log("QueryMap is initially:");
            for (String name : OBSERVED_GSERVICES) {
                log("     " + name + "|" + mGservices.getString(name));
            }
        }
        // Bursts of changes are coalesced: the first change schedules EVENT_GSERVICES_CHANGED 10
        // seconds later, and changes arriving while the flag is set add nothing until the handler
        // clears it.
        mGservices.addObserver(
                new Observer() {
                    public void update(Observable o, Object arg) {
                        if (LogTag.sDebug) {
                            log("Gservices settings changed");
                        }
                        synchronized (this) {
                            if (!mPendingGservicesChange) {
                                mPendingGservicesChange = true;
                                mHandler.sendMessageDelayed(
                                        mHandler.obtainMessage(EVENT_GSERVICES_CHANGED),
                                        GSERVICES_POST_DELAY_MS);
                            }
                        }
                    }
                });
    }

    /**
     * The default is applied first and replaced only by a value that parses as an int; non-numeric
     * text, or a value beyond int range such as "3000000000", is logged and the default stays. It
     * is called only from onCreate, so later Gservices changes do not alter it.
     */
    private void initIdleTimeout() {
        sIdleTimeout = DEFAULT_IDLE_TIMEOUT;
        String idleTimeoutString =
            getGservices().getString("gtalk_idle_timeout_ms");
        if (!TextUtils.isEmpty(idleTimeoutString)) {
            try {
                sIdleTimeout = Integer.parseInt(idleTimeoutString);
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "initIdleTimeout: caught " + nfe);
            }
        }
        if (LogTag.sDebug) {
            log("initIdleTimeout: sIdleTimeout=" + sIdleTimeout + " ms");
        }
    }

    private void addAsyncConnectionListener(
                String username,
                IGTalkConnectionListener listener) {
        synchronized (mAsyncConnectionListeners) {
            mAsyncConnectionListeners.add(
                    new AsyncGTalkConnectionListener(username, listener));
        }
    }

    /**
     * The queue is copied and cleared under its monitor, so each listener is answered exactly
     * once, and connections are created outside the lock. A null username takes the
     * primary-account path in createGTalkConnection.
     */
    private void createGTalkConnectionsForAsyncListeners() {
        ArrayList<AsyncGTalkConnectionListener> listCopy;

        synchronized (mAsyncConnectionListeners) {
            if (mAsyncConnectionListeners.size() == 0) {
                return;
            }
            listCopy =
                new ArrayList<AsyncGTalkConnectionListener>
                        (mAsyncConnectionListeners);
            mAsyncConnectionListeners.clear();
        }

        for (AsyncGTalkConnectionListener listener : listCopy) {
            String username = listener.username;
            IGTalkConnectionListener connListener = listener.connectionListener;
            IGTalkConnection conn = null;
            try {
                conn = mGTalkServiceBinder.createGTalkConnection(username);
            } catch (RemoteException ex) {
            }
            if (conn != null) {
                if (LogTag.sDebug) {
                    log("successfully created GTalkConnection for " +
                            (username != null ? username : " primary account user"));
                }
                try {
                    connListener.onConnectionCreated(conn);
                } catch (RemoteException ex) {
                    Log.e(TAG,
                            "createGTalkConnectionsForAsyncListeners: " +
                            "listener is gone, DeadObjectException " +
                            ex.getLocalizedMessage());
                }
            } else {
                Log.w(TAG,
                        "createGTalkConnectionsForAsyncListeners: " +
                        "failed to create connection for " +
                        (username != null ? username : " primary account user"));
                try {
                    connListener.onConnectionCreationFailed(username);
                } catch (RemoteException ex) {
                }
            }
        }
    }

    /**
     * Reuses any IM session already bound to the account id; otherwise it creates one for the
     * provider on the primary connection. With no primary connection, or when creation fails, it
     * logs and returns without logging in.
     */
    private void login(long accountId, long providerId, String username, String pw) {
        try {
            IImSession imSession = mGTalkServiceBinder.getImSessionForAccountId(accountId);
            if (imSession == null) {
                IGTalkConnection primaryConnection = getPrimaryConnection();
                if (primaryConnection == null) {
                    Log.e(TAG, "no primary GTalkConnection, login failed");
                    return;
                }
                imSession = getPrimaryConnection().createImSessionForProviderId(providerId);
                if (imSession == null) {
                    Log.e(TAG, "unable to create ImSession for providerId " + providerId);
                    return;
                }
            }
            imSession.login(username, pw, true /* auto-retry */);
        } catch (RemoteException doe) {
            Log.e(TAG, "unable to login " + username, doe);
        }
    }

    /**
     * Logs in every account row matching the selection with its stored password; an SQLException
     * stops the loop, and the cursor is closed in finally. A null cursor is only logged.
     */
    private void keepSignedIn(String selection) {
        Cursor c = getContentResolver().query(Im.Account.CONTENT_URI, ACCOUNT_PROJECTION,
                selection, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String username = c.getString(ACCOUNT_USERNAME_COLUMN);
                    String pw = c.getString(ACCOUNT_PASSWORD_COLUMN);
                    long providerId = c.getInt(ACCOUNT_PROVIDER_COLUMN);
                    long accountId = c.getInt(ACCOUNT_ID_COLUMN);
                    if (LogTag.sDebug) {
                        log("keepSignedIn: login for " + username);
                    }
                    login(accountId, providerId, username, pw);
                }
            } catch (SQLException ex) {
                Log.e(TAG, "keepSignedIn caught ", ex);
            } finally {
                c.close();
            }
        } else {
            logEmptyCursor("keepSignedIn");
        }
    }

    /**
     * Indexes into ACCOUNT_PROJECTION and must stay in the same order as that array.
     */
    private static final int ACCOUNT_ID_COLUMN = 0;
    private static final int ACCOUNT_PROVIDER_COLUMN = 1;
    private static final int ACCOUNT_USERNAME_COLUMN = 2;
    private static final int ACCOUNT_PASSWORD_COLUMN = 3;

    /**
     * Acts only on the first start after boot, and clears the boot flag so later restarts skip it.
     * When always-sign-in is off, it sets last_login_state to 0 on the rows the selection matches.
     */
    private void clearLastLoginStateAfterBoot(boolean alwaysSignIn, String selection) {
        if (ServiceAutoStarter.getBootFlag()) {
            // This is just system boot
            ServiceAutoStarter.clearBootFlag();
            if (!alwaysSignIn) {
                // If "always sign-in" is turned off, revert the last-login flag for all accounts
                if (LogTag.sDebug) log("clear last login state");
                ContentValues values = new ContentValues();
                values.put("last_login_state", 0);
                getContentResolver().update(Im.Account.CONTENT_URI, values,
                        selection, null /* where args */);
            }
        }
    }

    /**
     * Registers the built-in parsers and then this service's extension and IQ parsers, keyed by
     * element name and namespace; "query" appears twice with different namespaces, so both entries
     * coexist. Each pair added here has a matching removal in removeProviders.
     */
    private void initProviders() {
        if (LogTag.sDebug) {
            log("##### initProviders #####");
        }
        ProviderManager.initializeBuiltInProviders();

        /* Add our own data providers */
        ProviderManager.addExtensionProvider("data", "google:mobile:data",
                                             new DataMessageProvider());

        /* Acks */
        ProviderManager.addIQProvider("stanza-ack", "android:iq:rmq",
                                      new RmqAckProvider());

        ProviderManager.addIQProvider("last-stanza", "android:iq:rmq",
                                      new RmqLastIdReceivedProvider());

        ProviderManager.addIQProvider("selective-ack", "google:mobile:rmq2",
                new SelectiveAckProvider());

        ProviderManager.addIQProvider("stream-ack", "google:mobile:rmq2",
                new StreamAckProvider());

        /* Read receipt */
        ProviderManager.addIQProvider("read", "google:mobile:chat",
                                      new ChatReadProvider());

        /* Closed state */
        ProviderManager.addIQProvider("closed", "google:mobile:chat",
                                      new ChatClosedProvider());

        // Showing other applications' status
        ProviderManager.addIQProvider("query", "google:shared-status",
                                      new SharedStatusProvider());

        // IQ provider for chat "do not save" (OTR)
        ProviderManager.addIQProvider("query", "google:nosave",
                                      new OtrQueryProvider());
    }

    /**
     * Mirrors initProviders pair for pair; a parser added there needs its removal added here.
     */
    private void removeProviders() {
        if (LogTag.sDebug) {
            log("##### removeProviders #####");
        }
        ProviderManager.removeBultInProviders();

        /* Remove our own data providers */
        ProviderManager.removeExtensionProvider("data", "google:mobile:data");

        /* Acks */
        ProviderManager.removeIQProvider("stanza-ack", "android:iq:rmq");

        ProviderManager.removeIQProvider("last-stanza", "android:iq:rmq");

        ProviderManager.removeIQProvider("selective-ack", "google:mobile:rmq2");

        ProviderManager.removeIQProvider("stream-ack", "google:mobile:rmq2");

        /* Remove read receipt */
        ProviderManager.removeIQProvider("read", "google:mobile:chat");

        /* Remove closed state */
        ProviderManager.removeIQProvider("closed", "google:mobile:chat");

        // Remove showing other applications' status
        ProviderManager.removeIQProvider("query", "google:shared-status");

        // Remove IQ provider for chat "do not save" (OTR)
        ProviderManager.removeIQProvider("query", "google:nosave");
    }

    public StatusBarNotifier getStatusBarNotifier() {
        return mStatusBarNotifier;
    }

    public Settings.Gservices.QueryMap getGservices() {
        return mGservices;
    }

    /**
     * Read and written under mIpcLock because the binding callbacks, the receiver and Binder
     * threads all use it.
     */
    public IGoogleLoginService getGls() {
        synchronized (mIpcLock) {
            return mGls;
        }
    }

    public void setGls(IGoogleLoginService gls) {
        synchronized (mIpcLock) {
            mGls = gls;
        }
    }

    private boolean getServiceInitialized() {
        synchronized (mIpcLock) {
            return mServiceInitialized;
        }
    }

    /**
     * Only ever set to true; disconnecting from the login service does not clear it.
     */
    private void setServiceInitialized() {
        synchronized (mIpcLock) {
            mServiceInitialized = true;
        }
        if (LogTag.sDebug) {
            log("GTalkService is initialized");
        }
    }

    /**
     * createConnection returns either the existing wrapper for the username or a new one, or null
     * when refused. Nothing more happens if the given token is empty or equals the connection's
     * current token; for example, a connection created just now from this account returns here. If
     * an existing connection had a null token and a fetched one arrives, the account is replaced
     * and the connection retries when its session is open, or logs in when it is not.
     */
    private void createConnectionAndLogin(Account account) {
        GTalkConnectionWrapper connectionWrapper =
            (GTalkConnectionWrapper) createConnection(account);
        if (connectionWrapper != null) {
            GTalkConnection connection =
                    connectionWrapper.getGTalkConnection();
            String newAuthToken = account.getAuthToken();
            if (TextUtils.isEmpty(newAuthToken)
                    || newAuthToken.equals(connection.getAccount().getAuthToken())) {
                return;
            }
            connection.setAccount(account);
            log("createConnAndLogin: auth token changed, reconnect...");
            if (connection.isSessionOpen()) {
                connection.resetReconnectionTimer(false);
                connection.retryConnection(false);
            } else {
                connection.login();
            }
        }
    }

    /**
     * Returns a wrapper, cast back to GTalkConnectionWrapper by callers; the read lock may also be
     * taken by a thread already holding the write lock, as removeConnection does.
     */
    public IGTalkConnection getPrimaryConnection() {
        mSessionsReadLock.lock();
        try {
            return mPrimaryConnection;
        } finally {
            mSessionsReadLock.unlock();
        }
    }

    /**
     * Refuses a null account, a negative port and disabled background data. Under the write lock
     * it returns any existing connection for the username, or builds a new one on the worker
     * looper, adds it and makes it primary when none is set. Network state and login happen after
     * the lock is released.
     */
    private IGTalkConnection createConnection(Account account) {
        IGTalkConnection retVal = null;
        if (account == null) {
            if (LogTag.sDebug) {
                log("createConnection: null account, bail");
            }
            return retVal;
        }
        if (account.getPort() < 0) {
            if (LogTag.sDebug) {
                log("createConnection: rejected: port is negative");
            }
            return retVal;
        }
        if (!isBackgroundDataEnabled()) {
            // If we have the preference to not to use background data,
            // reject.
            if (LogTag.sDebug) {
                log("createConnection: rejected: background data is" +
                          " disabled");
            }
            return retVal;
        }
        GTalkConnection connection;
        GTalkConnectionWrapper connectionWrapper;
        mSessionsWriteLock.lock();
        try {
            String username = account.getUsername();
            retVal = internalGetConnectionForUser(username);
            if (retVal != null) {
                if (LogTag.sDebug) {
                    log("createConnection: connection already exists");
                }
                return retVal;
            }
            if (LogTag.sDebug) {
                log("createConnection: open new GTalk connection for "
                                  + username);
            }
            connection = new GTalkConnection(
                    mServiceContext, account, mWorkerLooper);
            connectionWrapper = new GTalkConnectionWrapper(
                    connection, this);
            LogTag.logEvent(LogTag.EVENT_TYPE_CREATE_CONNECTION);
            mConnections.add(connectionWrapper);

            // If this is the first GTalkConnection created, make
            // it our primary connection.
            if (mPrimaryConnection == null) {
                mPrimaryConnection = connectionWrapper;
            }
        } finally {
            mSessionsWriteLock.unlock();
        }

        // The state defaults to UNKNOWN with type 0 when no network info exists. A DISCONNECTED
        // report is overridden to CONNECTED when the debounced listener state says CONNECTED.
        NetworkInfo networkInfo = mNetworkConnectivityListener.getNetworkInfo();
        State state = State.UNKNOWN;
        int type = 0;
        if (networkInfo != null) {
            type = networkInfo.getType();
            state = networkInfo.getState();

            if ((state == State.DISCONNECTED) &&
                ((mNetworkConnectivityListener.getState() ==
                  NetworkConnectivityListener.State.CONNECTED))) {
                // The network listener believes we are connected
                // So override the state.
                state = State.CONNECTED;
            }
        }

        // we need to set the current networkstate before
        // logging in.
        connection.networkStateChanged(state, type);
        // Without a token, login is not attempted and AUTH_FAILED is set on the connection; a
        // token that arrives later logs it in through the fetch callbacks or
        // createConnectionAndLogin.
        if (!TextUtils.isEmpty(account.getAuthToken())) {
            connection.login();
        } else {
            Log.e(TAG, "createConnection: missing account.authToken...");
            connection.setConnectionError(ConnectionError.AUTH_FAILED);
        }
        retVal = connectionWrapper;
        return retVal;
    }

    /**
     * Wraps the lookup in the read lock; inside the nested classes an unqualified
     * getConnectionForUser may resolve to the stub's public method instead.
     */
    private IGTalkConnection getConnectionForUser(String user) {
        IGTalkConnection retVal = null;
        mSessionsReadLock.lock();
        try {
            retVal = internalGetConnectionForUser(user);
        } finally {
            mSessionsReadLock.unlock();
        }
        return retVal;
    }

    /**
     * Callers must hold the read or write lock. It returns the first wrapper whose username equals
     * the argument, which must be non-null, or null when none matches.
     */
    private IGTalkConnection internalGetConnectionForUser(String user) {
        IGTalkConnection retVal = null;
        for (GTalkConnectionWrapper connection : mConnections) {
            String connectionUser = connection.getUsername();
            if (!user.equals(connectionUser)) {
                continue;
            }
            if (LogTag.sVerbose) {
                log("internalGetConnectionForUser: found conn for " + user);
            }
            retVal = connection;
            break;
        }
        return retVal;
    }

    /**
     * Snapshot taken under the read lock; as a set, duplicate usernames collapse into one entry.
     */
    private Set<String> getAllSessionUsernames() {
        Set<String> users = Sets.newHashSet();
        mSessionsReadLock.lock();
        try {
            for (GTalkConnectionWrapper connection : mConnections) {
                String user = connection.getUsername();
                users.add(user);
            }
        } finally {
            mSessionsReadLock.unlock();
        }
        return users;
    }

    /**
     * Forced mode logs out every connection; otherwise each connection decides through
     * logoutIfNotUsed.
     */
    private void logoutAllSessions(boolean force) {
        log("logoutAllSessions");
        // Need to make a copy here since removeConnection() needs to
        // modify the underlying data structure.
        List<GTalkConnectionWrapper> listCopy;
        mSessionsReadLock.lock();
        try {
            listCopy = new ArrayList<GTalkConnectionWrapper>(mConnections);
        } finally {
            mSessionsReadLock.unlock();
        }
        for (GTalkConnectionWrapper connection : listCopy) {
            if (force) {
                connection.logout();
            } else {
                // Check for existing clients if we're not forced.
                connection.logoutIfNotUsed();
            }
        }
    }

    /**
     * Takes the write lock; removing a wrapper not in the list is a no-op, and the primary
     * reference is cleared only when it is this same wrapper.
     */
    public void removeConnection(GTalkConnectionWrapper connection) {
        mSessionsWriteLock.lock();
        try {
            mConnections.remove(connection);
            // Make sure the primary connection never dangles.
            if (connection == getPrimaryConnection()) {
                // Just unset it here.
                mPrimaryConnection = null;
            }
        } finally {
            mSessionsWriteLock.unlock();
        }
    }

    /**
     * Runs on mHandler. CONNECTED is always forwarded and also tells the registrar the network
     * recovered; DISCONNECTED and SUSPENDED are forwarded only once the listener's debounced state
     * is NOT_CONNECTED; any other state, or null network info, forwards nothing.
     */
    private void networkStateChanged() {
        NetworkInfo networkInfo = mNetworkConnectivityListener.getNetworkInfo();

        if (networkInfo != null) {
            State state = networkInfo.getState();
            int type = networkInfo.getType();

            boolean sendUpdate = false;

            switch(state) {
            case CONNECTED:
                sendUpdate = true;
                if (mPushMessagingRegistrar != null) {
                    mPushMessagingRegistrar.networkRecovered();
                }
                break;
            case DISCONNECTED:
            case SUSPENDED:
                // The listener maintains a "debounced" version of the
                // network state.  Only send updates when the listener
                // transitions to NOT_CONNECTED.
                if (mNetworkConnectivityListener.getState()
                        == NetworkConnectivityListener.State.NOT_CONNECTED) {
                    sendUpdate = true;
                } else {
                    if (LogTag.sDebugConnection) {
                        log("networkStateChanged: GOT " + state +
                                  ", but NetConnListener.getState != NOT_CONNECTED, " +
                                  "so drop notification");
                    }

                }
                break;
            }

            // Forwarded to every connection under the read lock, so none is added or removed
            // mid-loop.
            if (sendUpdate) {
                mSessionsReadLock.lock();
                try {
                    for (GTalkConnectionWrapper connectionWrapper : mConnections) {
                        GTalkConnection connection =
                            connectionWrapper.getGTalkConnection();
                        connection.networkStateChanged(state, type);
                    }
                } finally {
                    mSessionsReadLock.unlock();
                }
            }
        }
    }

    /**
     * True only when background data is on, storage is not low, and, if auto-connect follows
     * auto-sync, master auto-sync is on. For example, with background data on, storage fine, the
     * control flag true and auto-sync off, the result is false and audits log sessions out.
     */
    public boolean autoConnect() {
        boolean autoConnect = isBackgroundDataEnabled();
        if (autoConnect) {
            autoConnect = !getDeviceStorageLow();
        }
        if (autoConnect) {
            autoConnect = mControlAutoConnectUsingAutoSync ? isAutoSyncEnabled() : true;
        }
        return autoConnect;
    }

    boolean queryControlAutoConnectUsingAutoSync() {
        /*
         * Only respect the auto-sync setting if the
         * "gtalk_connect_on_auto_sync" gservice is set to true
         */
        String useAutoSyncStr = getGservices().getString(
                "gtalk_connect_on_auto_sync");
        // Only the exact, case-sensitive string "true" enables it; a missing value or "TRUE" gives
        // false.
        return "true".equals(useAutoSyncStr);
    }

    void pollAutoSyncSetting() {
        // Caches the master auto-sync setting; autoConnect reads only this cached copy.
        mAutoSyncEnabled = ContentResolver.getMasterSyncAutomatically();
    }

    public boolean isAutoSyncEnabled() {
        return mAutoSyncEnabled;
    }

    private boolean isBackgroundDataEnabled() {
        return mBackgroundDataEnabled;
    }

    private void setBackgroundData(boolean flag) {
        mBackgroundDataEnabled = flag;
    }

    /**
     * Used by the receiver, where connections may exist, so the change is ordered with list
     * updates through the write lock.
     */
    private void setBackgroundDataWithLock(boolean flag) {
        mSessionsWriteLock.lock();
        try {
            mBackgroundDataEnabled = flag;
        } finally {
            mSessionsWriteLock.unlock();
        }
    }

    public boolean getShowMobileIndicator() {
        return mShowMobileIndicator;
    }

    public boolean getShowAwayOnIdle() {
        return mSettingsQueryMap.getShowAwayOnIdle();
    }

    public boolean getUploadHeartbeatStat() {
        return mSettingsQueryMap.getUploadHeartbeatStat();
    }

    public void setUploadHeartbeatStat(boolean uploadStat) {
        mSettingsQueryMap.setUploadHeartbeatStat(uploadStat);
    }

    public long getHeartbeatInterval() {
        return mSettingsQueryMap.getHeartbeatInterval();
    }

    public void setHeartbeatInterval(long interval) {
        mSettingsQueryMap.setHeartbeatInterval(interval);
    }

    private String getJidResourceFromSettings() {
        return mSettingsQueryMap.getJidResource();
    }

    private void saveJidResourceToSettings(String jidResource) {
        mSettingsQueryMap.setJidResource(jidResource);
    }

    public String getJidResource() {
        return mJidResource;
    }

    /**
     * Ignores empty or unchanged values, so settings are written only when the resource actually
     * changes.
     */
    public void setJidResource(String jidResource) {
        if (!TextUtils.isEmpty(jidResource)
            && !jidResource.equals(mJidResource)
        ) {
            // Update the member variable.
            mJidResource = jidResource;
            // And then update the settings.
            saveJidResourceToSettings(jidResource);
        }
    }

    /**
     * Always "android" followed by exactly 12 hex digits. A 16-digit hex string, as any negative
     * long gives, is cut to its first 12; a short one is left-padded with zeros, e.g. "1a2b" gives
     * "android000000001a2b". The seed mixes wall-clock time and uptime.
     */
    private String computeJIDResource() {
        StringBuilder buf = new StringBuilder("android");
        long seed = System.currentTimeMillis() + SystemClock.uptimeMillis();
        Random rand = new Random(seed);
        long l = rand.nextLong();
        String s = Long.toHexString(l);
        int len = s.length();
        if (len > 12) {
            s = s.substring(0, 12);
        } else if (len < 12) {
            int fillerLen = 12 - len;
            for (int i = 0; i < fillerLen; i++) {
                buf.append("0");
            }
        }
        buf.append(s);
        return buf.toString();
    }

    private static void log(String msg) {
        // Includes the current thread id so lines from the main thread, Binder threads and the
        // worker thread can be told apart.
        Log.d(TAG, "[GTalkService." + Thread.currentThread().getId() + "] " + msg);
    }

    public Handler getHandler() {
        return mHandler;
    }

    private void logEmptyCursor(String function) {
        Log.e(TAG, "[GTalkService] " + function + ": empty cursor, possibly low memory");
    }

    /**
     * Receives the broadcasts registered in onCreate, on the main thread, and also serves as the
     * AuthTokenFetcher callback for audits started without a token.
     */
    private class AccountsAndSettingsMonitor extends BroadcastReceiver implements AuthTokenFetcher.Callback {
        private final GTalkService mService;

        public AccountsAndSettingsMonitor(GTalkService service) {
            mService = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (LogTag.sDebug) {
                log("AcctMonitor.onReceiveIntent: action " + action);
            }
            // While the login service is unbound, every broadcast is dropped, including screen and
            // storage changes, so those flags are not updated then.
            IGoogleLoginService gls = getGls();
            if (gls == null) {
                if (LogTag.sDebug) {
                    log("AcctMonitor.onReceiveIntent: GLS not yet available");
                }
                return;
            }

            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                // Checked before sScreenOff is reset, because isUserIdle depends on it;
                // connections are told about leaving idle only if they could have been idle.
                if (isUserIdle()) {
                    sendDeviceIdleStatusForConnections(false /* idle */);
                }
                sScreenOff = false;
                sScreenOffTimestamp = 0;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                sScreenOff = true;
                // Only the first SCREEN_OFF after a reset records the time.
                if (sScreenOffTimestamp == 0) {
                    sScreenOffTimestamp = SystemClock.elapsedRealtime();
                }
            } else if (ACTION_SYNC.equals(action)) {
                GTalkService.this.pollAutoSyncSetting();
                auditGTalkConnections();
            } else if ("android.accounts.LOGIN_ACCOUNTS_CHANGED".equals(action)) {
                auditGTalkConnections();
                auditGTalkImAccounts();
            } else if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)) {
                handleDeviceStorageLow();
            } else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(action)) {
                handleDeviceStorageOk();
            } else if (ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.equals(action)) {
                final ConnectivityManager connManager =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // The new setting is stored under the write lock before
                // handleBackgroundDataSettingChange reads it.
                setBackgroundDataWithLock(connManager.getBackgroundDataSetting());
                handleBackgroundDataSettingChange();
            }
         }

        /**
         * Builds an account with the fetched token and audits it alone without stopping anything;
         * autoConnect still decides whether it connects. If createAccount returns null, nothing
         * happens.
         */
        public void authTokenFetched(String username, String authToken) {
            if (LogTag.sDebug) {
                log("authTokenFetched(" +
                        username +
                        (TextUtils.isEmpty(authToken) ?
                        ") token is empty!" :
                        ")"));
            }

            // createAccount may return null account if gls fails
            Map<String, Account> accountsMap = new HashMap<String, Account>();
            Account account = createAccount(username, authToken);
            if (account != null) {
                accountsMap.put(account.getUsername(), account);
                auditGTalkConnections(accountsMap, false /* no stop */);
            }
        }

        /**
         * createAccount may return null, and createConnection then returns null, which makes this
         * return null.
         */
        private GTalkConnection getConnection(String username) {
            GTalkConnectionWrapper connectionWrapper =
                (GTalkConnectionWrapper) GTalkService.this.getConnectionForUser(username);
            if (connectionWrapper == null) {
                // The connection is created on demand; with a null token createConnection marks it
                // with AUTH_FAILED instead of logging in.
                Account account = createAccount(username, null);
                connectionWrapper =
                    (GTalkConnectionWrapper) createConnection(account);
                if (connectionWrapper == null) {
                    return null;
                }
            }
            return connectionWrapper.getGTalkConnection();
        }

        /**
         * An open session retries its connection; otherwise a login is started. A null connection
         * is only logged.
         */
        public void fetchAuthTokenLater(String username) {
            if (LogTag.sDebug) {
                log("fetchAuthTokenLater...");
            }
            GTalkConnection connection = getConnection(username);
            if (connection == null) {
                log("fetchAuthTokenLater: getConnection() returned null!");
            } else if (connection.isSessionOpen()) {
                connection.retryConnection(false);
            } else {
                connection.login();
            }
        }

        public void authFailed(String username) {
            if (LogTag.sDebug) {
                log("authFailed");
            }
            GTalkConnection connection = getConnection(username);
            if (connection == null) {
                log("authFailed: getConnection() returned null!");
            } else {
                connection.getDefaultImSessionImpl()
                        .setConnectionStateAndError(connection.getConnectionState().getState(),
                                ConnectionError.AUTH_FAILED, false);
            }
        }

        private void auditGTalkImAccounts() {
        }

        /**
         * Audits GTalk connections.
         */
        private void auditGTalkConnections() {
            Map<String, Account> accounts = getAccounts(this);
            auditGTalkConnections(accounts, true /* stop */);
        }

        /**
         * Does nothing with an empty or null map. The active usernames are captured first,
         * connections are created for every given account when autoConnect is true, and with stop
         * set each previously active user is logged out when autoConnect is false or its account
         * is gone.
         */
        private void auditGTalkConnections(
                Map<String, Account> accounts, boolean stop) {
            if (accounts == null || accounts.size() == 0) {
                if (LogTag.sDebug) {
                    log("auditGTalkConnections: no accounts, bail");
                }
                return;
            }

            final boolean autoConnect = autoConnect();
            Set<String> activeSessionUsernames = getAllSessionUsernames();

            if (LogTag.sDebug) {
                log("auditGTalkConnections: autoConnect=" + autoConnect);
            }

            // Create connections for all accounts that need one
            if (autoConnect) {
                for (Iterator itor = accounts.keySet().iterator(); itor.hasNext();) {
                    String username = (String) itor.next();
                    Account account = accounts.get(username);

                    if (LogTag.sDebug) {
                        log("AcctMonitor.auditGTalkConnections: create connection for "
                                        + username);
                    }
                    mService.createConnectionAndLogin(account);
                }
            } else if (LogTag.sDebug) {
                  log("AcctMonitor.auditGTalkConnections: not starting any "
                      + "connections since autoConnect is false");
            }

            // Stop previously running connections that we no longer need
            if (stop) {
                for (String username : activeSessionUsernames) {
                    boolean accountDoesntExist = false;
                    if (!accounts.containsKey(username)) {
                        accountDoesntExist = true;
                    }

                    if (!autoConnect || accountDoesntExist) {
                        if (LogTag.sDebug) {
                            log("AcctMonitor.auditGTalkConnections: stopping "
                                + "connection for "
                                + username
                                + ", accountDoesntExist is "
                                + accountDoesntExist);
                        }
                        // The logout is forced when the account is gone or storage is low;
                        // otherwise logoutConnection leaves a session whose presence is available
                        // running.
                        logoutConnection(
                                (GTalkConnectionWrapper)
                                        getConnectionForUser(username),
                                accountDoesntExist || getDeviceStorageLow());
                    }
                }
            }
        }

        /**
         * A forced logout skips the presence check; an unforced one keeps the connection while the
         * default session's presence is available.
         */
        private void logoutConnection(GTalkConnectionWrapper connection, boolean force) {
            boolean logoutSession = true;
            if (!force) {
                Presence presence = connection.getGTalkConnection().getDefaultImSessionImpl()
                        .getPresence();
                if (presence != null && presence.isAvailable()) {
                    logoutSession = false;
                    if (LogTag.sDebug) {
                        log("AcctMonitor.logoutConnection: presence online, bail!");
                    }
                }
            }
            if (logoutSession) {
                if (LogTag.sDebug) {
                    log("AcctMonitor.logoutConnection: logout");
                }
                connection.logout();
            }
        }

        /**
         * Returns at most one entry, the primary account, or null when the login service is
         * unbound or the account cannot be built yet.
         */
        private Map<String, Account> getAccounts(
                AuthTokenFetcher.Callback callback) {
            IGoogleLoginService gls = getGls();
            if (gls == null) {
                if (LogTag.sDebug) {
                    log("getAccounts: GLS not yet available");
                }
                return null;
            }

            Map<String, Account> map = new HashMap<String, Account>();

            Account account = getPrimaryAccount(callback);
            if (account == null) {
                return null;
            } else {
                map.put(account.getUsername(), account);
            }

            return map;
        }

        /**
         * Before initialization nothing happens, since the login-service callback performs the
         * first initialization. Afterwards, enabling reruns initializeConnection with the current
         * always-sign-in setting, and disabling forcibly logs out every connection.
         */
        private void handleBackgroundDataSettingChange() {
            if (getServiceInitialized()) {
                if (isBackgroundDataEnabled()) {
                    initializeConnection(
                            mSettingsQueryMap.getAutomaticallyConnectToGTalkServer());
                } else {
                    logoutAllSessions(true/* Force */);
                }
            }
        }
    }

    /**
     * Prepares a looper, publishes it to mWorkerLooper for onCreate to pick up, lowers its
     * priority to background and loops until onDestroy quits it.
     */
    private final class WorkerThread extends Thread {
        public WorkerThread() {
            super("GTalkConnWorker");
        }

        @Override
        public void run() {
            Looper.prepare();
            mWorkerLooper = Looper.myLooper();
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            Looper.loop();
        }
    }

    /**
     * A struct to hold the username and the GTalkConnectionListener object for
     * asynchronous creation of the first GTalkConnection via
     * asyncCreateGTalkConnection
     */
    private class AsyncGTalkConnectionListener {
        String username;
        IGTalkConnectionListener connectionListener;

        public AsyncGTalkConnectionListener(String username,
                                            IGTalkConnectionListener listener) {
            this.username = username;
            this.connectionListener = listener;
        }
    }
}
