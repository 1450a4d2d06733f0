/*
 * Holds one talk-service login's server address, reconnect backoff, heartbeat and RMQ settings,
 * built by createAccountFromSettings from string values in the service's Gservices map, with a
 * hard-coded default for each value that is missing or not an integer. That method parses every
 * key and gathers the "gtalk:"-prefixed rows into a login-settings map. It then passes everything
 * to the private createGTalkAccount, which logs the values at debug level and calls the
 * constructor, returning null if construction throws. A fresh Account can be compared with a live
 * one through connectionSettingsMatch and heartbeatSettingsMatch, and copyHeartbeatSettings copies
 * exactly the five fields that heartbeatSettingsMatch compares.
 */
package com.google.android.gtalkservice;

import android.content.ContentValues;
import stubs.Settings.Gservices;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gtalkservice.service.GTalkService;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

public class Account {

  /**
   * Fallback host when gtalk_hostname is empty, and also the host that the legacy
   * talk.google.com:5223 pair is rewritten to.
   */
  public static final String DEFAULT_GTALK_HOST = "mtalk.google.com";
  public static final int DEFAULT_SECURE_GTALK_PORT = 5228;

  /**
   * All reconnect and heartbeat defaults below are milliseconds, written as products so the unit
   * stays visible. Each is used only when its Gservices key is empty or does not parse as an
   * integer.
   */
  public static final int DEFAULT_RECONNECT_VARIANT_SHORT = 15 * 1000; // 15 seconds
  public static final int DEFAULT_MIN_RECONNECT_DELAY_SHORT = 15 * 1000; // 15 seconds
  public static final int DEFAULT_RECONNECT_VARIANT_LONG = 90 * 1000; // 90 seconds
  public static final int DEFAULT_MIN_RECONNECT_DELAY_LONG = 30 * 1000; // 30 seconds
  public static final int DEFAULT_SHORT_NETWORK_DOWNTIME = 45 * 60 * 1000; // 45 minutes
  public static final int DEFAULT_MAX_RECONNECT_DELAY = 10 * 60 * 1000; // 10 minutes

  /**
   * 7 * 60000 + 30000 = 450000 ms.
   */
  public static final int DEFAULT_ACTIVE_HEARTBEAT_INTERVAL_MS = 7 * 60 * 1000 + 30 * 1000; // 7.5 minutes
  public static final int DEFAULT_AWAY_HEARTBEAT_INTERVAL_MS = 15 * 60 * 1000; // 15 minutes
  public static final int DEFAULT_SYNC_HEARTBEAT_INTERVAL_MS = 15 * 60 * 1000; // 15 minutes
  public static final int DEFAULT_NOSYNC_HEARTBEAT_INTERVAL_MS = 28 * 60 * 1000; // 28 minutes
  public static final int DEFAULT_WIFI_MAX_HEARTBEAT_INTERVAL_MS = 15 * 60 * 1000; // 15 minutes

  // Heartbeat timeout waiting for an ACK, in milliseconds
  public static final int DEFAULT_HEARTBEAT_ACK_INTERVAL_MS = 60 * 1000;// 1 min

  /**
   * Fallback for gtalk_use_rmq2, whereas supportRmqAndRmq2 has no constant and defaults to a
   * literal true in the factory.
   */
  public static final boolean DEFAULT_USE_RMQ2 = false;

  /**
   * Kept in milliseconds, but its Gservices key is read in seconds and multiplied by 1000, so
   * 30000 here matches a setting of "30".
   */
  public static final int DEFAULT_OLD_CHAT_MESSAGE_THRESHOLD_MS = 30000;

  public static final int DEFAULT_MAX_CONNECTION_HISTORY_RECORDS = 10;


  private GTalkService mService;

