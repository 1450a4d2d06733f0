package com.google.android.gtalkservice;

import com.google.android.gtalkservice.IHttpRequestCallback;
import com.google.android.gtalkservice.IImSession;

/**
 * One account's connection to the server.
 */
interface IGTalkConnection {
    String getUsername();
    String getJid();
    String getDeviceId();
    boolean isConnected();
    IImSession createImSessionForProvider(String serviceProviderName);
    IImSession createImSessionForProviderId(long serviceProviderId);
    IImSession getImSessionForAccountId(long accountId);
    IImSession getDefaultImSession();
    long getLastActivityFromServerTime();
    long getLastActivityToServerTime();
    int getNumberOfConnectionsMade();
    int getNumberOfConnectionsAttempted();
    int getConnectionUptime();
    void clearConnectionStatistics();
    void sendHttpRequest(in byte[] data, IHttpRequestCallback cb);
    void sendHeartbeat();
}
