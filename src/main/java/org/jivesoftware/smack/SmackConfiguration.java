package org.jivesoftware.smack;

/**
 * Process-wide settings.
 */
public final class SmackConfiguration {

    private static int packetReplyTimeout = 5000;

    private SmackConfiguration() {
    }

    /**
     * Returns how long, in ms, a request waits for its reply.
     */
    public static int getPacketReplyTimeout() {
        return packetReplyTimeout;
    }

    public static void setPacketReplyTimeout(int timeout) {
        packetReplyTimeout = timeout;
    }

    /**
     * Sets the keep-alive interval in ms; 0 means none. The connection sends no keep-alive of its
     * own whatever the value, so the value is not kept: its heartbeats come from
     * maybeSendHeartbeat, driven by the service's heartbeat alarm.
     */
    public static void setKeepAliveInterval(int interval) {
    }
}