  private String mName;
  private String mHost;
  private int mPort;
  /**
   * Has no named default; the factory falls back to a literal 10. Its unit is not stated anywhere
   * in this class.
   */
  private int mRmqAckInterval;
  private int mMinReconnectDelayShort;
  private int mReconnectVariantShort;
  private int mMinReconnectDelayLong;
  private int mReconnectVariantLong;
  private int mMaxReconnectDelay;
  private int mShortNetworkDowntime;
  private int mActiveHeartbeatInterval;
  private int mIdleHeartbeatInterval;
  private int mSyncHeartbeatInterval;
  private int mNosyncHeartbeatInterval;
  private int mWifiHeartbeatInterval;
  private int mHeartbeatAckTimeout;
  private String mUsername;
  /**
   * Derived once from mUsername in the constructor. Neither setServer nor any other setter updates
   * it, so it can disagree with mHost after a server change.
   */
  private String mDomain;
  private String mAuthToken;
  /**
   * Never null, because the constructor throws before assigning a null deviceId.
   */
  private String mDeviceId;
  private boolean mUseRmq2;
  private boolean mSupportRmqAndRmq2;
  private boolean mRmq2IncludeStreamId;
  private int mOldChatMessageThresholdMs;
  private int mMaxConnectionHistoryRecords;
  // Extra login settings
  private Map<String, String> mLoginSettings;

  /**
   * Use the createGTalkAccount factory method.
   */
  Account(GTalkService svc, String name, String host, int port, int rmqAckInterval,
      int minReconnectDelayShort, int reconnectVariantShort,
      int minReconnectDelayLong, int reconnectVariantLong,
      int maxReconnectDelay, int shortNetworkDowntime,
      int activeHeartbeat, int idleHeartbeat,
      int syncHeartbeat, int nosyncHeartbeat, int wifiHeartbeat,
      int heartbeatAck, String username, String authToken,
      String deviceId, boolean useRmq2, boolean supportRmqAndRmq2,
      boolean rmq2IncludeStreamId, int oldChatMessageThreshold, int maxConnectionHistoryRecords,
      Map<String, String> loginSettings) {
    // Stores every argument as given, with no range checks. The login-settings map is kept by
    // reference, not copied, so getLoginSettings hands back that same map.
    mService = svc;
    mName = name;
    mHost = host;
    mPort = port;
    mRmqAckInterval = rmqAckInterval;
    mMinReconnectDelayShort = minReconnectDelayShort;
    mReconnectVariantShort = reconnectVariantShort;
    mMinReconnectDelayLong = minReconnectDelayLong;
    mReconnectVariantLong = reconnectVariantLong;
    mMaxReconnectDelay = maxReconnectDelay;
    mShortNetworkDowntime = shortNetworkDowntime;
    mActiveHeartbeatInterval = activeHeartbeat;
    mIdleHeartbeatInterval = idleHeartbeat;
    mSyncHeartbeatInterval = syncHeartbeat;
    mNosyncHeartbeatInterval = nosyncHeartbeat;
    mWifiHeartbeatInterval = wifiHeartbeat;
    mHeartbeatAckTimeout = heartbeatAck;
    mUsername = username;
    mDomain = StringUtils.parseServer(mUsername);
    mAuthToken = authToken;
    // This check runs after the earlier fields are set, but the throw keeps the half-built object
    // from ever being returned. createGTalkAccount catches this exception and returns null.
    if (deviceId == null) {
      throw new NullPointerException("deviceId must not be null");
    }
    mDeviceId = deviceId;
    mUseRmq2 = useRmq2;
    mSupportRmqAndRmq2 = supportRmqAndRmq2;
    mRmq2IncludeStreamId = rmq2IncludeStreamId;
    mOldChatMessageThresholdMs = oldChatMessageThreshold;
    mMaxConnectionHistoryRecords = maxConnectionHistoryRecords;
    mLoginSettings = loginSettings;
  }

  public void setName(String name) {
    mName = name;
  }

  public String getName() {
    return mName;
  }

  /**
   * Changes only where the connection goes; mDomain, which comes from the username, stays as it
   * was.
   */
  public void setServer(String host, int port) {
    mHost = host;
    mPort = port;
  }

  public String getHost() {
    return mHost;
  }

  public int getPort() {
    return mPort;
  }

  public String getDomain() {
    return mDomain;
  }

  public String getUsername() {
    return mUsername;
  }

  /**
   * Returns exactly the stored username, with nothing appended, so it always equals getUsername().
   */
  public String getFullUsername() {
    return getUsername();
  }

  public void setAuthToken(String authToken) {
    mAuthToken = authToken;
  }

  public String getAuthToken() {
    return mAuthToken;
  }

  public int getRmqAckInterval() {
    return mRmqAckInterval;
  }

