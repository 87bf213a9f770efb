/*
 * Holds the parameters of a login request and serializes them in two ways. toXML renders a
 * readable text form, while toProtoBuf fills a LOGIN_REQUEST message with numbered fields for the
 * same data. Both methods apply the same conditions: the last RMQ id appears only with useRmq,
 * persistent IDs and the stream-id flag only with useRmq2, and the heartbeat stat and settings
 * only when they are non-null. The packet ID from the Packet base class ties the request to its
 * reply.
 */
package org.jivesoftware.smack.packet;

import com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gsf.gtalkservice.rmq.Rmq2Manager;
import com.google.common.io.protocol.ProtoBuf;

import java.util.List;
import java.util.Map;

public class LoginRequest extends Packet {
	private final boolean useAndroidId;
    private final String token;
    private final String domain;
    private final String resource;
    private final String deviceId;
    private final boolean useRmq;
    private final boolean useRmq2;
    private final long lastRmqId;
    private final long accountId;
    private final Map<String, String> settings;
    private final int compress;
    private final boolean adaptiveHeartbeat;
    private final HeartbeatStat heartbeatStat;
    private final String user;
    /**
     * Sent only when useRmq2 is set; a null list sends no IDs.
     */
    private final List<String> persistentIds;

    public LoginRequest(boolean useAndroidId, String user, String domain, String resource, String token,
            String deviceId, boolean useRmq, long lastRmqId, boolean useRmq2, List<String> persistentIds, long accountId,
            int compress, boolean adaptiveHeartbeat, HeartbeatStat heartbeatStat, Map<String, String> settings) {
        this.useAndroidId = useAndroidId;
        this.user = user;
        this.domain = domain;
        this.resource = resource;
        this.accountId = accountId;
        this.token = token;
        this.deviceId = deviceId;
        this.useRmq = useRmq;
        this.useRmq2 = useRmq2;
        this.lastRmqId = lastRmqId;
        this.persistentIds = persistentIds;
        this.settings = settings;
        this.compress = compress;
        this.adaptiveHeartbeat = adaptiveHeartbeat;
        this.heartbeatStat = heartbeatStat;
    }

    @Override
    public String toXML() {
        StringBuffer buf = new StringBuffer();

        buf.append("<login-request id=\"").append(getPacketID());
        buf.append("\" user=\"").append(user);
        buf.append("\" domain=\"").append(domain);
        buf.append("\" resource=\"").append(resource);
        buf.append("\" account-id=\"").append(accountId);
        // The token and device ID are written as "..." so this text form never carries their
        // values.
        buf.append("\" token=\"").append("...");
        buf.append("\" deviceId=\"").append("...");
        if (useAndroidId) {
            buf.append("\" useAndroidId=\"true");
        }
        if (useRmq) {
            buf.append("\" lastRmqId=\"").append(lastRmqId);
        }
        if (useRmq2) {
            buf.append("\" useRmq2=\"true");
            // The flag is read from Rmq2Manager on every call, so each serialization reflects its
            // value at the moment it is built.
            if (Rmq2Manager.getIncludeStreamIdInProtobuf()) {
                buf.append("\" includeStreamId=\"true");
            }
        }

        // Unlike the optional attributes, adaptiveHeartbeat is always written, as "true" or
        // "false".
        buf.append("\" adaptiveHeartbeat=\"").append(adaptiveHeartbeat);
        buf.append("\">");
        if (heartbeatStat != null) {
            buf.append("<stat timeout='" + heartbeatStat.timeout + "' interval-ms='" + heartbeatStat.interval
                    + "' ip='" + heartbeatStat.ip + "'/>");
        }

        // With useRmq2 the persistent_id element is always emitted, and it is empty when the list
        // is null or has no entries.
        if (useRmq2) {
            buf.append("<persistent_id>");
            if (persistentIds != null) {
                for (String id : persistentIds) {
                    buf.append("<id>").append(id).append("</id>");
                }
            }
            buf.append("</persistent_id>");
        }

        if (settings != null) {
            for (Map.Entry<String, String> kv : settings.entrySet()) {
                buf.append("<setting name='" + kv.getKey() + "' value='" + kv.getValue() + "'/>");
            }
        }
        buf.append("</login-request>");

        return buf.toString();
    }
    @Override
    public ProtoBuf toProtoBuf() {
        ProtoBuf pb = new ProtoBuf(GtalkCoreMessageTypes.LOGIN_REQUEST);

        pb.setString(1, getPacketID());
        pb.setString(2, domain);
        pb.setString(3, user);
        pb.setString(4, resource);
        pb.setString(5, token);
        pb.setString(6, deviceId);

        pb.setBool(12, adaptiveHeartbeat);

        pb.setLong(15, accountId);

        // 2 when logging in with the Android id, 1 otherwise
        if (useAndroidId) {
            pb.setLong(16, 2);
        } else {
            pb.setLong(16, 1);
        }

        // Without useRmq, field 7 is left unset rather than written as zero.
        if (useRmq) {
            pb.setLong(7, lastRmqId);
        }

        // Each persistent ID becomes a separate repeated entry in field 10, in the list's order.
        if (useRmq2) {
            pb.setBool(14, true);
            if (persistentIds != null) {
                for (String id : persistentIds) {
                    pb.addString(10, id);
                }
            }

            if (Rmq2Manager.getIncludeStreamIdInProtobuf()) {
                pb.setBool(11, true);
            }
        }

        // A zero or negative compress value leaves field 9 unset.
        if (compress > 0) {
            pb.setInt(9, compress);
        }

        // The stat is wrapped in its own HEARTBEAT_STAT message carrying ip, timeout and interval,
        // and attached under field 13.
        if (heartbeatStat != null) {
            ProtoBuf stat = new ProtoBuf(GtalkCoreMessageTypes.HEARTBEAT_STAT);
            stat.setBool(2, heartbeatStat.timeout);
            stat.setLong(3, heartbeatStat.interval);
            stat.setString(1, heartbeatStat.ip);
            pb.addProtoBuf(13, stat);
        }

        // Every settings entry becomes its own SETTING message holding the key and value, added
        // under field 8 in the map's iteration order.
        if (settings != null) {
            for (Map.Entry<String, String> kv : settings.entrySet()) {
                ProtoBuf setting = new ProtoBuf(GtalkCoreMessageTypes.SETTING);
                setting.setString(1, kv.getKey());
                setting.setString(2, kv.getValue());
                pb.addProtoBuf(8, setting);
            }
        }

        return pb;
    }
}
