package org.jivesoftware.smack;

/**
 * A utility class for holding global static variables that represent the configuration of
 * Smack in various ways.
 *
 * Note: Do not change the value of the static fields in this class; they are only "static
 * final" rather than hardcoded to achieve dead code elimination.
 */
public class Config {

    /**
     * True if building Smack for Android; false if building Smack for Java.
     */
    public static final boolean USE_ANDROID = true;

    /**
     * Whether the read/write streams are closed before closing the socket.
     */
    public static final boolean CLOSE_READ_WRITE_STREAMS_BEFORE_CLOSE_SOCKET = false;
}
