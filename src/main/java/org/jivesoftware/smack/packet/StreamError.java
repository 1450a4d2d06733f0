package org.jivesoftware.smack.packet;

/**
 * A stream error sent by the server (STREAM_ERROR_STANZA: 1 type, 2 text). The server closes the
 * stream after it. The type is the error's code, for example "host-unknown".
 */
public class StreamError {

    private final String code;
    private final String text;

    public StreamError(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String toString() {
        return (text == null) ? code : code + " (" + text + ")";
    }
}
