/*
 * Gives remote clients an IGTalkConnection binder stub backed by an internal GTalkConnection and
 * the GTalkService that owns it. Construction registers the wrapper with the connection through
 * setSessionWrapper, so the two refer to each other. Most calls pass straight to the connection,
 * while getDeviceId goes through its account and sendHeartbeat first checks a permission on the
 * service. logout and logoutIfNotUsed are package-private, so only service code in this package
 * can call them.
 */
package com.google.android.gtalkservice.service;

import android.content.Context;

import com.google.android.gtalkservice.Account;
import com.google.android.gtalkservice.GTalkConnection;
import com.google.android.gtalkservice.IGTalkConnection;
import com.google.android.gtalkservice.IHttpRequestCallback;
import com.google.android.gtalkservice.IImSession;

/**
 *  a wrapper of the internal GTalkConnection, exposed to remote clients
 *  instead of the internal GTalkConnection object itself.
 */
public class GTalkConnectionWrapper extends IGTalkConnection.Stub {

    /**
     * The service is used both as the Context returned by getContext and as the object that
     * enforces the heartbeat permission.
     */
    private GTalkService mService;
    private GTalkConnection mConnection;

    public GTalkConnectionWrapper(GTalkConnection connection,
                                  GTalkService service) {
        mConnection = connection;
        // mService is only stored after this call, so the connection must not call getContext on
        // this wrapper while setSessionWrapper runs.
        mConnection.setSessionWrapper(this);
        mService = service;
    }

    public GTalkConnection getGTalkConnection() {
        return mConnection;
    }

    public Context getContext() {
        return mService;
    }

    void logout() {
        mConnection.logout();
    }

    void logoutIfNotUsed() {
        mConnection.logoutIfNotUsed();
    }

    public String getUsername() {
        return mConnection.getUsername();
    }

    public String getJid() {
        return mConnection.getJid();
    }

    public String getDeviceId() {
        // Stays null when the connection has no account, so callers get null rather than an
        // exception.
        String deviceId = null;
        Account account = mConnection.getAccount();
        if (account != null) {
            deviceId = account.getDeviceId();
        }
        return deviceId;
    }

    public boolean isConnected() {
        return mConnection.isConnected();
    }

    public IImSession createImSessionForProvider(String serviceProviderName) {
        // Both create methods pass true to the connection's lookup, while getImSessionForAccountId
        // passes no such flag.
        return mConnection.getImSessionForProvider(serviceProviderName, true);
    }

    @Override
    public IImSession createImSessionForProviderId(long serviceProviderId) {
        return mConnection.getImSessionForProviderId(serviceProviderId, true);
    }

    public IImSession getImSessionForAccountId(long accountId) {
        return mConnection.getImSessionForAccountId(accountId);
    }

    @Override
    public IImSession getDefaultImSession() {
        return mConnection.getDefaultImSession();
    }

    public long getLastActivityFromServerTime() {
        return mConnection.getLastActivityFromServerTime();
    }

    public long getLastActivityToServerTime() {
        return mConnection.getLastActivityToServerTime();
    }

    public int getNumberOfConnectionsMade() {
        return mConnection.getNumberOfConnectionsMade();
    }

    public int getNumberOfConnectionsAttempted() {
        return mConnection.getNumberOfConnectionsAttempted();
    }

    public int getConnectionUptime() {
        return mConnection.getConnectionUptime();
    }

    public void clearConnectionStatistics() {
        mConnection.clearStats();
    }

    public void sendHttpRequest(byte[] data, IHttpRequestCallback cb) {
        mConnection.sendHttpRequest(data, cb);
    }

    public void sendHeartbeat() {
      // enforceCallingOrSelfPermission throws SecurityException unless the binder caller or this
      // process holds the permission, so nothing below runs for a caller without it.
      mService.enforceCallingOrSelfPermission("com.google.android.gtalkservice.permission.SEND_HEARTBEAT",
              "Need SEND_HEART_BEAT permission");

      // A missing connection is reported as IllegalStateException rather than as a
      // NullPointerException from the call below.
      if (mConnection == null) {
          throw new IllegalStateException("no connection object");
      }

      mConnection.sendHeartbeatToServer();
    }
}