  /**
   * connectionSettingsMatch compares this value, so changing it here affects whether a later
   * comparison reports a match.
   */
  public void setRmqAckInterval(int ackInterval) {
    mRmqAckInterval = ackInterval;
  }

  public String getDeviceId() {
    return mDeviceId;
  }

  public int getMinReconnectDelayShort() {
    return mMinReconnectDelayShort;
  }

  public int getReconnectVariantShort() {
    return mReconnectVariantShort;
  }

  public int getMinReconnectDelayLong() {
    return mMinReconnectDelayLong;
  }

  public int getReconnectVariantLong() {
    return mReconnectVariantLong;
  }

  public int getMaxReconnectDelay() {
    return mMaxReconnectDelay;
  }

  public int getShortNetworkDowntime() {
    return mShortNetworkDowntime;
  }

  public int getActiveHeartbeatInterval() {
    return mActiveHeartbeatInterval;
  }

  public int getIdleHeartbeatInterval() {
    return mIdleHeartbeatInterval;
  }

  public int getSyncHeartbeatInterval() {
    return mSyncHeartbeatInterval;
  }

  public int getNosyncHeartbeatInterval() {
    return mNosyncHeartbeatInterval;
  }

  public int getWifiHeartbeatInterval() {
    return mWifiHeartbeatInterval;
  }

  public int getHeartbeatAckTimeout() {
    return mHeartbeatAckTimeout;
  }

  public boolean getUseRmq2() {
    return mUseRmq2;
  }

  public boolean getSupportRmqAndRmq2() {
    return mSupportRmqAndRmq2;
  }

  public boolean getRmq2IncludeStreamId() {
    return mRmq2IncludeStreamId;
  }

  public int getOldChatMessageThresholdMs() {
    return mOldChatMessageThresholdMs;
  }

  public int getMaxConnectionHistoryRecords() {
    return mMaxConnectionHistoryRecords;
  }

  public Map<String, String> getLoginSettings() {
    return mLoginSettings;
  }

  /**
   * Only createAccountFromSettings calls this. The account name is always null at creation and has
   * to be supplied later through setName.
   */
  private static Account createGTalkAccount(GTalkService svc, String host, int port,
      int rmqAckInterval,
      int minReconnectDelayShort, int reconnectVariantShort,
      int minReconnectDelayLong, int reconnectVariantLong,
      int maxReconnectDelay, int shortNetworkDowntime,
      int activeHeartbeat, int idleHeartbeat,
      int syncHeartbeat, int nosyncHeartbeat, int wifiHeartbeat,
      int heartbeatAck, String username, String authToken, String deviceId,
      boolean useRmq2, boolean supportRmqAndRmq2, boolean rmq2IncludeStreamId,
      int oldChatMessageThreshold, int maxConnectionHistoryRecords,
      Map<String, String> loginSettings) {

    // The debug line lists every value except the auth token and the login-settings map, and it is
    // only built when debug logging is enabled for the tag.
    if (Log.isLoggable("GTalkService", Log.DEBUG)) {
      Log.d("GTalkService", "create GTalk account: HOST=" + host + ", PORT=" + port
          + ", RMQ_ACK_INTERVAL=" + rmqAckInterval
          + ", MIN_RECONNECT_DELAY_SHORT=" + minReconnectDelayShort
          + ", RECONNECT_VARIANT_SHORT=" + reconnectVariantShort
          + ", MIN_RECONNECT_DELAY_LONG=" + minReconnectDelayLong
          + ", RECONNECT_VARIANT_LONG=" + reconnectVariantLong
          + ", MAX_RECONNECT_DELAY=" + maxReconnectDelay
          + ", SHORT_NETWORK_DOWNTIME=" + shortNetworkDowntime
          + ", HEART_BEAT_ACTIVE=" + activeHeartbeat
          + ", HEART_BEAT_IDLE=" + idleHeartbeat
          + ", HEART_BEAT_SYNC=" + syncHeartbeat
          + ", HEART_BEAT_LONG=" + nosyncHeartbeat
          + ", HEART_BEAT_WIFI=" + wifiHeartbeat
          + ", HEART_BEAT_ACK=" + heartbeatAck
          + ", USERNAME=" + username
          + ", DEVICE_ID=" + deviceId
          + ", USE_RMQ2=" + useRmq2
          + ", SUPPORT_RMQ_AND_RMQ2=" + supportRmqAndRmq2
          + ", RMQ2_INCL_STREAM_ID=" + rmq2IncludeStreamId
          + ", OLD_CHAT_MSG_THRESHOLD=" + oldChatMessageThreshold
          + ", MAX_CONN_HISTORY_REC=" + maxConnectionHistoryRecords);
    }
    Account account = null;
    try {
      account = new Account(svc, null, host, port, rmqAckInterval,
          minReconnectDelayShort, reconnectVariantShort,
          minReconnectDelayLong, reconnectVariantLong,
          maxReconnectDelay, shortNetworkDowntime,
          activeHeartbeat, idleHeartbeat,
          syncHeartbeat, nosyncHeartbeat, wifiHeartbeat, heartbeatAck,
          username, authToken, deviceId, useRmq2, supportRmqAndRmq2,
          rmq2IncludeStreamId, oldChatMessageThreshold, maxConnectionHistoryRecords, loginSettings);
    } catch (Exception ex) {
      // Catches any exception from the constructor, including the NullPointerException for a null
      // deviceId. It logs a warning and leaves account null, so callers must handle a null result.
      Log.w("GTalkService", "Unable to create GTalk account", ex);
    }

    return account;
  }



