package org.jivesoftware.smack.packet;

/**
 * Heartbeat statistics sent with a login: whether the last heartbeat timed out, its interval
 * in ms and the address it ran on.
 */
public class HeartbeatStat {
    public boolean timeout;
    public long interval;
    public String ip;

    public HeartbeatStat(boolean timeout, long interval, String ip) {
        this.timeout = timeout;
        this.interval = interval;
        this.ip = ip;
    }

    public String toString() {
        return "HeartbeatStat[timeout=" + timeout + ", interval=" + interval + ", ip=" + ip + "]";
    }
}
