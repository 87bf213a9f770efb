/*
 * Builds the presence stanza in XML and protobuf form from its type, show mode, status, priority
 * and extensions; the protobuf form also carries the avatar hash and the RMQ2 id. The two forms
 * encode defaults differently: XML leaves out an available type and mode, while protobuf sends any
 * non-null mode by its position, AVAILABLE included as 0. The client type and capability flags are
 * only held for readers, and neither form writes them.
 */
package org.jivesoftware.smack.packet;

import com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A presence stanza. From the server it also tells the kind of client, its capability flags
 * (1 voice, 2 video, 4 camera, 8 pmuc) and its avatar hash.
 */
public class Presence extends Packet {
    public enum Type {
        AVAILABLE, UNAVAILABLE, SUBSCRIBE, SUBSCRIBED, UNSUBSCRIBE, UNSUBSCRIBED, PROBE, ERROR
    }

    public enum Mode { AVAILABLE, CHAT, AWAY, EXTENDED_AWAY, DO_NOT_DISTURB }

    public enum ClientType { DEFAULT, MOBILE, ANDROID }

    /** Null, as in XMPP, means available. */
    private final Type type;
    /**
     * A null mode is allowed; both writers then leave the show out.
     */
    private Mode mode = Mode.AVAILABLE; // no <show>
    private String status;
    private int priority;
    private ClientType clientType;
    /**
     * The bits add up: 3 means voice and video, and 12 means camera and pmuc.
     */
    private int capabilityFlag;
    private String avatarHash;

    public Presence(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public ClientType getClientType() {
        return clientType;
    }

    public void setClientType(ClientType clientType) {
        this.clientType = clientType;
    }

    public int getCapabilityFlag() {
        return capabilityFlag;
    }

    public void setCapabilityFlag(int capabilityFlag) {
        this.capabilityFlag = capabilityFlag;
    }

    public String getAvatarHash() {
        return avatarHash;
    }

    public void setAvatarHash(String avatarHash) {
        this.avatarHash = avatarHash;
    }

    public String toXML() {
        StringBuilder buf = startXML("presence");
        // A null or AVAILABLE type writes no type attribute; any other type writes its lower-case
        // name, so UNSUBSCRIBED gives "unsubscribed".
        if (type != null && type != Type.AVAILABLE) {
            buf.append(" type=\"").append(type.name().toLowerCase()).append('"');
        }
        buf.append('>');
        if (mode != null && mode != Mode.AVAILABLE) {
            // Maps to the XMPP show values: EXTENDED_AWAY gives "xa", DO_NOT_DISTURB "dnd", CHAT
            // "chat" and AWAY "away".
            String show = mode == Mode.EXTENDED_AWAY ? "xa"
                    : mode == Mode.DO_NOT_DISTURB ? "dnd" : mode.name().toLowerCase();
            buf.append("<show>").append(show).append("</show>");
        }
        if (status != null) {
            buf.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
        }
        // Priority 0 is the default and is left out of both forms, so an explicit 0 cannot be told
        // apart from none.
        if (priority != 0) {
            buf.append("<priority>").append(priority).append("</priority>");
        }
        return buf.append(getExtensionsXML()).append("</presence>").toString();
    }

    public ProtoBuf toProtoBuf() {
        ProtoBuf pb = newStanzaProtoBuf(GtalkCoreMessageTypes.PRESENCE_STANZA);
        if (type != null) {
            // The type's position goes to tag 2, from AVAILABLE 0 through ERROR 7; a null type
            // leaves the tag unset.
            pb.setInt(2, type.ordinal());
        }
        if (mode != null) {
            pb.setInt(7, mode.ordinal());
        }
        if (status != null) {
            pb.setString(8, status);
        }
        if (priority != 0) {
            pb.setInt(9, priority);
        }
        addExtensionsTo(pb, 10);
        if (avatarHash != null) {
            pb.setString(12, avatarHash);
        }
        if (getRmq2Id() != null) {
            pb.setString(13, getRmq2Id());
        }
        return pb;
    }
}
