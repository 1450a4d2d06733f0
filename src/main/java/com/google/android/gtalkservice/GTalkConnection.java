/*
 * Keeps one account's XMPP session with the chat server up. It opens the SSL connection and logs
 * in on a worker thread, brings the session online with a batched roster and presence query, and
 * on any closure either schedules a reconnect alarm with exponential backoff or goes idle.
 * connect() posts to the worker looper, where doConnect() logs in, sets AUTHENTICATED and posts an
 * established message to the service handler; connectionEstablished() then binds the managers,
 * sends the batch query and starts the heartbeat alarm. Local close paths end in
 * connectionClosed(id, error, notify, retry), which drops reports carrying a stale local
 * connection id, while listener callbacks post a closed message to the service handler instead.
 * Connection state and error live in the default IM session, the current connection is guarded by
 * this object's monitor and the IM session list by a read-write lock, and two partial wake locks
 * keep the device awake across the asynchronous steps.
 */
package com.google.android.gtalkservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.SSLCertificateSocketFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Im;
import stubs.Settings.Gservices;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.google.android.gtalkservice.extensions.Idle;
import com.google.android.gtalkservice.extensions.PostAuthBatchQuery;
import com.google.android.gtalkservice.extensions.SharedStatus;
import com.google.android.gtalkservice.proto.ProtoBufStreamException;
import com.google.android.gtalkservice.rmq.Rmq2Manager;
import com.google.android.gtalkservice.rmq.RmqManager;
import com.google.android.gtalkservice.service.GTalkConnectionWrapper;
import com.google.android.gtalkservice.service.GTalkService;
import com.google.android.gtalkservice.service.GTalkServiceContext;
import com.google.android.gtalkservice.service.ImSessionWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.SocketFactory;

import android.net.SSLSessionCache;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SSLXMPPConnection;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.HeartbeatConfig;
import org.jivesoftware.smack.packet.HeartbeatStat;
import org.jivesoftware.smack.packet.HttpRequest;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.NodeInformationProvider;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Registered as the smack connection's listener in doConnect, so closure callbacks from the XMPP
 * stack arrive in connectionClosed(int) and connectionClosedOnError(). As a PacketSender it routes
 * outgoing packets either through an RMQ manager or straight over the live connection.
 */
