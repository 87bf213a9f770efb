package org.jivesoftware.smack.packet;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's answer to a LoginRequest, under the request's packet id: the full JID on
 * success, else an error; the server's settings, heartbeat config and clock.
 */
public class LoginResponse extends Packet {
    private String jid;
    private final Map<String, String> settings = new HashMap<String, String>();
    private HeartbeatConfig heartbeatConfig;
    private long serverTimestamp;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    public HeartbeatConfig getHeartbeatConfig() {
        return heartbeatConfig;
    }

    public void setHeartbeatConfig(HeartbeatConfig heartbeatConfig) {
        this.heartbeatConfig = heartbeatConfig;
    }

    public long getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(long serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

    public String toXML() {
        return startXML("login-response").append(" jid=\"").append(jid).append("\">")
                .append(getExtensionsXML()).append("</login-response>").toString();
    }
}
