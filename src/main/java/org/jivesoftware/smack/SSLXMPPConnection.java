package org.jivesoftware.smack;

import android.net.SSLCertificateSocketFactory;

import javax.net.SocketFactory;

/**
 * Creates an SSL socket connection to an XMPP server.
 *
 */
public class SSLXMPPConnection extends XMPPConnection {

    private static final String LOG_TAG = "Smack";

    /**
     * Creates a new SSL connection to the specified XMPP server on port 5223.
     */
    public SSLXMPPConnection(String host) throws XMPPException {
        // 5223 is the default port for this direct SSL connection.
        this(host, 5223);
    }

    /**
     * Creates a new SSL connection to the specified XMPP server, using the
     * host as the service name.
     *
     * @param host the name of the XMPP server to connect to.
     * @param port the port to use; e.g. <tt>5223</tt>.
     */ 
    public SSLXMPPConnection(String host, int port)
            throws XMPPException {
        // Passes a handshake timeout of 0, no protobuf, and the host as the service name.
        this(host, port, 0, false, host);
    }

    public SSLXMPPConnection(String host, int port, int sslHandshakeTimeout, boolean useProtoBuf,
            String serviceName) throws XMPPException {
        // Sockets come from the platform SSL factory, built with the given handshake timeout.
        super(host, port, serviceName, useProtoBuf,
                SSLCertificateSocketFactory.getDefault(sslHandshakeTimeout));
    }

    /**
     * Creates a new connection to the specified XMPP server. This will create
     * an SSL connection using the passed in SocketFactory.
     *
     * @param host the name of the XMPP server to connect to.
     * @param port the port to use; e.g. <tt>5223</tt>.
     * @param factory The socket factory used to create new sockets.
     */
    public SSLXMPPConnection(String host, int port, int sslHandshakeTimeout,
            boolean useProtoBuf, String serviceName, SocketFactory factory)
            throws XMPPException {
        // The caller's factory is used as given; the handshake timeout is not applied here.
        super(host, port, serviceName, useProtoBuf, factory);
    }

    @Override
    public boolean isSecureConnection() {
        // Every instance reports itself secure, whichever constructor built it.
        return true;
    }
}
