package org.jivesoftware.smack;

/**
 * Told when a connection ends. The id is the one set by XMPPConnection.setLocalConnectionId, so
 * a listener can ignore reports about a connection it has already replaced.
 */
public interface ConnectionListener {

    /**
     * The connection was closed normally, e.g. by the server's Close.
     */
    public void connectionClosed(int connectionId);

    /**
     * The connection was closed by an error: an IOException or ProtoBufStreamException of the
     * stream, an XMPPException carrying the server's StreamError, or the exception given to
     * resetConnection.
     */
    public void connectionClosedOnError(int connectionId, Exception e);
}
