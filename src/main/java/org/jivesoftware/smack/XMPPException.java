package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * A failure of the connection or of a request. It may carry an XMPPError (e.g. a refused login),
 * a StreamError sent by the server, or the exception that caused it (getWrappedThrowable), e.g.
 * an UnknownHostException or IOException of connect().
 */
public class XMPPException extends Exception {

    private XMPPError error = null;
    private StreamError streamError = null;

    public XMPPException(String message) {
        super(message);
    }

    public XMPPException(Throwable wrappedThrowable) {
        super(wrappedThrowable);
    }

    public XMPPException(String message, Throwable wrappedThrowable) {
        super(message, wrappedThrowable);
    }

    public XMPPException(XMPPError error) {
        super(error.toString());
        this.error = error;
    }

    public XMPPException(StreamError streamError) {
        super(streamError.toString());
        this.streamError = streamError;
    }

    public XMPPError getXMPPError() {
        return error;
    }

    public StreamError getStreamError() {
        return streamError;
    }

    public Throwable getWrappedThrowable() {
        return getCause();
    }
}