public class GTalkConnection
  implements ConnectionListener, PacketSender
{
  private static final String ASYNC_WAKELOCK_KEY = "GTALK_ASYNC_CONN";
  /**
   * Delay in milliseconds after which ClearWakeLockTimer releases the async connect wake lock if
   * neither connectionEstablished nor handleDoConnectError has done so.
   */
  private static final int CLEAR_WAKELOCK_TIMER_OFFSET_MS = 70000;
  /**
   * Fallback for the Gservices key gtalk_max_retries_for_auth_expired: after this many consecutive
   * AUTH_EXPIRED login failures, handleDoConnectError stops retrying and posts an auth error
   * notification.
   */
  private static final int DEFAULT_GTALK_MAX_RETRIES_FOR_AUTH_EXPIRED = 3;
  /**
   * Fallback for gtalk_ssl_handshake_timeout_ms; the value read is given both to the SSL socket
   * factory and to the SSLXMPPConnection constructor.
   */
  private static final int DEFAULT_GTALK_SSL_HANDSHAKE_TIMEOUT_MS = 60000;
  private static final boolean ENABLE_ADAPTIVE_HEARTBEAT = false;
  /**
   * Message codes handled by WorkerHandler, so connect, logout, forced close and account status
   * updates all run one after another on the worker looper.
   */
  private static final int EVENT_ASYNC_CONNECT = 100;
  private static final int EVENT_CLOSE_CONNECTION = 300;
  private static final int EVENT_LOGOUT = 200;
  private static final int EVENT_UPDATE_ACCOUNT_STATUS = 400;
  private static final String EXTRA_INTENT_ACCOUNT = "account";
  private static final String EXTRA_INTENT_RESOURCE = "resource";
  private static final String LOG_TAG = "GTalkService";
  /**
   * In seconds. A previous connection that lasted at least this long lets setReconnectAlarm
   * restart the backoff from a fresh initial delay.
   */
  private static final int MIN_CONNECTION_DURATION_IN_SECS = 120;
  /**
   * Two login() calls closer together than this do not both connect directly; the second one
   * schedules a reconnect alarm instead.
   */
  private static final long MIN_LOGIN_ATTEMPT_INTERVAL_MS = 3000L;
  /**
   * Applied globally through SmackConfiguration at the start of every doConnect.
   */
  private static final int PACKET_REPLY_TIMEOUT_MS = 20000;
  /**
   * Action of the broadcast that the reconnect PendingIntent sends and ReconnectReceiver listens
   * for.
   */
  private static final String RECONNECT_INTENT_ACTION = "com.google.android.intent.action.GTALK_RECONNECT";
  private static final boolean SEND_DISCOVER_INFO = false;
  /**
   * Tag of the reference-counted wake lock that is held around close handling and reconnect alarm
   * handling, and that is handed to the smack connection.
   */
  private static final String SIMPLE_WAKELOCK_KEY = "GTALK_CONN";
  private static final boolean USE_BATCH_QUERY = true;
  private Account mAccount;
  private long mAccountId;
  private AlarmManager mAlarmManager;
  private PowerManager.WakeLock mAsyncConnWakeLock;
  private int mClearWakeLockTimerFiredCount;
  /**
   * SystemClock.elapsedRealtime() when connectionEstablished ran, or 0 when no connection is
   * established; uptime and duration figures are computed from it.
   */
  private long mConnectionStartTime;
  private GTalkConnectionWrapper mConnectionWrapper;
  private ConnectivityManager mConnectivityManager;
  /**
   * Always the last element of mConnectionHistory; events for the connection in progress are
   * appended here under the mConnectionHistory lock.
   */
  private ConnectionLifeCycle mCurrentConnectionCycle;
  private IImSession mDefaultImSession;
  private DiscoverInfo mDiscoverInfo;
  private DiscoverItems mDiscoverItems;
  /**
   * Backoff state in milliseconds. resetReconnectionTimer picks a randomized initial delay and the
   * cap, and setReconnectAlarm doubles mReconnectDelay after each alarm it sets.
   */
  private long mInitialReconnectDelay;
  private String mJid;
  /**
   * Network type and state from the last networkStateChanged call; they are copied into
   * pending-connect events and close logs.
   */
  int mLastBroadcastNetworkType;
  private long mLastConnectAttemptTs;
  /**
   * Wall-clock time of the last data message, 0 until one arrives; only dump reads it.
   */
  private long mLastDataMessageReceivedTs;
  /**
   * elapsedRealtime of the previous login() call, used to throttle rapid logins; 0 means no login
   * has happened yet.
   */
  private long mLastLoginAttemptTimeStamp;
  private boolean mLastNetworkAvailable;
  private long mLastNetworkStateChangedTs;
  private long mMaxReconnectDelay;
  /**
   * True between login() and doLogout(). While it is false, closures end in IDLE and reconnect
   * alarms are cancelled rather than acted on.
   */
  private boolean mOpened;
  private PowerManager mPowerManager;
  private Presence mPresence;
  private Intent mReconnectAlarmIntent;
  private PendingIntent mReconnectAlarmSender;
  /**
   * Whether an alarm is pending in AlarmManager. The receiver and PendingIntent may still exist
   * while this is false, because cancelReconnectAlarm keeps them for reuse.
   */
  private boolean mReconnectAlarmSet;
  private long mReconnectDelay;
  /**
   * elapsedRealtime at which the last reconnect alarm was set to fire. It is not cleared when the
   * alarm fires or is cancelled, so dump compares it with now.
   */
  private long mReconnectTime;
  private Rmq2Manager mRmq2Manager;
  private RmqManager mRmqManager;
  private String mServerAddress;
  private PowerManager.WakeLock mSimpleWakeLock;
  /**
   * Wall-clock start of the latest network outage. resetReconnectionTimer(true) picks the long
   * delay range when this outage began more than the account's short downtime ago.
   */
  private long mTimeOfLastNetworkOutage;
  private String mUserBareAddress;
  /**
   * Cleared at the start of each doConnect and set again in connectionEstablished, so it is true
   * only if the last attempt reached the established step.
   */
  private boolean mLastConnectionAttemptSuccessful = true;
  /**
   * Ensures that only the first down notification of an outage stamps mTimeOfLastNetworkOutage.
   */
  private boolean mNetworkDownAtLastCheck = false;
  /**
   * Whether the previous network notification reported SUSPENDED; a later notification with a
   * network then forces an immediate reconnect.
   */
  private boolean mNetworkSuspended = false;
  private Random mRandomGenerator = new Random(System.currentTimeMillis());
  private ClearWakeLockTimer mClearWakeLockTimer = new ClearWakeLockTimer();
  private XMPPConnection mConnection = null;
  /**
   * Boxed counters, replaced under this object's lock on each increment; clearStats resets them to
   * 0.
   */
  private Integer mNumConnectionsMade = Integer.valueOf(0);
  private Integer mNumConnectionsAttempted = Integer.valueOf(0);
  /**
   * Durations of past connections in whole seconds. One is appended each time an established
   * connection closes, and the list is never trimmed except by clearStats.
   */
  private Vector<Long> mConnectionDurations = new Vector<Long>();
  private GTalkHeartbeatAlarm mHeartbeatAlarm = null;
  private ReconnectReceiver mReconnectReceiver = new ReconnectReceiver();
  /**
   * Guards mImSessions. Lookups and the state fan-out take the read lock; adding a session takes
   * the write lock.
   */
  private ReentrantReadWriteLock mSessionsLock = new ReentrantReadWriteLock();
  private Lock mSessionsReadLock = this.mSessionsLock.readLock();
  private Lock mSessionsWriteLock = this.mSessionsLock.writeLock();
  NetworkInfo.State mLastBroadcastNetworkState = NetworkInfo.State.UNKNOWN;
  private GTalkServiceContext mGTalkServiceContext;
  /**
   * Bounded list of per-connection event logs; addConnectionClosedEvent drops the oldest entry
   * once the list exceeds getMaxConnectionHistoryRecords().
   */
  private ArrayList<ConnectionLifeCycle> mConnectionHistory = new ArrayList<ConnectionLifeCycle>();
  /**
   * Count of consecutive AUTH_EXPIRED login failures; any successful login resets it to 0.
   */
  private int mAuthExpiredCount = 0;
  /**
   * Heartbeat statistics. After each login, doConnect clears the timeout flag and stores the IP
   * from the server's heartbeat config.
   */
  private final HeartbeatStat mHeartbeatStat = new HeartbeatStat(false, 0L, null);
  /**
   * True after an idle=true packet was sent and until an idle=false packet follows, so repeated
   * idle reports are not sent again.
   */
  private boolean mDeviceIdleStatusSent = false;
  /**
   * The first element is the default GTalk session created by init; connectionStateChanged
   * notifies only the elements after it.
   */
  private ArrayList<ImSessionWrapper> mImSessions = new ArrayList<ImSessionWrapper>();
  /**
   * Login callbacks queued until a connection is established; callDelayedLoginCallbacks runs each
   * one once and then removes it.
   */
  private ArrayList<DelayedLogin> mDelayedLoginCallbacks = new ArrayList<DelayedLogin>();
  private Context mContext;
  private GTalkConnectionContext mConnectionContext;
  /**
   * The service handler receives established, closed, crash and refresh-token messages; the worker
   * handler runs blocking connection work off that thread.
   */
  private Handler mServiceHandler;
  private Handler mWorkerHandler;

  /**
   * Order matters here. mContext and mConnectionContext must exist before setAccount stores the
   * account in the database, and init reads its settings from the Account that setAccount stored.
   */
  public GTalkConnection(GTalkServiceContext serviceContext, Account account, Looper workerLooper)
  {
    this.mGTalkServiceContext = serviceContext;
    GTalkService service = getGTalkService();
    this.mContext = service;
    this.mServiceHandler = service.getHandler();
    this.mConnectionContext = new GTalkConnectionContext(serviceContext, this);
    this.mWorkerHandler = new WorkerHandler(workerLooper);
    setAccount(account);
    init();
  }

  /**
   * Closes the current history cycle with a CONN_CLOSED event and its uptime in milliseconds, then
   * opens a fresh cycle for the next connection. A start time of 0 means the connection was never
   * established, so the close is logged as a failed attempt rather than as a closed connection
   * with a duration. Example: with a limit of 10, adding an 11th cycle removes the oldest and
   * keeps the list at 10.
   */
  private void addConnectionClosedEvent(int error)
  {
    if (LogTag.sDebugConnection)
      log("addConnectionClosedEvent: mError=" + error);
    synchronized (this.mConnectionHistory)
    {
      this.mCurrentConnectionCycle.appendConnectionEvent(new ConnectionClosedEvent(error));
      ConnectionLifeCycle closedCycle = this.mCurrentConnectionCycle;
      long connectionDuration;
      if (this.mConnectionStartTime == 0L)
        connectionDuration = 0L;
      else
        connectionDuration = SystemClock.elapsedRealtime() - this.mConnectionStartTime;
      closedCycle.mConnectionUptime = connectionDuration;
      this.mCurrentConnectionCycle = new ConnectionLifeCycle();
      this.mConnectionHistory.add(this.mCurrentConnectionCycle);
      if (this.mConnectionHistory.size() > getMaxConnectionHistoryRecords())
        this.mConnectionHistory.remove(0);
      // The event log gets whole seconds; for example, 95400 ms of uptime is logged as 95.
      if (connectionDuration > 0L)
        LogTag.logConnectionClosed(error, this.mLastBroadcastNetworkType, (int)(connectionDuration / 1000L));
      else
        LogTag.logConnectionEvent(LogTag.CONNECTION_EVENT_TYPE_ATTEMPT_FAILED, getConnectionState().getState(), error, this.mLastBroadcastNetworkState.ordinal());
    }
  }

  /**
   * Records the length of an established connection in whole seconds, so 125400 ms becomes 125.
   * Nothing is recorded when mConnectionStartTime is 0, because no connection was established.
   */
  private void addConnectionDuration()
  {
    if (this.mConnectionStartTime != 0L)
      synchronized (this.mConnectionDurations)
      {
        long duration = (SystemClock.elapsedRealtime() - this.mConnectionStartTime) / 1000L;
        this.mConnectionDurations.addElement(Long.valueOf(duration));
      }
  }

  /**
   * Builds the history event for a state change. A scheduled reconnect captures the error, the
   * network info and the last alarm time; AUTHENTICATED also records the server IP, and ONLINE
   * records the presence without an IP. The event is appended under the history lock, and an event
   * log entry is written for every state.
   */
  private void addConnectionEvent(int state)
  {
    ConnectionEvent event;
    switch (state)
    {
    case ConnectionState.RECONNECTION_SCHEDULED:
      event = new PendingConnectEvent(state, getConnectionError(), this.mLastBroadcastNetworkState, this.mLastBroadcastNetworkType, this.mLastNetworkAvailable, this.mReconnectTime);
      break;
    case ConnectionState.AUTHENTICATED:
      XMPPConnection connection = getConnection();
      event = new ConnectionMadeEvent(state, getDefaultImSessionImpl().getPresence(), connection != null ? connection.getHostIpAddress() : "");
      break;
    case ConnectionState.ONLINE:
      event = new ConnectionMadeEvent(state, getDefaultImSessionImpl().getPresence(), null);
      break;
    default:
      event = new ConnectionStateEvent(state);
      break;
    }
    synchronized (this.mConnectionHistory)
    {
      if (LogTag.sDebugConnection)
        log("addConnectionEvent: " + event);
      this.mCurrentConnectionCycle.appendConnectionEvent(event);
    }
    LogTag.logConnectionEvent(LogTag.CONNECTION_EVENT_TYPE_STATE, state, getConnectionError(), this.mLastBroadcastNetworkState.ordinal());
  }

  /**
   * Posts the status update to the worker looper so updateAccountStatus runs off the calling
   * thread.
   */
  public void asyncUpdateAccountStatus()
  {
    Message msg = this.mWorkerHandler.obtainMessage(EVENT_UPDATE_ACCOUNT_STATUS);
    this.mWorkerHandler.sendMessage(msg);
  }

  /**
   * The resource is taken from the full JID that the server returned, which is the part after the
   * slash.
   */
  private void broadcastConnected(String user)
  {
    Intent connectedIntent = new Intent("android.intent.action.GTALK_CONNECTED");
    connectedIntent.putExtra(EXTRA_INTENT_ACCOUNT, getUserBareAddress());
    connectedIntent.putExtra(EXTRA_INTENT_RESOURCE, StringUtils.parseResource(user));
    getContext().sendBroadcast(connectedIntent);
  }

  /**
   * The disconnect broadcast carries the close error code under the err extra, together with the
   * bare account address.
   */
  private void broadcastDisconnected(int error)
  {
    Intent disconnectIntent = new Intent("android.intent.action.GTALK_DISCONNECTED");
    disconnectIntent.putExtra(EXTRA_INTENT_ACCOUNT, getUserBareAddress());
    disconnectIntent.putExtra("err", error);
    getContext().sendBroadcast(disconnectIntent);
  }

  /**
   * Replaces the boxed counter under this object's lock so that concurrent increments are not
   * lost.
   */
  private void bumpConnectionCount()
  {
    synchronized (this)
    {
      this.mNumConnectionsMade = Integer.valueOf(this.mNumConnectionsMade.intValue() + 1);
    }
    if (LogTag.sDebugConnection)
      logconn("connections made: " + this.mNumConnectionsMade);
  }

  private void bumpConnectionsAttemptedCount()
  {
    synchronized (this)
    {
      this.mNumConnectionsAttempted = Integer.valueOf(this.mNumConnectionsAttempted.intValue() + 1);
    }
    if (LogTag.sDebugConnection)
      logconn("attempt connection #" + this.mNumConnectionsAttempted);
  }

  /**
   * Runs from the last entry to the first, so removing the current index never shifts an entry
   * that has not been visited yet. Each callback gets the new connection's listeners before its
   * login and is then removed, so it runs only for the first connection after it was queued.
   */
  private void callDelayedLoginCallbacks(XMPPConnection connection)
  {
    int count = this.mDelayedLoginCallbacks.size();
    if ((LogTag.sDebugConnection) && (count > 0))
      logconn("call delayed login callbacks...");
    for (int i = count - 1; i >= 0; i--)
    {
      DelayedLogin loginCallback = this.mDelayedLoginCallbacks.get(i);
      loginCallback.setupConnectionListeners(connection);
      loginCallback.login();
      this.mDelayedLoginCallbacks.remove(i);
    }
  }

  /**
   * Cancels only the pending AlarmManager alarm. The registered receiver and the PendingIntent
   * stay so setReconnectAlarm can reuse them; clearReconnectAlarm is the full teardown.
   */
  private void cancelReconnectAlarm()
  {
    synchronized (this)
    {
      if ((this.mReconnectAlarmSet) && (this.mReconnectAlarmSender != null))
      {
        if (LogTag.sDebugConnection)
          logconn("cancelReconnectAlarm");
        this.mAlarmManager.cancel(this.mReconnectAlarmSender);
        this.mReconnectAlarmSet = false;
      }
      else if (LogTag.sDebugConnection)
      {
        logconn("cancelReconnectAlarm: no alarm set");
      }
    }
  }

  private void checkConnection()
    throws IllegalStateException
  {
    if (!isConnected())
      throw new IllegalStateException("Not connected to server");
  }

  private void clearHeartbeatAlarm()
  {
    synchronized (this)
    {
      if (this.mHeartbeatAlarm != null)
        this.mHeartbeatAlarm.clearAlarm();
    }
  }

  /**
   * After cancelling, also unregisters the receiver and drops the intents, so the next
   * setReconnectAlarm registers the receiver again. This is skipped when no intent exists, because
   * unregistering a receiver that was never registered throws.
   */
  private void clearReconnectAlarm()
  {
    cancelReconnectAlarm();
    synchronized (this)
    {
      if (this.mReconnectAlarmIntent != null)
      {
        if (LogTag.sDebugConnection)
          logconn("clearReconnectAlarm");
        this.mContext.unregisterReceiver(this.mReconnectReceiver);
        this.mReconnectAlarmIntent = null;
        this.mReconnectAlarmSender.cancel();
        this.mReconnectAlarmSender = null;
      }
    }
  }

  /**
   * Resets the counters and durations only; the connection history is left in place.
   */
  public void clearStats()
  {
    synchronized (this)
    {
      this.mNumConnectionsMade = Integer.valueOf(0);
      this.mNumConnectionsAttempted = Integer.valueOf(0);
      this.mConnectionDurations.clear();
    }
  }

  /**
   * Closes with retry allowed: when the session is open and the error is not an authentication
   * error, connectionClosed schedules a reconnect.
   */
  private void closeConnection(boolean notify)
  {
    closeConnection(notify, true);
  }

  /**
   * connectionClosed runs before the socket is closed, while this connection is still current, so
   * its id matches and the bookkeeping runs. It also clears mConnection, so any later closure
   * report for this connection carries an id that no longer matches and is ignored. Without a
   * connection, id 0 is passed, which matches the 0 that connectionClosed uses when there is no
   * connection.
   */
  private void closeConnection(boolean notify, boolean retry)
  {
    if (LogTag.sDebugConnection)
      logconn("closeConnection: notify=" + notify);
    XMPPConnection connection = getConnection();
    int error = getConnectionError();
    if (connection != null)
    {
      connectionClosed(connection.getLocalConnectionId(), error, notify, retry);
      connection.close(false);
    }
    else
    {
      connectionClosed(0, error, notify, retry);
    }
    if (LogTag.sDebugConnection)
      logconn("closeConnection: done ");
  }

  /**
   * Builds a diagnostic exception naming the user, the state and the connected flag;
   * sendPacketOverMcsConnection only logs it and never throws it.
   */
  private IllegalStateException constructException(String message)
  {
    StringBuilder buf = new StringBuilder("user=");
    buf.append(getUserBareAddress()).append(", ");
    if (message != null)
      buf.append(message);
    else if (this.mConnection == null)
      buf.append("mConnection=null");
    buf.append(", mState=").append(getConnectionState());
    if (this.mConnection != null)
      buf.append(", mConnection.isConnected=").append(this.mConnection.isConnected());
    return new IllegalStateException(buf.toString());
  }

  /**
   * Fans the default session's current state and error out to the other IM sessions. The callbacks
   * run after the read lock is released, so a callback that reaches the write lock does not
   * deadlock against this thread's read lock. With only the default session present, nothing is
   * sent.
   */
  private void connectionStateChanged(int state)
  {
    IImSession singleSession = null;
    ArrayList<IImSession> sessionsCopy = null;
    this.mSessionsReadLock.lock();
    try
    {
      int size = this.mImSessions.size();
      if (size <= 1)
        return;
      // With exactly one extra session, no list is copied. With more, a snapshot of the sessions
      // after the default one is taken so the callbacks run outside the lock.
      if (size == 2)
        singleSession = this.mImSessions.get(1);
      else
        sessionsCopy = new ArrayList<IImSession>(this.mImSessions.subList(1, size));
    }
    finally
    {
      this.mSessionsReadLock.unlock();
    }
    int connState = getConnectionState().getState();
    int connError = getConnectionError();
    if (singleSession != null)
    {
      ImSession imSession = ((ImSessionWrapper)singleSession).getSessionImpl();
      imSession.hostSessionConnectionStateChanged(connState, connError);
    }
    else
    {
      for (IImSession session : sessionsCopy)
      {
        ImSession imSession = ((ImSessionWrapper)session).getSessionImpl();
        imSession.hostSessionConnectionStateChanged(connState, connError);
      }
    }
  }

  /**
   * A failed discovery drops the XMPPException and leaves mDiscoverInfo at its previous value.
   */
  private void discoverInfo(ServiceDiscoveryManager disco, String serviceName)
  {
    try
    {
      this.mDiscoverInfo = disco.discoverInfo(serviceName);
    }
    catch (XMPPException e)
    {
    }
  }

  /**
   * A failed discovery drops the XMPPException and leaves mDiscoverItems at its previous value.
   */
  private void discoverItems(ServiceDiscoveryManager disco, String serviceName)
  {
    try
    {
      this.mDiscoverItems = disco.discoverItems(serviceName);
    }
    catch (XMPPException e)
    {
    }
  }

  /**
   * Runs on the worker thread for EVENT_ASYNC_CONNECT and ends with the connection either
   * AUTHENTICATED or on the failure path. Failures are collected as a ConnectionError code or an
   * XMPPError rather than thrown. The finally block counts the attempt as a success only when both
   * are empty and then posts EVENT_CONNECTION_ESTABLISHED to the service handler; otherwise it
   * hands off to handleDoConnectError, which closes the connection and releases the async wake
   * lock.
   */
  private void doConnect()
  {
    XMPPConnection connection = null;
    XMPPError xmppError = null;
    int error = ConnectionError.NONE;
    try
    {
      // Stays false unless connectionEstablished later sets it, so a failed attempt keeps the
      // backoff growing in setReconnectAlarm.
      this.mLastConnectionAttemptSuccessful = false;
      setConnectionError(error);
      SmackConfiguration.setPacketReplyTimeout(PACKET_REPLY_TIMEOUT_MS);
      SmackConfiguration.setKeepAliveInterval(0);
      String username = this.mAccount.getUsername();
      String authToken = this.mAccount.getAuthToken();
      String deviceId = this.mAccount.getDeviceId();
      // An empty token fails with a MissingAuthTokenError of code 400. translateXMPPError maps
      // that type to AUTH_FAILED, which requests a token refresh without counting toward the
      // expired-token streak.
      if (TextUtils.isEmpty(authToken))
      {
        if (LogTag.sDebugConnection)
          logconn("doConnect: EMPTY AUTH-TOKEN, cannot make connection!");
        throw new XMPPException(new MissingAuthTokenError(400, "empty auth-token"));
      }
      // Host, port, domain and login settings are read fresh from settings on every attempt, and
      // the new Account replaces mAccount, so later reads of mAccount see the rebuilt object.
      Account account = Account.createAccountFromSettings((GTalkService)this.mContext, username, authToken, deviceId);
      String oldHostname = this.mAccount.getHost();
      String host = account.getHost();
      int port = account.getPort();
      String domain = account.getDomain();
      Map<String, String> loginSettings = account.getLoginSettings();
      this.mAccount = account;
      // Wrapping an UnknownHostException sends this case to the catch branch that maps it to
      // UNKNOWN_HOST.
      if ((TextUtils.isEmpty(host)) || (port < 0))
      {
        loge("EMPTY HOSTNAME or INVALID PORT(" + port + "), cannot make connection!");
        this.mLastConnectionAttemptSuccessful = false;
        throw new XMPPException(new UnknownHostException("empty hostname/invalid port"));
      }
      if (!host.equals(oldHostname))
      {
        if (LogTag.sDebugConnection)
          logconn("doConnect: hostname changed, reset 'has_roster_requested' flag");
        this.mConnectionContext.getRosterManager().clearRosterFetchFlags();
      }
      int sslHandshakeTimeout = Gservices.getInt(this.mContext.getContentResolver(), "gtalk_ssl_handshake_timeout_ms", DEFAULT_GTALK_SSL_HANDSHAKE_TIMEOUT_MS);
      if (LogTag.sDebugConnection)
        logconn("doConnect: new sslXmppConn, handshake timeout=" + sslHandshakeTimeout);
      SSLSessionCache cache = new SSLSessionCache(this.mContext);
      // The socket factory and the connection share the same handshake timeout, and the SSL
      // session cache lets later handshakes resume an earlier session.
      SocketFactory socketFactory = SSLCertificateSocketFactory.getDefault(sslHandshakeTimeout, cache);
      connection = new SSLXMPPConnection(host, port, sslHandshakeTimeout, true, domain, socketFactory);
      // An attempt is counted only once the connection object exists, so failures in settings or a
      // missing token do not raise the attempt count.
      bumpConnectionsAttemptedCount();
      connection.setWakeLock(this.mSimpleWakeLock);
      // Registering this object before connect() ensures closure callbacks from the stack reach
      // connectionClosed(int) or connectionClosedOnError().
      connection.addConnectionListener(this);
      connection.connect();
      // The local id is elapsedRealtime in tenths of a second; for example, 123456789 ms gives
      // 1234567. connectionClosed compares it to drop reports from earlier connections.
      connection.setLocalConnectionId((int)(SystemClock.elapsedRealtime() / 100L));
      String resource = getGTalkService().getJidResource();
      // An empty resource becomes an IllegalStateException, which the catch block turns into
      // CONNECTION_FAILED.
      if (TextUtils.isEmpty(resource))
      {
        // Not published yet, so nothing else would close it.
        connection.close(false);
        throw new IllegalStateException("empty JID resource");
      }
      // From here the connection is the current one: isConnected() can be true, and setConnection
      // binds the RMQ, chat and data message managers to it.
      setConnection(connection);
      if (LogTag.sDebugConnection)
        logconn("login: username=" + username + ", resource=" + resource);
      // Only the value 1 turns compression on; the raw setting is also passed on to login.
      int compress = Gservices.getInt(this.mContext.getContentResolver(), "gtalk_compress", 0);
      if (compress == 1)
        connection.getConnectionConfiguration().setCompressionEnabled(true);
      // shouldUploadHeartbeatStat returns false, so upload stays null and no heartbeat statistics
      // go with the login.
      HeartbeatStat upload = null;
      if (shouldUploadHeartbeatStat())
      {
        upload = this.mHeartbeatStat;
        if (LogTag.sDebugConnection)
          log("Heartbeat stat uploaded: " + upload);
      }
      // Chooses the reliable-message protocols. With an Rmq2Manager, RMQ2 is used and its initial
      // ids are sent; classic RMQ is added when there is no Rmq2Manager or when the account
      // supports both. For example, RMQ2 without dual support sends only the RMQ2 ids and leaves
      // rmqLastReceived at -1, while dual support sends both.
      long rmqLastReceived = -1L;
      List<String> initialS2dIds = null;
      boolean useRmq = false;
      boolean useRmq2 = false;
      if (this.mRmq2Manager != null)
      {
        useRmq2 = true;
        this.mRmq2Manager.setAckingInterval(account.getRmqAckInterval());
        initialS2dIds = this.mRmq2Manager.processAndRetrieveInitialS2dIds();
      }
      if ((!useRmq2) || (this.mAccount.getSupportRmqAndRmq2()))
      {
        useRmq = true;
        this.mRmqManager.setAckingInterval(account.getRmqAckInterval());
        rmqLastReceived = this.mRmqManager.getLastReceivedRmqIdFromServer();
      }
      connection.login(username, authToken, resource, deviceId, useRmq, rmqLastReceived, useRmq2, initialS2dIds, false, compress, false, upload, loginSettings);
      // The heartbeat statistics are reset after every successful login, and the server's IP from
      // the heartbeat config, if one was sent, is stored.
      this.mHeartbeatStat.timeout = false;
      this.mHeartbeatStat.ip = null;
      HeartbeatConfig config = connection.getHeartbeatConfig();
      if (config != null)
      {
        if (LogTag.sDebugConnection)
          log("Server sent heartbeat config: " + config);
        this.mHeartbeatStat.ip = config.ip;
        if (config.uploadStat != null)
          getGTalkService().setUploadHeartbeatStat(config.uploadStat);
        // A non-positive interval from the server is ignored, and the current service interval is
        // kept.
        if (config.interval > 0L)
          getGTalkService().setHeartbeatInterval(config.interval);
      }
      // Only AUTHENTICATED here; ONLINE is reached later in requestBatchQuery, after
      // connectionEstablished.
      setConnectionState(ConnectionState.AUTHENTICATED);
    }
    catch (XMPPException ex)
    {
      // Network failures arrive wrapped: an UnknownHostException gives UNKNOWN_HOST and any other
      // IOException gives CONNECTION_FAILED. Otherwise the XMPPError is kept for
      // translateXMPPError in handleDoConnectError and the error stays NONE; only when there is no
      // XMPPError either does the error become UNKNOWN.
      Throwable throwable = ex.getWrappedThrowable();
      if ((throwable instanceof UnknownHostException))
      {
        error = ConnectionError.UNKNOWN_HOST;
        logw("doConnect: caught " + ex);
      }
      else if ((throwable instanceof IOException))
      {
        error = ConnectionError.CONNECTION_FAILED;
        logw("doConnect: caught " + ex);
      }
      else
      {
        xmppError = ex.getXMPPError();
        loge("xmppError = " + xmppError + " " + ex.getMessage());
        if (xmppError == null)
          error = ConnectionError.UNKNOWN;
      }
    }
    catch (IllegalStateException ex)
    {
      // Covers the empty JID resource case, which counts as a failed connection rather than an
      // unknown error.
      logw("doConnect: caught " + ex);
      error = ConnectionError.CONNECTION_FAILED;
    }
    catch (Exception ex)
    {
      loge("doConnect: caught ", ex);
      error = ConnectionError.UNKNOWN;
    }
    finally
    {
      // Success needs both a NONE error and no XMPPError. In that case the AUTH_EXPIRED streak is
      // reset and the service handler is told to run the established step.
      if ((error == ConnectionError.NONE) && (xmppError == null))
      {
        updateAuthErrorStats(ConnectionError.NONE);
        Message message = this.mServiceHandler.obtainMessage(GTalkService.EVENT_CONNECTION_ESTABLISHED);
        message.obj = this;
        message.sendToTarget();
        if (LogTag.sDebugConnection)
          logconn("doConnect: DONE. JID received from server = " + connection.getUser());
      }
      else
      {
        handleDoConnectError(error, xmppError);
      }
    }
  }

  /**
   * mOpened is cleared before closing, so connectionClosed sees the session as closed and goes to
   * IDLE instead of scheduling a reconnect. The error is reset so the disconnect broadcast carries
   * NONE.
   */
  private void doLogout()
  {
    this.mOpened = false;
    setConnectionError(ConnectionError.NONE);
    closeConnection(true);
  }

  public Account getAccount()
  {
    return this.mAccount;
  }

  public long getAccountId()
  {
    return this.mAccountId;
  }

  /**
   * Read under this object's lock, matching setConnection, so callers on the worker, service and
   * alarm paths see the latest connection.
   */
  public XMPPConnection getConnection()
  {
    synchronized (this)
    {
      return this.mConnection;
    }
  }

  /**
   * Integer average of the recorded durations in seconds, or 0 when none exist. For example, 30,
   * 125 and 200 sum to 355 and give 118.
   */
  public Integer getConnectionDurationAverage()
  {
    long avg = 0L;
    synchronized (this.mConnectionDurations)
    {
      int size = this.mConnectionDurations.size();
      if (size != 0)
      {
        for (int i = 0; i < size; i++)
          avg += this.mConnectionDurations.elementAt(i).longValue();
        avg /= size;
      }
    }
    return Integer.valueOf((int)avg);
  }

  /**
   * Error and state live in the default IM session, so every reader and setConnectionError share
   * that single copy.
   */
  public int getConnectionError()
  {
    return getDefaultImSessionImpl().getConnectionError().getError();
  }

  public ConnectionState getConnectionState()
  {
    return getDefaultImSessionImpl().getConnectionState();
  }

  /**
   * Returns 0 when there is no live connection; otherwise the value is computed from
   * mConnectionStartTime.
   */
  public int getConnectionUptime()
  {
    return !isConnected() ? 0 : (int)(SystemClock.elapsedRealtime() - this.mConnectionStartTime) / 1000;
  }

  public GTalkService getGTalkService()
  {
    return this.mGTalkServiceContext.getService();
  }

  public String getJid()
  {
    return this.mJid;
  }

  /**
   * Returns -1 when not connected; otherwise returns the timestamp kept by the smack connection.
   */
  public long getLastActivityFromServerTime()
  {
    return (isConnected()) && (this.mConnection != null) ? getConnection().getLastActivityFromServerTime() : -1L;
  }

  public long getLastActivityToServerTime()
  {
    return (isConnected()) && (this.mConnection != null) ? getConnection().getLastActivityToServerTime() : -1L;
  }

  /**
   * Falls back to the Account default when no account is set.
   */
  private int getMaxConnectionHistoryRecords()
  {
    Account account = getAccount();
    return account == null ? Account.DEFAULT_MAX_CONNECTION_HISTORY_RECORDS : account.getMaxConnectionHistoryRecords();
  }

  public Integer getNumberOfConnectionsAttempted()
  {
    synchronized (this.mNumConnectionsAttempted)
    {
      return this.mNumConnectionsAttempted;
    }
  }

  public Integer getNumberOfConnectionsMade()
  {
    synchronized (this.mNumConnectionsMade)
    {
      return this.mNumConnectionsMade;
    }
  }

  public Presence getPresence()
  {
    return this.mPresence;
  }

  String getServerAddress()
  {
    return this.mServerAddress;
  }

  /**
   * Refreshes the cached flag that dump shows and PendingConnectEvent copies, then returns it.
   */
  public boolean getUpdatedNetworkAvailable()
  {
    this.mLastNetworkAvailable = isNetworkAvailable();
    return this.mLastNetworkAvailable;
  }

  String getUserBareAddress()
  {
    return this.mUserBareAddress;
  }

  /**
   * Translates the XMPPError, if one came back, into a ConnectionError, updates the AUTH_EXPIRED
   * streak and closes the connection with a notification, allowing a retry until the streak
   * reaches the threshold. With a threshold of 3, the first and second AUTH_EXPIRED close with
   * retry and request a new token. The third reaches 3, so the close goes IDLE, no refresh is
   * requested, an auth error notification is posted and the streak is reset to 0. AUTH_FAILED
   * always requests a refresh, and an error code of 0 translates to NONE.
   */
  private void handleDoConnectError(int error, XMPPError xmppError)
  {
    boolean reachedAuthExpiredThreshold = false;
    try
    {
      if (xmppError != null)
      {
        error = translateXMPPError(xmppError);
        if (LogTag.sVerbose)
          log("run: translateXMPPError => " + error);
      }
      updateAuthErrorStats(error);
      reachedAuthExpiredThreshold = reachedRetryThresholdForAuthExpiration();
      setConnectionError(error);
      closeConnection(true, !reachedAuthExpiredThreshold);
      if ((error == ConnectionError.AUTH_FAILED) || ((error == ConnectionError.AUTH_EXPIRED) && (!reachedAuthExpiredThreshold)))
        requestToRefreshAutoToken();
    }
    finally
    {
      if (LogTag.sDebugWakeLock)
        log("doConnect: connection failed, release wakelock");
      if (reachedAuthExpiredThreshold)
      {
        logw("Repeating AUTH EXPIRED failures. Stop retrying.");
        getGTalkService().getStatusBarNotifier().notifyAuthError(this.mGTalkServiceContext.getGtalkProviderId(), getUsername(), getAccountId());
        updateAuthErrorStats(ConnectionError.NONE);
      }
      // The async wake lock taken in connect() is released here on every failure path, including
      // when the close throws.
      releaseAsyncWakeLock();
    }
  }

  /**
   * Acquires system services and wake locks, and creates the heartbeat alarm only when all five
   * heartbeat timings are positive. It then seeds presence from whether the account was last
   * online, builds the RMQ managers, creates the default session and opens the first history
   * cycle. At least one RMQ manager always exists: RMQ2 when the account asks for it, and classic
   * RMQ when it does not or when both are supported.
   */
  private void init()
  {
    if (LogTag.sDebug)
      log("init");
    this.mAlarmManager = (AlarmManager)this.mContext.getSystemService(Context.ALARM_SERVICE);
    this.mConnectivityManager = (ConnectivityManager)this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    this.mPowerManager = (PowerManager)this.mContext.getSystemService(Context.POWER_SERVICE);
    this.mAsyncConnWakeLock = this.mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ASYNC_WAKELOCK_KEY);
    this.mSimpleWakeLock = this.mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SIMPLE_WAKELOCK_KEY);
    // Reference counted, so each acquireSimpleWakeLock must be paired with exactly one
    // releaseSimpleWakeLock.
    this.mSimpleWakeLock.setReferenceCounted(true);
    if ((this.mAccount.getActiveHeartbeatInterval() > 0) && (this.mAccount.getIdleHeartbeatInterval() > 0) && (this.mAccount.getSyncHeartbeatInterval() > 0) && (this.mAccount.getNosyncHeartbeatInterval() > 0) && (this.mAccount.getHeartbeatAckTimeout() > 0))
      this.mHeartbeatAlarm = new GTalkHeartbeatAlarm(this.mContext, this.mAlarmManager, this);
    boolean available = DatabaseHelper.isAccountLastOnline(this.mContext.getContentResolver(), getAccountId());
    this.mPresence = new Presence(available, Presence.Show.NONE, null);
    if (LogTag.sDebug)
      log("init: initialized presence to " + this.mPresence.toString());
    boolean useRmq2 = this.mAccount.getUseRmq2();
    boolean supportRmqAndRmq2 = this.mAccount.getSupportRmqAndRmq2();
    if (useRmq2)
    {
      if (LogTag.sDebug)
        log("init: use RMQ2 protocol");
      this.mRmq2Manager = new Rmq2Manager(this, this.mContext.getContentResolver());
      Rmq2Manager.setIncludeStreamId(this.mAccount.getRmq2IncludeStreamId());
      this.mConnectionContext.getIQPacketManager().setRmq2Manager(this.mRmq2Manager);
    }
    if ((!useRmq2) || (supportRmqAndRmq2))
    {
      if (LogTag.sDebug)
        log("init: use RMQ protocol");
      this.mRmqManager = new RmqManager(this, this.mContext.getContentResolver());
      this.mConnectionContext.getIQPacketManager().setRmqManager(this.mRmqManager);
    }
    // Created before any other session, so the default session is index 0 of mImSessions.
    // getDefaultImSessionImpl and the state calls below depend on it being set.
    IImSession imSession = getImSessionForProvider("GTalk", true);
    synchronized (this)
    {
      this.mDefaultImSession = imSession;
    }
    if (LogTag.sDebug)
      log("init: created defaultImSession " + this.mDefaultImSession);
    this.mConnectionContext.init(this.mServiceHandler);
    synchronized (this.mConnectionHistory)
    {
      this.mCurrentConnectionCycle = new ConnectionLifeCycle();
      this.mConnectionHistory.add(this.mCurrentConnectionCycle);
    }
    // Needs mDefaultImSession and the current cycle set above, since the state is stored in the
    // default session and the event is appended to the cycle.
    setConnectionState(ConnectionState.IDLE);
    // The outage clock starts at creation, so a later resetReconnectionTimer(true) measures
    // downtime from here until a real outage is seen.
    this.mTimeOfLastNetworkOutage = System.currentTimeMillis();
    resetReconnectionTimer(false);
  }

  /**
   * Linear scan under the read lock; returns null when no session has the provider id.
   */
  private IImSession internalGetImSessionByProviderId(long serviceProviderId)
  {
    this.mSessionsReadLock.lock();
    try
    {
      for (ImSessionWrapper session : this.mImSessions)
      {
        if (session.getServiceProviderId() == serviceProviderId)
          return session;
      }
      return null;
    }
    finally
    {
      this.mSessionsReadLock.unlock();
    }
  }

  public boolean isSessionOpen()
  {
    return this.mOpened;
  }

  private boolean lastConnectionWasOfMinimumDuration()
  {
    // Durations are stored in seconds (see addConnectionDuration), so they compare directly with
    // MIN_CONNECTION_DURATION_IN_SECS. An empty history counts as long enough.
    return this.mConnectionDurations.size() == 0 ? true : this.mConnectionDurations.lastElement().longValue() >= MIN_CONNECTION_DURATION_IN_SECS;
  }

  /**
   * The log helpers prefix each message with the thread id so that worker-thread and
   * service-thread steps can be told apart; logconn writes to the connection tag instead of the
   * service tag.
   */
  private void log(String msg)
  {
    Log.d(LOG_TAG, "[GTalkConnection." + Thread.currentThread().getId() + "] " + msg);
  }

  private void logconn(String msg)
  {
    Log.d(LogTag.CONN_TAG, "[GTalkConnection." + Thread.currentThread().getId() + "] " + msg);
  }

  private void loge(String msg)
  {
    Log.e(LOG_TAG, "[ERROR: GTalkConnection." + Thread.currentThread().getId() + "] " + msg);
  }

  private void loge(String msg, Throwable t)
  {
    Log.e(LOG_TAG, "[ERROR: GTalkConnection." + Thread.currentThread().getId() + "] " + msg, t);
  }

  private void logi(String msg)
  {
    Log.i(LOG_TAG, "[GTalkConnection." + Thread.currentThread().getId() + "] " + msg);
  }

  /**
   * Clears both alarms right away and defers the close to the worker. The reconnect alarm must go
   * first: mOpened stays true until doLogout runs, so an alarm firing in between would otherwise
   * reconnect. The wrapper is removed from the service immediately.
   */
  public void logout()
  {
    if (LogTag.sDebugConnection)
      logconn("logout: clear alarms & send msg to async logout.");
    clearReconnectAlarm();
    clearHeartbeatAlarm();
    addConnectionEvent(new SpecialConnectionEvent(SpecialConnectionEvent.CONNECTION_LOGOUT_EVENT));
    LogTag.logEvent(LogTag.EVENT_TYPE_LOGOUT);
    Message msg = this.mWorkerHandler.obtainMessage(EVENT_LOGOUT);
    this.mWorkerHandler.sendMessage(msg);
    getGTalkService().removeConnection(this.mConnectionWrapper);
  }

  private void logw(String msg)
  {
    Log.w(LOG_TAG, "[GTalkConnection." + Thread.currentThread().getId() + "] " + msg);
  }

  private void postCrashMessage()
  {
    Message msg = this.mServiceHandler.obtainMessage(GTalkService.EVENT_CRASH_APP);
    msg.sendToTarget();
  }

  /**
   * The threshold is read from Gservices on each call, with a default of 3, and compared with the
   * current AUTH_EXPIRED streak.
   */
  private boolean reachedRetryThresholdForAuthExpiration()
  {
    int threshold = Gservices.getInt(this.mContext.getContentResolver(), "gtalk_max_retries_for_auth_expired", DEFAULT_GTALK_MAX_RETRIES_FOR_AUTH_EXPIRED);
    return this.mAuthExpiredCount >= threshold;
  }

  /**
   * Sends the post-auth batch query. When offline, the query goes out directly without RMQ and the
   * state is left as it is. When online, the full query, with idle flag, mobile indicator, roster
   * and OTR etags, shared status version and avatar hash, is sent only if the roster was not yet
   * requested; the flag is set before sending so a second call skips it. In both online cases the
   * state becomes ONLINE.
   */
  private void requestBatchQuery(boolean online)
  {
    PostAuthBatchQuery query = new PostAuthBatchQuery();
    query.setIsOnline(online);
    if (!online)
    {
      sendPacket(query, false);
    }
    else
    {
      RosterManager rosterMgr = this.mConnectionContext.getRosterManager();
      if (!rosterMgr.hasRequestedRoster())
      {
        setupOnlinePacketListeners();
        query.setDeviceIdle(GTalkService.isUserIdle());
        query.setShowMobileIndicator(getGTalkService().getShowMobileIndicator());
        query.setRosterEtag(rosterMgr.getRosterEtag());
        query.setOtrEtag(this.mConnectionContext.getOtrManager().getOtrEtag());
        query.setSharedStatusVersion(2);
        query.setVCardQUeryStanzaId(query.getPacketID());
        final VCardMgr vcardMgr = getSessionContext().getVCardManager();
        final String username = getUsername();
        String avatarHash = vcardMgr.getStoredAvatarHashForContact(username);
        query.setAvatarHash(avatarHash);
        vcardMgr.addToNotificationMap(username);
        rosterMgr.setHasRequestedRoster(true);
        getSessionContext().getIQPacketManager().sendPacket(query, new IQPacketHandler()
        {
          public void handlePacket(IQ packet)
          {
            if (!(packet instanceof VCard))
            {
              if (LogTag.sDebug)
                GTalkConnection.this.log("requestBatchQuery handlePacket: got packet of class " + packet.getClass().getName() + ", ignore");
            }
            else
            {
              VCard vcard = (VCard)packet;
              boolean hasModified = vcard.hasModified();
              boolean isModified = vcard.isModified();
              if (LogTag.sDebug)
                GTalkConnection.this.log("requestBatchQuery.handlePacket: received " + vcard);
              // Avatar data is stored when the server sent no modified flag or reported a change.
              // No flag with data stores it; no flag without data stores nothing; a modified flag
              // stores the new hash even with null data; a not-modified flag stores nothing and is
              // only logged.
              if ((!hasModified) || (isModified))
              {
                byte[] data = vcard.getAvatar();
                if ((data != null) || ((hasModified) && (isModified)))
                {
                  String hash = vcard.getAvatarHash();
                  vcardMgr.storeAvatarData(username, data, hash);
                }
              }
              else if (LogTag.sVerbose)
              {
                GTalkConnection.this.log("avatar for " + username + " isn't modified");
              }
            }
          }
        });
      }
      if (LogTag.sDebugConnection)
        logconn("requestBatchQuery: setConnectionState(ONLINE)");
      setConnectionState(ConnectionState.ONLINE);
    }
  }

  /**
   * Alternative to the batch query: requests the roster, shared status, initial presence, the
   * vCard and OTR status as separate steps, once while the roster is not yet requested, and then
   * sets ONLINE.
   */
  private void requestRosterAndSendInitialPresence()
  {
    RosterManager rosterMgr = this.mConnectionContext.getRosterManager();
    if (!rosterMgr.hasRequestedRoster())
    {
      setupOnlinePacketListeners();
      rosterMgr.requestRoster();
      requestSharedPresence();
      sendInitialPresence();
      getDefaultImSessionImpl().loadVCard();
      this.mConnectionContext.getOtrManager().queryStatus();
    }
    if (LogTag.sDebugConnection)
      logconn("requestRosterAndSendInitialPresence: setConnectionState(ONLINE)");
    setConnectionState(ConnectionState.ONLINE);
  }

  /**
   * Asks for the shared status of the user's own bare address, sent directly over the connection
   * without RMQ.
   */
  private void requestSharedPresence()
  {
    SharedStatus request = new SharedStatus(IQ.Type.GET);
    request.setTo(getUserBareAddress());
    if (LogTag.sDebug)
      log("request shared presence status");
    sendPacketOverMcsConnection(request);
  }

  /**
   * Posts the refresh to the service handler with this connection as obj, so the token refresh
   * runs on the service thread.
   */
  public void requestToRefreshAutoToken()
  {
    if (LogTag.sDebug)
      log("auth failed, ask to refresh auto token");
    Message message = this.mServiceHandler.obtainMessage(GTalkService.EVENT_REFRESH_AUTH_TOKEN);
    message.obj = this;
    message.sendToTarget();
  }

  private void sendConnectionClosedMessage(int connectionId, int error)
  {
    Message msg = this.mServiceHandler.obtainMessage(GTalkService.EVENT_CONNECTION_CLOSED);
    msg.obj = this;
    msg.arg1 = error;
    msg.arg2 = connectionId;
    msg.sendToTarget();
  }

  /**
   * Sends idle only when the service reports the user as idle; sendDeviceIdleStatus drops it if
   * idle was already sent.
   */
  public void sendDeviceIdleIfInactive()
  {
    if (GTalkService.isUserIdle())
      sendDeviceIdleStatus(true);
  }

  /**
   * An idle=true packet is sent only once until an idle=false packet goes out, and idle=false is
   * always sent. For example, the sequence true, true, false, true sends the first, skips the
   * second, and sends the third and fourth.
   */
  public void sendDeviceIdleStatus(boolean idle)
  {
    if ((!idle) || (!this.mDeviceIdleStatusSent))
    {
      Idle packet = new Idle();
      packet.setIdle(idle);
      packet.setSendAwayPresenceWhenIdle(getGTalkService().getShowAwayOnIdle());
      this.mConnectionContext.getIQPacketManager().sendPacket(packet, null, true);
      this.mDeviceIdleStatusSent = idle;
    }
  }

  /**
   * Throws when there is no live connection, or when init created no heartbeat alarm because a
   * heartbeat timing was not positive.
   */
  public void sendHeartbeatToServer()
  {
    if (!isConnected())
      throw new IllegalStateException("not connected!");
    if (this.mHeartbeatAlarm == null)
      throw new IllegalStateException("no heartbeat interval set!");
    this.mHeartbeatAlarm.sendHeartbeatToServer();
  }

  /**
   * The callback is registered under the packet id before sending, so a fast response finds it;
   * the request goes through RMQ via sendPacket. Any exception is only logged, and the callback is
   * not told about it.
   */
  public void sendHttpRequest(byte[] request, IHttpRequestCallback callback)
  {
    try
    {
      HttpRequest req = new HttpRequest(request);
      this.mConnectionContext.getHttpResponseManager().addPending(req.getPacketID(), callback);
      if (LogTag.sVerbose)
        Log.d(LOG_TAG, "req is " + req.toXML());
      sendPacket(req);
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG, "caught exception", e);
    }
  }

  /**
   * Availability follows the intended presence; an available user who is idle is shown as away.
   */
  private void sendInitialPresence()
  {
    ImSession imSession = getDefaultImSessionImpl();
    Presence intendedPresence = imSession.getIntendedPresence();
    boolean isAvailable = intendedPresence.isAvailable();
    Presence presence = new Presence();
    presence.setAvailable(isAvailable);
    if (isAvailable)
    {
      if (GTalkService.isUserIdle())
        presence.setShow(Presence.Show.AWAY);
      else
        presence.setShow(Presence.Show.NONE);
    }
    imSession.sendPresence(presence);
  }

  /**
   * A null or unavailable intended presence sends the offline batch query.
   */
  private void sendRosterRequestIfAsked()
  {
    Presence intendedPresence = getDefaultImSessionImpl().getIntendedPresence();
    if ((intendedPresence != null) && (intendedPresence.isAvailable()))
    {
      requestBatchQuery(true);
      // The batch query carries only online and idle, so a show or status that the user set
      // goes out after it, as after a reconnect.
      Presence.Show show = intendedPresence.getShow();
      if ((intendedPresence.getStatus() != null) || ((show != Presence.Show.NONE) && (show != Presence.Show.AVAILABLE)))
        getDefaultImSessionImpl().sendPresence(intendedPresence);
    }
    else
      requestBatchQuery(false);
  }

  /**
   * Builds a provisional JID from the username and the service's current resource;
   * connectionEstablished later replaces it with the server's JID. The account row is added or
   * updated in the database, and on SQLException mAccountId keeps its previous value.
   */
  public void setAccount(Account account)
  {
    this.mAccount = account;
    String username = this.mAccount.getUsername();
    StringBuilder jid = new StringBuilder(username);
    jid.append('/');
    jid.append(getGTalkService().getJidResource());
    setJid(jid.toString());
    setUserBareAddress(username);
    ContentResolver resolver = this.mContext.getContentResolver();
    try
    {
      this.mAccountId = DatabaseHelper.addOrUpdateAccount(resolver, this.mConnectionContext.getGtalkProviderId(), username, null, true);
    }
    catch (SQLException ex)
    {
      Log.e(LOG_TAG, "addOrUpdateAccount caught ", ex);
    }
  }

  /**
   * Stored under this object's lock. The managers are bound only when the new connection is live,
   * so passing null just clears the field. Both RMQ managers are set on the connection even when
   * one of them is null.
   */
  private void setConnection(XMPPConnection connection)
  {
    synchronized (this)
    {
      this.mConnection = connection;
    }
    if (isConnected())
    {
      if (this.mRmq2Manager != null)
        this.mRmq2Manager.initConnection(connection);
      connection.setRmq2Manager(this.mRmq2Manager);
      if (this.mRmqManager != null)
        this.mRmqManager.initConnection(connection);
      connection.setRmqManager(this.mRmqManager);
      this.mConnectionContext.getChatManager().initConnection(connection);
      this.mConnectionContext.getDataMessageManager().initConnection(connection);
    }
  }

  private void setJid(String jid)
  {
    this.mJid = jid;
  }

  /**
   * Registers a capabilities node whose base depends on the mobile indicator setting, with pmuc-v1
   * after the hash sign; the provider reports no node items.
   */
  private void setNodeProvider(ServiceDiscoveryManager sdm)
  {
    StringBuilder buf = new StringBuilder();
    if (getGTalkService().getShowMobileIndicator())
      buf.append("http://www.android.com/gtalk/client/caps");
    else
      buf.append("http://www.android.com/gtalk/client/caps2");
    buf.append('#');
    buf.append("pmuc-v1");
    String node = buf.toString();
    if (LogTag.sDebug)
      log("setNodeProvider for " + node);
    sdm.setNodeInformationProvider(node, new NodeInformationProvider()
    {
      public Iterator getNodeItems()
      {
        return null;
      }
    });
  }

  public void setPresence(Presence presence)
  {
    this.mPresence = presence;
  }

  private void setServerAddress(String address)
  {
    this.mServerAddress = address;
  }

  private void setUserBareAddress(String user)
  {
    this.mUserBareAddress = user;
  }

  /**
   * Binds the roster, subscription, OTR, vCard and default session listeners to the current
   * connection. Both callers run it only while the roster has not been requested, a condition that
   * connectionClosed restores by clearing the fetch flags.
   */
  private void setupOnlinePacketListeners()
  {
    XMPPConnection connection = getConnection();
    this.mConnectionContext.getRosterManager().initConnection(connection);
    this.mConnectionContext.getSubscriptionManager().initConnection(connection);
    this.mConnectionContext.getOtrManager().initConnection(connection);
    this.mConnectionContext.getVCardManager().initConnection(connection);
    getDefaultImSessionImpl().initConnection(connection);
  }

  /**
   * Sets a single wakeup alarm for now plus the current delay, then doubles the delay for next
   * time while the doubled value stays under the cap. If the last attempt succeeded and lasted
   * long enough, the backoff restarts first. With an initial 5000 ms and a 60000 ms cap, alarms
   * come after 5000, 10000, 20000 and 40000 ms, then 40000 ms again, because doubling to 80000
   * would not be below the cap. A call while an alarm is pending changes nothing.
   */
  private void setReconnectAlarm()
  {
    synchronized (this)
    {
      if (this.mReconnectAlarmSet)
      {
        if (LogTag.sDebugConnection)
          log("setReconnectAlarm: alarm already set");
      }
      else
      {
        // The receiver and intents are created on first use and kept across cancels;
        // clearReconnectAlarm drops them.
        if (this.mReconnectAlarmIntent == null)
        {
          if (LogTag.sDebugConnection)
            log("setReconnectAlarm: initialize alarm intents");
          this.mContext.registerReceiver(this.mReconnectReceiver, new IntentFilter(RECONNECT_INTENT_ACTION));
          this.mReconnectAlarmIntent = new Intent(RECONNECT_INTENT_ACTION);
          this.mReconnectAlarmSender = PendingIntent.getBroadcast(this.mContext, 0, this.mReconnectAlarmIntent, 0);
        }
        if ((this.mLastConnectionAttemptSuccessful) && (lastConnectionWasOfMinimumDuration()))
        {
          if (LogTag.sDebugConnection)
            logconn("setReconnectAlarm: resetting connection timer because the last connection attempt was successful and of minimum duration");
          resetReconnectionTimer(true);
        }
        if (LogTag.sDebugConnection)
          logconn("setReconnectAlarm: retry in " + this.mReconnectDelay + " ms");
        this.mReconnectTime = SystemClock.elapsedRealtime() + this.mReconnectDelay;
        // ELAPSED_REALTIME_WAKEUP wakes the device when the alarm fires, and elapsed time is not
        // affected by wall-clock changes.
        this.mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.mReconnectTime, this.mReconnectAlarmSender);
        this.mReconnectAlarmSet = true;
        // Exponential backoff, capped by the maximum reconnect delay
        if (this.mReconnectDelay * 2L < this.mMaxReconnectDelay)
          this.mReconnectDelay *= 2L;
      }
    }
  }

  /**
   * Returns false, so doConnect never attaches heartbeat statistics to the login.
   */
  private boolean shouldUploadHeartbeatStat()
  {
    return false;
  }

  /**
   * Maps the XMPP error code: 0 gives NONE; 400 to 407 give AUTH_FAILED for a missing token and
   * AUTH_EXPIRED otherwise; 502 and 504 give SERVER_FAILED; any other code gives NO_NETWORK if no
   * network is connected and CONNECTION_FAILED otherwise. For example, 401 maps to AUTH_EXPIRED,
   * and 503 with a network maps to CONNECTION_FAILED.
   */
  private int translateXMPPError(XMPPError xmppError)
  {
    int error = ConnectionError.NONE;
    int errorCode = xmppError.getCode();
    if (errorCode != 0)
    {
      if ((errorCode >= 400) && (errorCode <= 407))
      {
        if ((xmppError instanceof MissingAuthTokenError))
          error = ConnectionError.AUTH_FAILED;
        else
          error = ConnectionError.AUTH_EXPIRED;
      }
      else if ((errorCode != 502) && (errorCode != 504))
      {
        if (!getUpdatedNetworkAvailable())
          error = ConnectionError.NO_NETWORK;
        else
          error = ConnectionError.CONNECTION_FAILED;
      }
      else
      {
        error = ConnectionError.SERVER_FAILED;
      }
    }
    return error;
  }

  /**
   * Counts consecutive AUTH_EXPIRED errors: NONE resets the count, and other errors leave it
   * alone. For example, AUTH_EXPIRED, CONNECTION_FAILED, AUTH_EXPIRED gives a count of 2.
   */
  private void updateAuthErrorStats(int error)
  {
    if (error == ConnectionError.AUTH_EXPIRED)
      this.mAuthExpiredCount += 1;
    else if (error == ConnectionError.NONE)
      this.mAuthExpiredCount = 0;
  }

  /**
   * Keeps the device awake from connect() until the worker finishes; the timer posted alongside
   * releases the lock after 70 seconds if no other path has.
   */
  public void acquireAsyncWakeLock()
  {
    synchronized (this.mAsyncConnWakeLock)
    {
      this.mAsyncConnWakeLock.acquire();
    }
    this.mServiceHandler.postDelayed(this.mClearWakeLockTimer, CLEAR_WAKELOCK_TIMER_OFFSET_MS);
  }

  public void acquireSimpleWakeLock()
  {
    this.mSimpleWakeLock.acquire();
    if (LogTag.sDebugWakeLock)
      log(this.mSimpleWakeLock.toString());
  }

  /**
   * Appends an event to the current cycle without writing the event log, unlike the int overload.
   */
  public void addConnectionEvent(ConnectionEvent event)
  {
    if (LogTag.sDebugConnection)
      log("addConnectionEvent " + event);
    synchronized (this.mConnectionHistory)
    {
      this.mCurrentConnectionCycle.appendConnectionEvent(event);
    }
  }

  /**
   * Duplicates, as judged by equals, are ignored, so a callback runs at most once for the next
   * connection.
   */
  public void addDelayedLoginCallback(DelayedLogin callback)
  {
    if (!this.mDelayedLoginCallbacks.contains(callback))
      this.mDelayedLoginCallbacks.add(callback);
  }

  /**
   * Starts a connection attempt. Any existing connection is first closed without a broadcast, with
   * the error reset to NONE. Without a network, the state becomes RECONNECTION_SCHEDULED with
   * NO_NETWORK and false is returned without setting an alarm; a later networkStateChanged with a
   * network sets the alarm. Otherwise the async wake lock is taken, the attempt is posted to the
   * worker, and true is returned.
   */
  public boolean connect()
  {
    LogTag.queryLoggingLevel();
    cancelReconnectAlarm();
    this.mLastConnectAttemptTs = SystemClock.elapsedRealtime();
    if (getConnection() != null)
    {
      if (LogTag.sDebugConnection)
        logconn("connect: first close existing connection!");
      setConnectionError(ConnectionError.NONE);
      closeConnection(false);
    }
    setConnectionState(ConnectionState.CONNECTING);
    if (!getUpdatedNetworkAvailable())
    {
      if (LogTag.sDebugConnection)
        logconn("connect: network unavailable, set state=PENDING, err=NO_NETWORK");
      setConnectionError(ConnectionError.NO_NETWORK);
      setConnectionState(ConnectionState.RECONNECTION_SCHEDULED);
      return false;
    }
    else
    {
      if ((LogTag.sDebugConnection) || (LogTag.sDebugWakeLock))
        logconn("connect: acquire wakelock, async connect...");
      acquireAsyncWakeLock();
      Message msg = this.mWorkerHandler.obtainMessage(EVENT_ASYNC_CONNECT);
      this.mWorkerHandler.sendMessage(msg);
      return true;
    }
  }

  /**
   * Listener callback: handling is posted to the service handler with the current error rather
   * than done on the calling thread.
   */
  public void connectionClosed(int connectionId)
  {
    sendConnectionClosedMessage(connectionId, getConnectionError());
  }

  public void connectionClosed(int connectionId, int error, boolean notify)
  {
    connectionClosed(connectionId, error, notify, true);
  }

  /**
   * Handles a closure only when the id matches the current connection, so late reports from an old
   * connection are ignored. It clears the connection, the roster fetch flags and the heartbeat
   * alarm, records the duration and the history entry, then either schedules a retry (session
   * open, not an authentication error, retry allowed) or goes IDLE. mConnectionStartTime is reset
   * last because the duration and history steps read it.
   */
  public void connectionClosed(int connectionId, int error, boolean notify, boolean allowRetry)
  {
    acquireSimpleWakeLock();
    try
    {
      XMPPConnection connection = getConnection();
      int newConnectionId = 0;
      if (connection != null)
        newConnectionId = connection.getLocalConnectionId();
      if (connectionId != newConnectionId)
      {
        if (LogTag.sDebugConnection)
          log("connectionClosed called for old conn(id=" + connectionId + "), new connection id is " + newConnectionId + ", ignore");
        return;
      }
      if (LogTag.sDebugConnection)
        log("connectionClosed: connId=" + connectionId + ", error=" + ConnectionError.toString(error));
      setConnection(null);
      this.mConnectionContext.getRosterManager().clearRosterFetchFlags();
      clearHeartbeatAlarm();
      addConnectionDuration();
      addConnectionClosedEvent(error);
      if ((isSessionOpen()) && (!ConnectionError.isAuthenticationError(error)) && (allowRetry))
        retryConnection(false);
      else
        setConnectionState(ConnectionState.IDLE);
      this.mConnectionContext.getChatManager().rejoinRoomsForGroupChats();
      if (notify)
        broadcastDisconnected(error);
      this.mConnectionStartTime = 0L;
    }
    finally
    {
      releaseSimpleWakeLock();
    }
  }

  /**
   * Errors already set by other paths (NO_NETWORK, HEARTBEAT_TIMEOUT and AUTH_EXPIRED) are kept.
   * Otherwise an XMPPError is translated, a host-unknown stream error gives UNKNOWN_HOST, other
   * stream errors keep the current error, I/O and protobuf stream failures give CONNECTION_FAILED,
   * and anything else gives UNKNOWN. The result is posted to the service handler in every case.
   */
  public void connectionClosedOnError(int connectionId, Exception exception)
  {
    if (LogTag.sDebug)
      log("connectionClosedOnError: " + exception);
    int error = getConnectionError();
    if ((error != ConnectionError.NO_NETWORK) && (error != ConnectionError.HEARTBEAT_TIMEOUT) && (error != ConnectionError.AUTH_EXPIRED))
    {
      if ((exception instanceof XMPPException))
      {
        XMPPException xmppEx = (XMPPException)exception;
        XMPPError xmppError = xmppEx.getXMPPError();
        Throwable ex = xmppEx.getWrappedThrowable();
        if (LogTag.sDebugConnection)
          logconn("connectionClosedOnError: xmppError = " + xmppError + ", ex=" + ex);
        if (xmppError != null)
        {
          error = translateXMPPError(xmppError);
        }
        else
        {
          StreamError streamError = xmppEx.getStreamError();
          if (streamError != null)
          {
            String code = streamError.getCode();
            if ("host-unknown".equals(code))
              error = ConnectionError.UNKNOWN_HOST;
          }
        }
      }
      else if (((exception instanceof IOException)) || ((exception instanceof ProtoBufStreamException)))
      {
        error = ConnectionError.CONNECTION_FAILED;
      }
      else
      {
        error = ConnectionError.UNKNOWN;
      }
      setConnectionError(error);
    }
    sendConnectionClosedMessage(connectionId, error);
  }

  /**
   * Completes a login: records the start time and count, takes the server-assigned JID and
   * resource, marks the attempt successful, broadcasts, binds the IQ and HTTP managers, sends the
   * batch query, runs delayed login callbacks and starts the heartbeat. Throws
   * IllegalStateException when no live connection exists; the async wake lock is released either
   * way.
   */
  public void connectionEstablished()
    throws IllegalStateException
  {
    try
    {
      if (LogTag.sDebug)
        log("connectionEstablished");
      XMPPConnection connection = getConnection();
      // The connection is checked again after the broadcasts and manager setup, so a drop
      // during setup throws before the roster request is sent.
      checkConnection();
      this.mConnectionStartTime = SystemClock.elapsedRealtime();
      bumpConnectionCount();
      setServerAddress(connection.getServiceName());
      String connectionUser = connection.getUser();
      setJid(connectionUser);
      setUserBareAddress(StringUtils.parseBareAddress(connectionUser));
      String resource = StringUtils.parseResource(connectionUser);
      // The server's resource is saved in the service, and both setAccount and doConnect read it
      // from there.
      getGTalkService().setJidResource(resource);
      this.mLastConnectionAttemptSuccessful = true;
      broadcastConnected(connectionUser);
      this.mConnectionContext.getIQPacketManager().initConnection(connection);
      this.mConnectionContext.getHttpResponseManager().initConnection(connection);
      checkConnection();
      if (LogTag.sDebugConnection)
        logconn("connectionEstablished: sendRosterRequestIfAsked");
      sendRosterRequestIfAsked();
      callDelayedLoginCallbacks(connection);
      startHeartbeatAlarm(connection);
    }
    finally
    {
      if (LogTag.sDebugWakeLock)
        log("connectionEstablished: release wakelock");
      releaseAsyncWakeLock();
    }
  }

  /**
   * Writes a readable status for diagnostics. Elapsed times are based on elapsedRealtime, while
   * the data message time uses the wall clock.
   */
  public void dump(PrintWriter out)
  {
    out.println("Host: " + this.mAccount.getHost() + (this.mConnection != null ? " (" + this.mConnection.getHostIpAddress() + ")" : ""));
    out.println("Port: " + this.mAccount.getPort());
    out.println("");
    out.println("JID: " + getJid());
    out.println("Device ID: " + this.mAccount.getDeviceId());
    boolean connected = isConnected();
    out.println("Session: " + (isSessionOpen() ? "open" : "closed"));
    out.println("Connected: " + connected);
    ImSession imSession = getDefaultImSessionImpl();
    if (imSession != null)
    {
      out.println("Connection state: " + imSession.getConnectionState().toString());
      out.println("connection error: " + imSession.getConnectionError().toString());
      out.println("Presence: " + imSession.getPresence().toString());
      out.println("Intended presence: " + imSession.getIntendedPresence().toString());
      Presence sharedPresence = imSession.getSharedPresence();
      if (sharedPresence != null)
        out.println("Save shared presence: " + sharedPresence.toString());
    }
    out.println("");
    out.println("Last network state notification: " + this.mLastBroadcastNetworkType + "/" + this.mLastBroadcastNetworkState);
    out.println("Last network available: " + this.mLastNetworkAvailable);
    out.println("Current network available: " + isNetworkAvailable());
    long now = SystemClock.elapsedRealtime();
    out.println("Last network state notification time: " + DateUtils.formatElapsedTime((now - this.mLastNetworkStateChangedTs) / 1000L) + " ago");
    out.println("");
    out.println("Last connect attempt time: " + DateUtils.formatElapsedTime((now - this.mLastConnectAttemptTs) / 1000L) + " ago");
    // mReconnectTime is kept after the alarm fires, so a non-positive difference is reported as no
    // alarm being set.
    long diff = this.mReconnectTime - now;
    if (diff > 0L)
      out.println("Next reconnect alarm will trigger in " + DateUtils.formatElapsedTime(diff / 1000L));
    else
      out.println("No reconnect alarm set");
    out.println("");
    out.println("ClearWakeLockTimer fired count: " + this.mClearWakeLockTimerFiredCount);
    out.println("Connections made/attempts: " + getNumberOfConnectionsMade() + "/" + getNumberOfConnectionsAttempted());
    if (connected)
    {
      out.println("Connection uptime: " + DateUtils.formatElapsedTime(getConnectionUptime()));
      out.println("Last server activity: " + DateUtils.formatElapsedTime((now - getLastActivityFromServerTime()) / 1000L));
      out.println("Last device activity: " + DateUtils.formatElapsedTime((now - getLastActivityToServerTime()) / 1000L));
    }
    out.println("");
    if (this.mHeartbeatAlarm != null)
      this.mHeartbeatAlarm.dump(out);
    out.println("");
    if (this.mLastDataMessageReceivedTs != 0L)
    {
      Time lastDataMessageReceived = new Time();
      lastDataMessageReceived.set(this.mLastDataMessageReceivedTs);
      long timeElapsed = (System.currentTimeMillis() - this.mLastDataMessageReceivedTs) / 1000L;
      out.println("Last data msg received at " + lastDataMessageReceived.format("%H:%M:%S") + " (" + DateUtils.formatElapsedTime(timeElapsed) + " ago)");
    }
    else
    {
      out.println("Never received a data msg!");
    }
    out.println("");
    out.println("Connection History");
    out.println("------------------");
    synchronized (this.mConnectionHistory)
    {
      // Numbers cycles so that the newest, current cycle is 0 and older ones are negative; with 3
      // cycles they print as -2, -1 and 0.
      int i = -this.mConnectionHistory.size() + 1;
      for (ConnectionLifeCycle cycle : this.mConnectionHistory)
      {
        out.println("conn #(" + i + "):");
        cycle.dump(out);
        out.println("");
        i++;
      }
    }
    // The raw connection dump is added only when verbose logging is enabled for the service tag.
    if ((Log.isLoggable(LOG_TAG, Log.VERBOSE)) && (this.mConnection != null))
      this.mConnection.dump(out);
  }

  public Context getContext()
  {
    return this.mContext;
  }

  public GTalkConnectionContext getSessionContext()
  {
    return this.mConnectionContext;
  }

  public IImSession getDefaultImSession()
  {
    return this.mDefaultImSession;
  }

  /**
   * Assumes the default session is an ImSessionWrapper, which init ensures by creating it through
   * getImSession.
   */
  public ImSession getDefaultImSessionImpl()
  {
    return ((ImSessionWrapper)this.mDefaultImSession).getSessionImpl();
  }

  public HeartbeatStat getHeartbeatStat()
  {
    return this.mHeartbeatStat;
  }

  /**
   * Returns the existing session for the provider id, or creates one when asked; a failed creation
   * is logged and yields null. The lookup and the add each take their own lock.
   */
  private IImSession getImSession(String providerName, long providerId, boolean createIfNotExist)
  {
    IImSession imSession = internalGetImSessionByProviderId(providerId);
    if ((imSession == null) && (createIfNotExist))
    {
      ImSession session = ImSession.createImSession(providerName, providerId, this.mConnectionContext);
      if (session == null)
      {
        loge("create IM session for providerName=" + providerName + " returned null!");
        imSession = null;
      }
      else
      {
        ImSessionWrapper sessionWrapper = new ImSessionWrapper(session);
        this.mSessionsWriteLock.lock();
        try
        {
          this.mImSessions.add(sessionWrapper);
        }
        finally
        {
          this.mSessionsWriteLock.unlock();
        }
        imSession = sessionWrapper;
      }
    }
    return imSession;
  }

  /**
   * Non-positive ids return null without scanning.
   */
  public IImSession getImSessionForAccountId(long accountId)
  {
    if (accountId <= 0L)
      return null;
    this.mSessionsReadLock.lock();
    try
    {
      for (ImSessionWrapper session : this.mImSessions)
      {
        if (session.getAccountId() == accountId)
          return session;
      }
      return null;
    }
    finally
    {
      this.mSessionsReadLock.unlock();
    }
  }

  /**
   * Resolves the provider name through the Im provider table; an unknown name, with an id of 0 or
   * below, is logged and gives null.
   */
  public IImSession getImSessionForProvider(String providerName, boolean createIfNotExist)
  {
    if (LogTag.sVerbose)
      log("getImSessionForProvider " + providerName);
    long providerId = Im.Provider.getProviderIdForName(this.mContext.getContentResolver(), providerName);
    IImSession session;
    if (providerId <= 0L)
    {
      loge("getImSessionForProvider called with unsupported provider " + providerName);
      session = null;
    }
    else
    {
      session = getImSession(providerName, providerId, createIfNotExist);
    }
    return session;
  }

  /**
   * Non-positive ids return null; otherwise the provider name is looked up for use if a session
   * must be created.
   */
  public IImSession getImSessionForProviderId(long providerId, boolean createIfNotExist)
  {
    if (providerId <= 0L)
      return null;
    if (LogTag.sVerbose)
      log("getImSessionForProviderId " + providerId);
    String providerName = Im.Provider.getProviderNameForId(this.mContext.getContentResolver(), providerId);
    return getImSession(providerName, providerId, createIfNotExist);
  }

  public int getLastBroadcastNetworkType()
  {
    return this.mLastBroadcastNetworkType;
  }

  public String getUsername()
  {
    return this.mUserBareAddress;
  }

  /**
   * Copies the new heartbeat settings into the Account currently held in mAccount.
   */
  public void heartbeatSettingsChanged(Account newAccount)
  {
    this.mAccount.copyHeartbeatSettings(newAccount);
    if (LogTag.sVerbose)
    {
      log("heartbeatSettingsChanged: copy heartbeat config");
      log(this.mAccount.toString());
    }
  }

  /**
   * True only when a connection object exists and its own isConnected is true.
   */
  public boolean isConnected()
  {
    XMPPConnection connection = getConnection();
    return (connection != null) && (connection.isConnected());
  }

  /**
   * The network counts as available when any network reports CONNECTED; networks that are only
   * CONNECTING or SUSPENDED do not count.
   */
  public boolean isNetworkAvailable()
  {
    NetworkInfo[] networks = this.mConnectivityManager.getAllNetworkInfo();
    for (NetworkInfo network : networks)
    {
      if (network.getState() == NetworkInfo.State.CONNECTED)
        return true;
    }
    return false;
  }

  /**
   * Opens the session and connects, unless the previous login was less than 3000 ms ago. For
   * example, a previous login at 10000 ms and this one at 11500 ms gives 1500, which is under
   * 3000, so a reconnect alarm is set instead. mOpened is set first so the scheduled alarm and any
   * closure treat the session as open.
   */
  public void login()
  {
    if (LogTag.sDebugConnection)
      logconn("login");
    long now = SystemClock.elapsedRealtime();
    addConnectionEvent(new SpecialConnectionEvent(SpecialConnectionEvent.CONNECTION_LOGIN_EVENT));
    LogTag.logEvent(LogTag.EVENT_TYPE_LOGIN);
    long lastLoginAttempt = this.mLastLoginAttemptTimeStamp;
    this.mLastLoginAttemptTimeStamp = now;
    this.mOpened = true;
    if ((lastLoginAttempt > 0L) && (now - lastLoginAttempt < MIN_LOGIN_ATTEMPT_INTERVAL_MS))
    {
      if (LogTag.sDebug)
        logw("too many login attempts, delay connecting");
      retryConnection(false);
    }
    else
    {
      connect();
    }
  }

  /**
   * Logs out only when no IM session is online and the service does not auto-connect.
   */
  public void logoutIfNotUsed()
  {
    if (LogTag.sDebug)
      log("logoutIfNotUsed");
    boolean foundOnlineSession = false;
    this.mSessionsReadLock.lock();
    try
    {
      for (ImSessionWrapper session : this.mImSessions)
      {
        if (session.getConnectionState().isOnline())
        {
          foundOnlineSession = true;
          break;
        }
      }
    }
    finally
    {
      this.mSessionsReadLock.unlock();
    }
    if (foundOnlineSession)
    {
      if (LogTag.sDebug)
        log("logoutIfNotUsed: found online session(s), bail");
      return;
    }
    if (getGTalkService().autoConnect())
    {
      if (LogTag.sDebug)
        log("logoutIfNotUsed: autoConnect=true, bail");
    }
    else
    {
      logout();
    }
  }

  /**
   * Reacts to a network change. With a network, NO_NETWORK is cleared. A live connection or a
   * previously suspended network forces a fresh connection now, since connect() closes the old
   * one, and resets the short backoff. A scheduled reconnect instead gets its backoff reset, to
   * the long range if the outage lasted past the short downtime, and a new alarm. Without a
   * network, the outage start is stamped once, NO_NETWORK is set, and an authenticated or online
   * connection is closed on the worker.
   */
  public void networkStateChanged(NetworkInfo.State networkState, int networkType)
  {
    synchronized (this)
    {
      if (getDefaultImSession() == null)
        return;
    }
    ConnectionState connectionState = getConnectionState();
    if (LogTag.sDebugConnection)
      logconn("networkStateChanged: " + networkType + "/" + networkState + ", conn_state=" + connectionState + ", connected=" + isConnected());
    this.mLastBroadcastNetworkState = networkState;
    this.mLastBroadcastNetworkType = networkType;
    this.mLastNetworkStateChangedTs = SystemClock.elapsedRealtime();
    if (getUpdatedNetworkAvailable())
    {
      this.mNetworkDownAtLastCheck = false;
      if (getConnectionError() == ConnectionError.NO_NETWORK)
        setConnectionError(ConnectionError.NONE);
      if ((this.mNetworkSuspended) || (isConnected()))
      {
        retryConnection(true);
        resetReconnectionTimer(false);
      }
      else if (connectionState.getState() == ConnectionState.RECONNECTION_SCHEDULED)
      {
        resetReconnectionTimer(true);
        retryConnection(false);
      }
    }
    else
    {
      if (!this.mNetworkDownAtLastCheck)
      {
        this.mTimeOfLastNetworkOutage = System.currentTimeMillis();
        this.mNetworkDownAtLastCheck = true;
      }
      setConnectionError(ConnectionError.NO_NETWORK);
      if (connectionState.getState() >= ConnectionState.AUTHENTICATED)
      {
        if (LogTag.sDebug)
          log("FORCE closing the GTalk connection because network interface is down");
        Message msg = this.mWorkerHandler.obtainMessage(EVENT_CLOSE_CONNECTION);
        this.mWorkerHandler.sendMessage(msg);
      }
    }
    // This is updated last, so the check above sees the state from the previous event.
    this.mNetworkSuspended = (networkState == NetworkInfo.State.SUSPENDED);
  }

  public void notifyLastDataMessageReceived()
  {
    this.mLastDataMessageReceivedTs = System.currentTimeMillis();
  }

  void onImSessionLoggedOut()
  {
    logoutIfNotUsed();
  }

  /**
   * Checks isHeld, so connectionEstablished, handleDoConnectError and the timer may each call it;
   * it also removes every pending post of the timer.
   */
  public void releaseAsyncWakeLock()
  {
    synchronized (this.mAsyncConnWakeLock)
    {
      if (this.mAsyncConnWakeLock.isHeld())
        this.mAsyncConnWakeLock.release();
    }
    this.mServiceHandler.removeCallbacks(this.mClearWakeLockTimer);
  }

  /**
   * Releases one reference; calls must match acquireSimpleWakeLock one to one.
   */
  public void releaseSimpleWakeLock()
  {
    this.mSimpleWakeLock.release();
    if (LogTag.sDebugWakeLock)
      log(this.mSimpleWakeLock.toString());
  }

  public void removeDelayedLoginCallback(DelayedLogin callback)
  {
    this.mDelayedLoginCallbacks.remove(callback);
  }

  /**
   * Sets the default session's presence to available and, when connected, sends the online batch
   * query at once.
   */
  public void requestRoster()
  {
    getDefaultImSessionImpl().setPresence(new Presence(true, Presence.Show.NONE, null));
    if (isConnected())
      requestBatchQuery(true);
  }

  /**
   * Picks a random initial delay of min plus nextInt(variant). The long range is used when
   * checkNetworkDowntime is set and the last outage began more than the short downtime ago;
   * otherwise the short range is used. For example, a min of 10000 and a variant of 5000 give
   * 10000 to 14999 ms. The variant must be positive, because Random.nextInt throws otherwise. The
   * cap is reloaded and the current delay restarts at the initial value.
   */
  public void resetReconnectionTimer(boolean checkNetworkDowntime)
  {
    if ((checkNetworkDowntime) && (System.currentTimeMillis() - this.mTimeOfLastNetworkOutage > this.mAccount.getShortNetworkDowntime()))
    {
      this.mInitialReconnectDelay = (this.mAccount.getMinReconnectDelayLong() + this.mRandomGenerator.nextInt(this.mAccount.getReconnectVariantLong()));
      if (LogTag.sDebugConnection)
        logconn("resetReconnectionTimer: to long initial value: " + this.mInitialReconnectDelay + " ms");
    }
    else
    {
      this.mInitialReconnectDelay = (this.mAccount.getMinReconnectDelayShort() + this.mRandomGenerator.nextInt(this.mAccount.getReconnectVariantShort()));
      if (LogTag.sDebugConnection)
        logconn("resetReconnectionTimer: to short initial value: " + this.mInitialReconnectDelay + " ms");
    }
    this.mMaxReconnectDelay = this.mAccount.getMaxReconnectDelay();
    if (LogTag.sDebugConnection)
      logconn("resetReconnectionTimer: initial_delay=" + this.mInitialReconnectDelay + ", max_delay=" + this.mMaxReconnectDelay);
    this.mReconnectDelay = this.mInitialReconnectDelay;
  }

  /**
   * For a later retry, the alarm is set before the state changes, so the PendingConnectEvent
   * recorded for RECONNECTION_SCHEDULED carries the new alarm time.
   */
  public void retryConnection(boolean now)
  {
    if (now)
    {
      if (LogTag.sDebugConnection)
        logconn("retryConnection now");
      connect();
    }
    else
    {
      if (LogTag.sDebugConnection)
        logconn("retryConnection later");
      setReconnectAlarm();
      setConnectionState(ConnectionState.RECONNECTION_SCHEDULED);
    }
  }

  public boolean sendPacket(Packet packet)
  {
    return sendPacket(packet, true);
  }

  /**
   * RMQ2 takes precedence when both managers exist; storeInRmq set to false bypasses both and
   * writes to the connection directly.
   */
  public boolean sendPacket(Packet packet, boolean storeInRmq)
  {
    boolean retVal;
    if (storeInRmq)
    {
      if (this.mRmq2Manager != null)
        retVal = this.mRmq2Manager.send(packet);
      else
        retVal = this.mRmqManager.send(packet);
    }
    else
    {
      retVal = sendPacketOverMcsConnection(packet);
    }
    return retVal;
  }

  /**
   * Returns false when there is no connection or the send throws IllegalStateException; the
   * failure is only logged.
   */
  public boolean sendPacketOverMcsConnection(Packet packet)
  {
    boolean retVal = false;
    Exception exception = null;
    XMPPConnection connection = getConnection();
    if (connection != null)
    {
      try
      {
        connection.sendPacket(packet);
        retVal = true;
      }
      catch (IllegalStateException ex)
      {
        exception = constructException(ex.getMessage());
      }
    }
    else
    {
      exception = constructException(null);
    }
    if ((LogTag.sDebug) && (exception != null))
      log("send packet " + packet + " caught " + exception);
    return retVal;
  }

  public void setConnectionError(int error)
  {
    getDefaultImSessionImpl().setConnectionError(error);
  }

  /**
   * A history event is added only when the default session reports a change of state, but the
   * other sessions are notified every time.
   */
  public void setConnectionState(int state)
  {
    if (getDefaultImSessionImpl().setConnectionState(state))
      addConnectionEvent(state);
    connectionStateChanged(state);
  }

  public void setSessionWrapper(GTalkConnectionWrapper wrapper)
  {
    this.mConnectionWrapper = wrapper;
  }

  /**
   * Binds the heartbeat alarm to the new connection and starts it; nothing happens when init
   * created no alarm.
   */
  private void startHeartbeatAlarm(XMPPConnection connection)
  {
    synchronized (this)
    {
      if (this.mHeartbeatAlarm != null)
      {
        this.mHeartbeatAlarm.setConnection(connection);
        this.mHeartbeatAlarm.startAlarm();
        connection.setHeartbeatAlarm(this.mHeartbeatAlarm);
      }
    }
  }

  /**
   * History event that prints a connection state name after the time.
   */
  private static class ConnectionStateEvent extends GTalkConnection.ConnectionEvent
  {
    protected int mState;

    ConnectionStateEvent(int state)
    {
      this.mState = state;
    }

    void dump(PrintWriter out)
    {
      super.dump(out);
      out.print(ConnectionState.toString(this.mState));
    }
  }

  /**
   * Base history event: stamped with the wall-clock time at creation and printed as hours, minutes
   * and seconds.
   */
  public static class ConnectionEvent
  {
    protected long mTimestamp = System.currentTimeMillis();

    void dump(PrintWriter out)
    {
      Time time = new Time();
      time.set(this.mTimestamp);
      out.print(time.format("%H:%M:%S: "));
    }
  }

  /**
   * Marker events for login, logout, IM login and logout, and heartbeat timeouts; an unknown type
   * prints only the time.
   */
  public static class SpecialConnectionEvent extends GTalkConnection.ConnectionEvent
  {
    public static final int CONNECTION_LOGIN_EVENT = 4;
    public static final int CONNECTION_LOGOUT_EVENT = 5;
    public static final int HEARTBEAT_TIMEOUT_EVENT = 1;
    public static final int IM_LOGIN_EVENT = 2;
    public static final int IM_LOGOUT_EVENT = 3;
    private int mEventType;

    public SpecialConnectionEvent(int eventType)
    {
      this.mEventType = eventType;
    }

    void dump(PrintWriter out)
    {
      super.dump(out);
      switch (this.mEventType)
      {
      default:
        break;
      case HEARTBEAT_TIMEOUT_EVENT:
        out.print("HEARTBEAT TIMEOUT");
        break;
      case IM_LOGIN_EVENT:
        out.print("IM LOGIN");
        break;
      case IM_LOGOUT_EVENT:
        out.print("IM LOGOUT");
        break;
      case CONNECTION_LOGIN_EVENT:
        out.print("LOGIN");
        break;
      case CONNECTION_LOGOUT_EVENT:
        out.print("LOGOUT");
      }
    }
  }

  /**
   * Fallback that frees the async wake lock 70 seconds after it was taken and counts how often
   * this was needed.
   */
  private class ClearWakeLockTimer
    implements Runnable
  {
    private ClearWakeLockTimer()
    {
    }

    public void run()
    {
      if (LogTag.sDebug)
        GTalkConnection.this.logconn("##### clear wakelock timer fired #####");
      GTalkConnection.this.releaseAsyncWakeLock();
      LogTag.logEvent(LogTag.EVENT_TYPE_CLEAR_WAKELOCK_ALARM_FIRED);
      GTalkConnection.this.mClearWakeLockTimerFiredCount++;
    }
  }

  /**
   * Closing event that prints the name of the close error code.
   */
  private static class ConnectionClosedEvent extends GTalkConnection.ConnectionEvent
  {
    private int mError;

    ConnectionClosedEvent(int error)
    {
      this.mError = error;
    }

    void dump(PrintWriter out)
    {
      super.dump(out);
      out.print("CONN_CLOSED, " + ConnectionError.toString(this.mError));
    }
  }

  /**
   * The events of one connection plus its uptime in milliseconds, which is set when the cycle is
   * closed. For the current cycle the uptime is still 0, so dump shows the live time since
   * mConnectionStartTime instead, when a connection is up.
   */
  private class ConnectionLifeCycle
  {
    ArrayList<GTalkConnection.ConnectionEvent> mConnectionEvents = new ArrayList<GTalkConnection.ConnectionEvent>();
    long mConnectionUptime;

    ConnectionLifeCycle()
    {
    }

    void appendConnectionEvent(GTalkConnection.ConnectionEvent event)
    {
      this.mConnectionEvents.add(event);
    }

    void dump(PrintWriter out)
    {
      for (GTalkConnection.ConnectionEvent event : this.mConnectionEvents)
      {
        out.print("[");
        event.dump(out);
        out.print("] ");
      }
      out.println("");
      String uptimeStr = null;
      if (this.mConnectionUptime > 0L)
        uptimeStr = DateUtils.formatElapsedTime(this.mConnectionUptime / 1000L);
      else if (GTalkConnection.this.mConnectionStartTime > 0L)
        uptimeStr = DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - GTalkConnection.this.mConnectionStartTime) / 1000L);
      if (uptimeStr != null)
        out.println("connection uptime: " + uptimeStr);
    }
  }

  /**
   * Scheduled reconnect event. The delay until the alarm is fixed in seconds at creation, so an
   * alarm 45000 ms ahead gives 45; an alarm time already in the past gives 0 or less and is not
   * printed. A null network state is stored as UNKNOWN.
   */
  private static class PendingConnectEvent extends GTalkConnection.ConnectionStateEvent
  {
    private boolean mNetworkAvailable;
    private int mBroadcastNetworkState;
    private int mBroadcastNetworkType;
    private int mError;
    private long mReconnectDelta;

    PendingConnectEvent(int state, int error, NetworkInfo.State networkState, int networkType, boolean networkAvailable, long nextReconnectTime)
    {
      super(state);
      this.mError = error;
      this.mReconnectDelta = ((nextReconnectTime - SystemClock.elapsedRealtime()) / 1000L);
      this.mNetworkAvailable = networkAvailable;
      this.mBroadcastNetworkState = (networkState == null ? NetworkInfo.State.UNKNOWN : networkState).ordinal();
      this.mBroadcastNetworkType = networkType;
    }

    void dump(PrintWriter out)
    {
      super.dump(out);
      out.print(", " + ConnectionError.toString(this.mError));
      out.print(", netAvail=" + this.mNetworkAvailable);
      out.print(", netstateBC=" + this.mBroadcastNetworkType + "/" + this.mBroadcastNetworkState);
      if (this.mReconnectDelta > 0L)
        out.print(", recon in " + DateUtils.formatElapsedTime(this.mReconnectDelta));
    }
  }

  /**
   * Snapshot of the presence at connect time. Unavailable is checked first, then invisible; NONE
   * or AVAILABLE print as available, DND as DND, and every other show as away.
   */
  private static class ConnectionMadeEvent extends GTalkConnection.ConnectionStateEvent
  {
    private String mHostIpAddress;
    private boolean mPresenceIsAvailable;
    private boolean mPresenceIsInvisible;
    private int mPresenceShow;

    ConnectionMadeEvent(int state, Presence presence, String ipAddress)
    {
      super(state);
      this.mPresenceIsAvailable = presence.isAvailable();
      this.mPresenceIsInvisible = presence.isInvisible();
      this.mPresenceShow = presence.getShow().ordinal();
      this.mHostIpAddress = ipAddress;
    }

    void dump(PrintWriter out)
    {
      super.dump(out);
      String presenceStr;
      if (!this.mPresenceIsAvailable)
        presenceStr = "UNAVAILABLE";
      else if (this.mPresenceIsInvisible)
        presenceStr = "INVISIBLE";
      else if ((this.mPresenceShow == Presence.Show.NONE.ordinal()) || (this.mPresenceShow == Presence.Show.AVAILABLE.ordinal()))
        presenceStr = "AVAILABLE";
      else if (this.mPresenceShow == Presence.Show.DND.ordinal())
        presenceStr = "DND";
      else
        presenceStr = "AWAY";
      out.print(", " + presenceStr);
      if (this.mHostIpAddress != null)
        out.print(", host=" + this.mHostIpAddress);
    }
  }

  /**
   * Runs when the reconnect alarm fires, while holding the simple wake lock. It connects only if
   * the session is open and the state is still a pending reconnect; otherwise it cancels the
   * alarm.
   */
  private class ReconnectReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      GTalkConnection.this.acquireSimpleWakeLock();
      try
      {
        boolean isSessionOpen = GTalkConnection.this.isSessionOpen();
        ConnectionState state = GTalkConnection.this.getConnectionState();
        if (LogTag.sDebugConnection)
          GTalkConnection.this.logconn("reconnect alarm fired: session=" + (isSessionOpen ? "open" : "closed") + ", state=" + state);
        if ((isSessionOpen) && (state.isPendingReconnect()))
          GTalkConnection.this.connect();
        else
          GTalkConnection.this.cancelReconnectAlarm();
      }
      finally
      {
        GTalkConnection.this.releaseSimpleWakeLock();
      }
    }
  }

  /**
   * Runs all blocking connection work on the worker looper one message at a time, so connect,
   * logout and forced close never overlap.
   */
  private class WorkerHandler extends Handler
  {
    public WorkerHandler(Looper looper)
    {
      super(looper);
    }

    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
      default:
        break;
      case EVENT_ASYNC_CONNECT:
        if (LogTag.sDebugConnection)
          GTalkConnection.this.logconn("(WORKER THREAD) connect");
        GTalkConnection.this.doConnect();
        break;
      case EVENT_LOGOUT:
        if (LogTag.sDebugConnection)
          GTalkConnection.this.logconn("(WORKER THREAD) logout");
        // Stored presence is cleared before the connection is closed.
        RosterListenerImpl.clearStoredPresence(GTalkConnection.this.mContext.getContentResolver(), GTalkConnection.this.mAccountId, GTalkConnection.this.getUsername());
        GTalkConnection.this.doLogout();
        break;
      case EVENT_CLOSE_CONNECTION:
        if (LogTag.sDebugConnection)
          GTalkConnection.this.logconn("(WORKER THREAD) close connection: error=" + ConnectionError.toString(GTalkConnection.this.getConnectionError()));
        // The message can run after the connection has already dropped, so only a live connection
        // is closed.
        if (GTalkConnection.this.isConnected())
          GTalkConnection.this.closeConnection(true);
        break;
      case EVENT_UPDATE_ACCOUNT_STATUS:
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
          GTalkConnection.this.log("(WORKER THREAD) update account status");
        GTalkConnection.this.getDefaultImSessionImpl().updateAccountStatus();
      }
    }
  }

  /**
   * Marks the empty-token case so that translateXMPPError reports AUTH_FAILED instead of
   * AUTH_EXPIRED for the same code range.
   */
  class MissingAuthTokenError extends XMPPError
  {
    public MissingAuthTokenError(int code)
    {
      super(code);
    }

    public MissingAuthTokenError(int code, String message)
    {
      super(code, message);
    }
  }
}
