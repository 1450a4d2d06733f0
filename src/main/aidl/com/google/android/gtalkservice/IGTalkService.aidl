package com.google.android.gtalkservice;

import com.google.android.gtalkservice.IGTalkConnection;
import com.google.android.gtalkservice.IGTalkConnectionListener;
import com.google.android.gtalkservice.IImSession;

/**
 * The service's entry point for clients, bound by the action of this interface's name.
 */
interface IGTalkService {
    IGTalkConnection createGTalkConnection(String username);
    void asyncCreateGTalkConnection(String username, IGTalkConnectionListener listener);
    /** The binders of the active connections. */
    List getActiveConnections();
    IGTalkConnection getConnectionForUser(String username);
    IGTalkConnection getDefaultConnection();
    IImSession getImSessionForAccountId(long accountId);
    void dismissNotifications(long providerId);
    void dismissNotificationFor(String contact, long providerId);
    String printDiagnostics();
}