  /**
   * Are all the connection related settings identical?
   *
   * @param other  New Account settings to compare against
   * @return true if settings match, false otherwise
   */
  public boolean connectionSettingsMatch(Account other) {

    // A null account never matches, so a missing account is treated as changed settings.
    if (other == null) {
      return false;
    }

    boolean hostEquals;
    // Null-safe host comparison: two null hosts count as equal, and a null on only one side does
    // not.
    if (other.mHost == null) {
      hostEquals = mHost == null;
    } else {
      hostEquals = other.mHost.equals(mHost);
    }

    // The debug detail covers only host, port and ack interval. If only an RMQ flag differs, it
    // logs "No changes" even though the method returns false.
    if (Log.isLoggable("GTalkService", Log.DEBUG)) {
      StringBuilder changeDetail = new StringBuilder();
      Log.d("GTalkService", "Account.settingsMatch():");
      if (!hostEquals) { changeDetail.append(" mHost: " + other.mHost + "/" + mHost);           }
      if (other.mPort != mPort) { changeDetail.append(" mPort: " + other.mPort + "/" + mPort);           }
      if (other.mRmqAckInterval != mRmqAckInterval) {
        changeDetail.append(" mRmqAckInterval: "
                     + other.mRmqAckInterval + "/" + mRmqAckInterval);
      }
      String changeDescr = changeDetail.toString();
      if (TextUtils.isEmpty(changeDescr)) {
        Log.d("GTalkService", "No changes");
      } else {
        Log.d("GTalkService", changeDescr);
      }
    }

    // Name, username, auth token, device id, reconnect delays and heartbeat values are not part of
    // this check. Only host, port, ack interval and the three RMQ flags decide the result.
    return hostEquals
        && (other.mPort == mPort)
        && (other.mRmqAckInterval == mRmqAckInterval)
        && (other.mUseRmq2 == mUseRmq2)
        && (other.mSupportRmqAndRmq2 == mSupportRmqAndRmq2)
        && (other.mRmq2IncludeStreamId == mRmq2IncludeStreamId);
  }

  /**
   * Are heartbeat related settings ident
   *
   * @param other  New account settings to compare against
   * @return true if heartbeat settings are ident, false otherwise
   */
  public boolean heartbeatSettingsMatch(Account other) {
    if (other == null) {
      return false;
    }

    // The wifi heartbeat interval is not compared here. A change only to
    // gtalk_wifi_max_heartbeat_ping_interval_ms therefore still counts as a match.
    return (other.mActiveHeartbeatInterval == mActiveHeartbeatInterval)
        && (other.mIdleHeartbeatInterval == mIdleHeartbeatInterval)
        && (other.mSyncHeartbeatInterval == mSyncHeartbeatInterval)
        && (other.mNosyncHeartbeatInterval == mNosyncHeartbeatInterval)
        && (other.mHeartbeatAckTimeout == mHeartbeatAckTimeout);
  }

