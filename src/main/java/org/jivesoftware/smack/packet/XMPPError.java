package org.jivesoftware.smack.packet;

/**
 * An error carried by a packet: a numeric code (400-407 are authentication errors) and an
 * optional message. On the wire it is the ERROR_INFO message (1 code, 2 message).
 */
public class XMPPError {

    private final int code;
    private final String message;

    public XMPPError(int code) {
        this(code, null);
    }

    public XMPPError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<error code=\"").append(code).append("\">");
        if (message != null) {
            buf.append(message);
        }
        buf.append("</error>");
        return buf.toString();
    }

    public String toString() {
        return (message == null) ? Integer.toString(code) : code + " " + message;
    }
}
