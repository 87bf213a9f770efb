package org.jivesoftware.smack.packet;

/**
 * The heartbeat settings a login response may carry: whether to upload heartbeat statistics,
 * the device's address as the server sees it, and the interval in ms (0 for none).
 */
public class HeartbeatConfig {
    public Boolean uploadStat;
    public String ip;
    public long interval;

    public String toString() {
        return "HeartbeatConfig[uploadStat=" + uploadStat + ", ip=" + ip + ", interval=" + interval
                + "]";
    }
}
