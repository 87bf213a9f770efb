/*
 * Performs a login handshake over an existing connection. authenticate builds a LoginRequest from
 * the values captured at construction plus the supplied credentials, sends it, and waits for the
 * reply that carries the same packet ID. On success it stores the server settings, heartbeat
 * config and clock skew, which the getters then expose. The getters return null or zero until
 * authenticate has succeeded, so callers must call it first.
 */
package org.jivesoftware.smack;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.HeartbeatConfig;
import org.jivesoftware.smack.packet.HeartbeatStat;
import org.jivesoftware.smack.packet.LoginRequest;
import org.jivesoftware.smack.packet.LoginResponse;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

public class ProtoBufAuthentication {
    private final boolean useAndroidId;
    private final String deviceId;
    private final boolean useRmq;
    private final boolean useRmq2;
    private final List<String> rmq2S2dIds;
    private final long lastRmqId;
    private final long accountId;
    private final XMPPConnection connection;

    /**
     * Filled only by a successful authenticate, and overwritten by each later success.
     */
    private Map<String, String> settings;
    private HeartbeatConfig heartbeatConfig;
    private long serverClockSkew;

    private final Map<String, String> loginSettings;
    private final int compress;
    private final boolean adaptiveHeartbeat;
    private final HeartbeatStat heartbeatStat;

    public ProtoBufAuthentication(XMPPConnection connection, boolean useAndroidId, String deviceId, boolean useRmq,
            long lastRmqId, boolean useRmq2, long accountId, List<String> rmq2S2dIds, int compress,
            boolean adaptiveHeartbeat, HeartbeatStat heartbeatStat, Map<String, String> loginSettings) {
        this.connection = connection;
        this.useAndroidId = useAndroidId;
        this.deviceId = deviceId;
        this.useRmq = useRmq;
        this.useRmq2 = useRmq2;
        this.lastRmqId = lastRmqId;
        this.accountId = accountId;
        this.rmq2S2dIds = rmq2S2dIds;
        this.loginSettings = loginSettings;
        this.compress = compress;
        this.adaptiveHeartbeat = adaptiveHeartbeat;
        this.heartbeatStat = heartbeatStat;
    }

    public Map<String, String> getServerSettings() {
        return settings;
    }

    public HeartbeatConfig getHeartbeatConfig() {
        return heartbeatConfig;
    }

    public long getServerClockSkew() {
        return serverClockSkew;
    }

    public String authenticate(String xmppSecret, String xmppToken, String resource) throws XMPPException {
        // Smack splits the secret as a JID, so "name@host" gives user "name" and domain "host".
        String user = StringUtils.parseName(xmppSecret);
        String domain = StringUtils.parseServer(xmppSecret);

        LoginRequest loginRequest = new LoginRequest(useAndroidId, user, domain, resource, xmppToken, deviceId, useRmq,
                lastRmqId, useRmq2, rmq2S2dIds, accountId, compress, adaptiveHeartbeat, heartbeatStat, loginSettings);
        String id = loginRequest.getPacketID();
        // The collector is registered before the packet is sent, so a fast reply cannot arrive
        // unobserved.
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(id));
        connection.packetWriter.sendPacket(loginRequest);
        // A null result means no packet with this ID arrived within the reply timeout.
        Packet response = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        if (response == null) {
            throw new XMPPException("Authentication timed out.", new XMPPError(502));
        }
        if (!(response instanceof LoginResponse)) {
            throw new XMPPException("Expected LoginResponse!", new XMPPError(502));
        }
        LoginResponse loginResponse = (LoginResponse) response;
        String jid = loginResponse.getJid();
        // An empty or null JID marks a failed login; the server's own error is raised if present,
        // otherwise a 401 error.
        if (TextUtils.isEmpty(jid)) {
            XMPPError err = loginResponse.getError();
            if (err == null) {
                err = new XMPPError(401);
            }
            throw new XMPPException(err);
        }
        settings = loginResponse.getSettings();
        heartbeatConfig = loginResponse.getHeartbeatConfig();
        // Positive when the local clock is ahead: a local time of 10,000 ms against a server
        // timestamp of 9,400 ms gives a skew of 600.
        serverClockSkew = System.currentTimeMillis() - loginResponse.getServerTimestamp();
        collector.cancel();
        return jid;
    }

}
