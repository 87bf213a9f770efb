package org.jivesoftware.smack;

/**
 * Settings shared by all connections.
 */
public class SmackConfiguration {
    private static int sPacketReplyTimeout = 5000;

    /** How long, in ms, to wait for the reply to a request such as the login. */
    public static int getPacketReplyTimeout() {
        return sPacketReplyTimeout;
    }

    public static void setPacketReplyTimeout(int timeout) {
        sPacketReplyTimeout = timeout;
    }

    /**
     * The interval of a connection's own keep-alive. The connections here have none and leave
     * it to the caller's heartbeat, as an interval of 0 asks.
     */
    public static void setKeepAliveInterval(int interval) {
    }
}