  /**
   * Copy the heartbeat settings form the source account settings.
   *
   * @param src  Account to copy the heartbeat settings from
   */
  public void copyHeartbeatSettings(Account src) {
    // A null src throws NullPointerException. After the copy, heartbeatSettingsMatch(src) returns
    // true, because the same five fields are written here and compared there; the wifi interval is
    // left unchanged.
    mActiveHeartbeatInterval = src.mActiveHeartbeatInterval;
    mIdleHeartbeatInterval = src.mIdleHeartbeatInterval;
    mSyncHeartbeatInterval = src.mSyncHeartbeatInterval;
    mNosyncHeartbeatInterval = src.mNosyncHeartbeatInterval;
    mHeartbeatAckTimeout = src.mHeartbeatAckTimeout;
  }

  @Override
  public String toString() {
    // The output leaves out the auth token, RMQ flags, chat threshold, history record count, wifi
    // interval and login settings. The short minimum delay appears under the label
    // mMinReconnectDelay.
    String mNameDescr = " mName=" + mName;
    String mHostDescr = " mHost=" + mHost;
    String mPortDescr = " mPort=" + mPort;
    String mDomainDescr = " mDomain=" + mDomain;
    String mUsernameDescr = " mUsername=" + mUsername;
    String mDeviceIdDescr = " mDeviceId=" + mDeviceId;
    String mRmqAckIntervalDescr = " mRmqAckInterval=" + mRmqAckInterval;
    String mMinReconnectDelayShortDescr = " mMinReconnectDelay=" + mMinReconnectDelayShort;
    String mReconnectVariantShortDescr = " mReconnectVariantShort=" + mReconnectVariantShort;
    String mMinReconnectDelayLongDescr = " mMinReconnectDelayLong=" + mMinReconnectDelayLong;
    String mReconnectVariantLongDescr = " mReconnectVariantLong=" + mReconnectVariantLong;
    String mMaxReconnectDelayDescr = " mMaxReconnectDelay=" + mMaxReconnectDelay;
    String mShortNetworkDowntimeDescr = " mShortNetworkDowntime=" + mShortNetworkDowntime;
    String mActiveHeartbeatIntervalDescr = " mActiveHeartbeatInterval=" + mActiveHeartbeatInterval;
    String mIdleHeartbeatIntervalDescr = " mIdleHeartbeatInterval=" + mIdleHeartbeatInterval;
    String mSyncHeartbeatIntervalDescr = " mSyncHeartbeatInterval=" + mSyncHeartbeatInterval;
    String mNosyncHeartbeatIntervalDescr = " mNosyncHeartbeatInterval=" + mNosyncHeartbeatInterval;
    String mHeartbeatAckTimeoutDescr = " mHeartbeatAckTimeout=" + mHeartbeatAckTimeout;

    return "Account:"
        + mNameDescr + mHostDescr + mPortDescr + mDomainDescr
        + mUsernameDescr + mDeviceIdDescr + mRmqAckIntervalDescr
        + mMinReconnectDelayShortDescr + mReconnectVariantShortDescr
        + mMinReconnectDelayLongDescr + mReconnectVariantLongDescr
        + mMaxReconnectDelayDescr + mShortNetworkDowntimeDescr
        + mActiveHeartbeatIntervalDescr + mIdleHeartbeatIntervalDescr
        + mSyncHeartbeatIntervalDescr + mNosyncHeartbeatIntervalDescr
        + mHeartbeatAckTimeoutDescr;
  }

