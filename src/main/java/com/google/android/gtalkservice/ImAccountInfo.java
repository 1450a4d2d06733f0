/*
 * Captures provider id, account id and username from a connection's default IM session. The static
 * helpers read single values and return null or 0 when the connection has no default session.
 */
package com.google.android.gtalkservice;

/**
 * This is a convenience class to group info and methods related 
 * to the ImAccount of a connection
 *
 */
public class ImAccountInfo {
    long providerId;
    long accountId;
    String username;
    
    public ImAccountInfo(long providerId, long accountId, String username) {
        this.providerId = providerId;
        this.accountId = accountId;
        this.username = username;
    }
    
    public static ImAccountInfo getAccountInfoForConnection(GTalkConnection connection) {
        ImSession imSession = connection.getDefaultImSessionImpl();
        return imSession == null? null :
            new ImAccountInfo(imSession.getServiceProviderId(),
                    imSession.getAccountId(), imSession.getUsername());
    }
    
    /**
     * Returns 0 when there is no default session, which callers cannot tell apart from a stored id
     * of 0.
     */
    public static long getProviderId(GTalkConnection connection) {
        ImSession imSession = connection.getDefaultImSessionImpl();
        return imSession == null? 0 : imSession.getServiceProviderId();
    }
    
    public static long getAccountId(GTalkConnection connection) {
        ImSession imSession = connection.getDefaultImSessionImpl();
        return imSession == null? 0 : imSession.getAccountId();
    }
}
