package org.jivesoftware.smack;

/**
 * Authenticates the user of a connection.
 */
public interface UserAuthentication {

    /**
     * Logs in and returns the full JID the server assigned.
     */
    public String authenticate(String username, String password, String resource)
            throws XMPPException;

    public String authenticateAnonymously() throws XMPPException;
}