  /**
   * Static factory method to create an Account instance from Account+GService
   * settings.
   *
   * @param svc  service instance
   * @param username  username for this connection
   * @param authToken  authentication token for this login session
   * @return Account instance with all the appropriate GService settings, or null
   */
  public static Account createAccountFromSettings(
      GTalkService svc, String username, String authToken, String deviceId) {

    // All values below are read as strings from this map and parsed one at a time. Each one falls
    // back on its own, so a single bad value never affects the others.
    Gservices.QueryMap gservices = svc.getGservices();

    // Read GTalk host
    String host = gservices.getString("gtalk_hostname");
    // Covers both a null and an empty hostname.
    if (TextUtils.isEmpty(host)) {
      if (Log.isLoggable("GTalkService", Log.DEBUG)) {
        Log.d("GTalkService", "createAccountFromSettings: gservices has no hostname!");
      }
      host = DEFAULT_GTALK_HOST;
    }

    // Host is known, read port
    int port = DEFAULT_SECURE_GTALK_PORT;
    // Unlike the later keys, there is no emptiness guard here. A missing key makes
    // Integer.parseInt(null) throw NumberFormatException, which is logged at error level while
    // port keeps 5228. A value such as "abc" also leaves port at 5228.
    String portStr = gservices.getString("gtalk_secure_port");
    try {
      port = Integer.parseInt(portStr);
    } catch (NumberFormatException ex) {
      Log.e("GTalkService",
          "createAccountFromSettings caught" + ex + ", use default port " + port);
    }

    // Convert talk.google.com:5223 to mtalk.google.com:5228.
    if ("talk.google.com".equals(host) && port == 5223) {
      host = Account.DEFAULT_GTALK_HOST;
      port = Account.DEFAULT_SECURE_GTALK_PORT;
    }

    // Each block from here on follows the same pattern. An empty value silently keeps the default,
    // and a non-integer value logs an error and keeps the default. Any integer, including zero or
    // a negative, is accepted as is.
    int rmqAckInterval = 10;
    String rmqAckIntervalStr = gservices.getString("gtalk_rmq_ack_interval");
    try {
      if (!TextUtils.isEmpty(rmqAckIntervalStr)) {
        rmqAckInterval = Integer.parseInt(rmqAckIntervalStr);
      }
    } catch (NumberFormatException ex) {
      Log.e("GTalkService", "createAccountFromSettings caught"
          + ex + ", use default rmqAckInterval");
    }

    int minReconnectDelayShort = DEFAULT_MIN_RECONNECT_DELAY_SHORT;
    String minReconDelayShortStr = gservices.getString("gtalk_min_reconnect_delay_short");
    try {
      if (!TextUtils.isEmpty(minReconDelayShortStr)) {
        minReconnectDelayShort = Integer.parseInt(minReconDelayShortStr);
      }
    } catch (NumberFormatException ex) {
      Log.e("GTalkService", "createAccountFromSettings caught"
          + ex + ", use default min_reconnect_delay_short");
    }

    int reconnectVariantShort = DEFAULT_RECONNECT_VARIANT_SHORT;
    String reconnectVarShortStr = gservices.getString("gtalk_reconnect_variant_short");
    try {
      if (!TextUtils.isEmpty(reconnectVarShortStr)) {
        reconnectVariantShort = Integer.parseInt(reconnectVarShortStr);
      }
    } catch (NumberFormatException ex) {
      Log.e("GTalkService", "createAccountFromSettings caught"
          + ex + ", use default reconnect_variant_short");
    }

    int  minReconnectDelayLong = Account.DEFAULT_MIN_RECONNECT_DELAY_LONG;
    String minReconDelayLongStr = gservices.getString("gtalk_min_reconnect_delay_long");
    try {
      if (!TextUtils.isEmpty(minReconDelayLongStr)) {
        minReconnectDelayLong = Integer.parseInt(minReconDelayLongStr);
      }
    } catch (NumberFormatException ex) {
      Log.e("GTalkService", "createAccountFromSettings caught"
          + ex + ", use default min_reconnect_delay_long");
    }

    int reconnectVariantLong = Account.DEFAULT_RECONNECT_VARIANT_LONG;
    String reconnectVarLongStr = gservices.getString("gtalk_reconnect_variant_long");
    try {
      if (!TextUtils.isEmpty(reconnectVarLongStr)) {
        reconnectVariantLong = Integer.parseInt(reconnectVarLongStr);
      }
    } catch (NumberFormatException ex) {
      Log.e("GTalkService", "createAccountFromSettings caught"
          + ex + ", use default reconnect_variant_long");
    }

    int shortNetworkDowntime = Account.DEFAULT_SHORT_NETWORK_DOWNTIME;
    String shortNetDowntimeStr = gservices.getString("gtalk_short_network_downtime");
    try {
      if (!TextUtils.isEmpty(shortNetDowntimeStr)) {
        shortNetworkDowntime = Integer.parseInt(shortNetDowntimeStr);
      }
    } catch (NumberFormatException ex) {
      Log.e("GTalkService", "createAccountFromSettings caught"
          + ex + ", use default short_network_downtime");
    }

    // There is no check that this maximum is at least the short and long minimum delays; each
    // value is taken independently.
    int maxReconnectDelay = Account.DEFAULT_MAX_RECONNECT_DELAY;
    String maxReconDelayStr = gservices.getString("gtalk_max_reconnect_delay");
    try {
      if (!TextUtils.isEmpty(maxReconDelayStr)) {
        maxReconnectDelay = Integer.parseInt(maxReconDelayStr);
      }
    } catch (NumberFormatException ex) {
      Log.e("GTalkService", "createAccountFromSettings caught"
          + ex + ", use default max_reconnect_delay");
    }

    int activeHeartbeat = Account.DEFAULT_ACTIVE_HEARTBEAT_INTERVAL_MS;
    String prefValue = gservices.getString("gtalk_active_heartbeat_ping_interval_ms");
    try {
      if (!TextUtils.isEmpty(prefValue)) {
        activeHeartbeat = Integer.parseInt(prefValue);
      }
    } catch (NumberFormatException ex) {
      Log.e("GTalkService", "createAccountFromSettings caught"
          + ex + ", use DEFAULT_ACTIVE_HEARTBEAT_INTERVAL_MS");
    }

    int idleHeartbeat = Account.DEFAULT_AWAY_HEARTBEAT_INTERVAL_MS;
    // The idle interval is read from the unqualified gtalk_heartbeat_ping_interval_ms key and
    // falls back to the away default of 15 minutes.
    prefValue = gservices.getString("gtalk_heartbeat_ping_interval_ms");
    try {
      if (!TextUtils.isEmpty(prefValue)) {
        idleHeartbeat = Integer.parseInt(prefValue);
      }
    } catch (NumberFormatException ex) {
      Log.e("GTalkService", "createAccountFromSettings caught"
          + ex + ", use DEFAULT_AWAY_HEARTBEAT_INTERVAL_MS");
    }

    int syncHeartbeat = Account.DEFAULT_SYNC_HEARTBEAT_INTERVAL_MS;
    prefValue = gservices.getString("gtalk_sync_heartbeat_ping_interval_ms");
    try {
      if (!TextUtils.isEmpty(prefValue)) {
        syncHeartbeat = Integer.parseInt(prefValue);
      }
    } catch (NumberFormatException ex) {
      Log.e("GTalkService", "createAccountFromSettings caught"
          + ex + ", use DEFAULT_SYNC_HEARTBEAT_INTERVAL_MS");
    }

    int nosyncHeartbeat = Account.DEFAULT_NOSYNC_HEARTBEAT_INTERVAL_MS;
    prefValue = gservices.getString("gtalk_nosync_heartbeat_ping_interval_ms");
    try {
      if (!TextUtils.isEmpty(prefValue)) {
        nosyncHeartbeat = Integer.parseInt(prefValue);
      }
    } catch (NumberFormatException ex) {
      Log.e("GTalkService", "createAccountFromSettings caught"
          + ex + ", use DEFAULT_NOSYNC_HEARTBEAT_INTERVAL_MS");
    }

    // This is the only heartbeat value that heartbeatSettingsMatch and copyHeartbeatSettings leave
    // out.
    int wifiHeartbeat = Account.DEFAULT_WIFI_MAX_HEARTBEAT_INTERVAL_MS;
    prefValue = gservices.getString("gtalk_wifi_max_heartbeat_ping_interval_ms");
    try {
      if (!TextUtils.isEmpty(prefValue)) {
        wifiHeartbeat = Integer.parseInt(prefValue);
      }
    } catch (NumberFormatException ex) {
      Log.e("GTalkService", "createAccountFromSettings caught"
          + ex + ", use DEFAULT_WIFI_MAX_HEARTBEAT_INTERVAL_MS");
    }

    int heartbeatAck = Account.DEFAULT_HEARTBEAT_ACK_INTERVAL_MS;
    prefValue = gservices.getString("gtalk_heartbeat_ack_timeout_ms");
    try {
      if (!TextUtils.isEmpty(prefValue)) {
        heartbeatAck = Integer.parseInt(prefValue);
      }
    } catch (NumberFormatException ex) {
      Log.e("GTalkService", "createAccountFromSettings caught"
          + ex + ", use DEFAULT_HEARTBEAT_ACK_INTERVAL_MS");
    }

    boolean useRmq2 = Account.DEFAULT_USE_RMQ2;
    prefValue = gservices.getString("gtalk_use_rmq2");
    // Any non-empty value is compared case-insensitively to "true". "TRUE" gives true, while "1"
    // or "yes" give false.
    if (!TextUtils.isEmpty(prefValue)) {
      useRmq2 = "true".equalsIgnoreCase(prefValue);
    }

    prefValue = gservices.getString("gtalk_support_rmq_and_rmq2");
    boolean supportRmqAndRmq2 = true;  // on by default
    // Because the default is true, a non-empty value other than "true", e.g. "on", turns this off
    // rather than keeping the default.
    if (!TextUtils.isEmpty(prefValue)) {
      supportRmqAndRmq2 = "true".equalsIgnoreCase(prefValue);
    }

    boolean rmq2IncludeStreamId = false;
    prefValue = gservices.getString("gtalk_rmq2_include_stream_id");
    if (!TextUtils.isEmpty(prefValue)) {
      rmq2IncludeStreamId = "true".equalsIgnoreCase(prefValue);
    }

    int oldChatMessageThreshold = Account.DEFAULT_OLD_CHAT_MESSAGE_THRESHOLD_MS;
    // The setting is in seconds and is converted to milliseconds, e.g. "45" gives 45000. The int
    // multiplication is unchecked, so inputs above 2147483 wrap around to wrong values.
    prefValue = gservices.getString("gtalk_old_chat_msg_threshold_in_sec");
    try {
      if (!TextUtils.isEmpty(prefValue)) {
        oldChatMessageThreshold = 1000 * Integer.parseInt(prefValue);
      }
    } catch (NumberFormatException ex) {
      Log.e("GTalkService", "createAccountFromSettings caught"
          + ex + ", use DEFAULT_OLD_CHAT_MESSAGE_THRESHOLD_MS");
    }

    int maxConnectionHistoryRecords = Account.DEFAULT_MAX_CONNECTION_HISTORY_RECORDS;
    prefValue = gservices.getString("gtalk_max_conn_history_records");
    try {
      if (!TextUtils.isEmpty(prefValue)) {
        maxConnectionHistoryRecords = Integer.parseInt(prefValue);
      }
    } catch (NumberFormatException ex) {
      Log.e("GTalkService", "createAccountFromSettings caught"
          + ex + ", use DEFAULT_MAX_CONNECTION_HISTORY_RECORDS");
    }

    // Read extra login settings
    HashMap<String, String> loginSettings = new HashMap<String, String>();
    // Scans every Gservices row, not just the keys read above. The named keys use "gtalk_" with an
    // underscore, so none of them land in the login settings.
    Map<String, ContentValues> rows = gservices.getRows();
    for (Map.Entry<String, ContentValues> entry : rows.entrySet()) {
      String key = entry.getKey();
      if (key != null && key.startsWith("gtalk:")) {
        ContentValues cv = entry.getValue();
        // A row with null ContentValues still adds its key, with a null value.
        String value = (cv == null ? null : cv.getAsString("value"));
        // Strips the prefix, e.g. "gtalk:foo" is stored under "foo". A key that is exactly
        // "gtalk:" is stored under the empty string.
        loginSettings.put(key.substring(
            "gtalk:".length()), value);
      }
    }

    // Can return null when account construction throws, for example when deviceId is null.
    return createGTalkAccount(svc, host, port,
        rmqAckInterval, minReconnectDelayShort, reconnectVariantShort,
        minReconnectDelayLong, reconnectVariantLong,
        maxReconnectDelay, shortNetworkDowntime,
        activeHeartbeat, idleHeartbeat, syncHeartbeat, nosyncHeartbeat,
        wifiHeartbeat, heartbeatAck, username, authToken,
        deviceId, useRmq2, supportRmqAndRmq2, rmq2IncludeStreamId,
        oldChatMessageThreshold, maxConnectionHistoryRecords, loginSettings);
  }
}
