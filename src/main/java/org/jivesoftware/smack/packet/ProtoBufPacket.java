package org.jivesoftware.smack.packet;

import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

/**
 * A frame of the stream that is no stanza: heartbeat ping and ack, close. Apart from its layout
 * it carries only the stream ids.
 */
public class ProtoBufPacket extends Packet {
    private final ProtoBufType type;

    public ProtoBufPacket(ProtoBufType type) {
        this.type = type;
    }

    public ProtoBufType getType() {
        return type;
    }

    public ProtoBuf toProtoBuf() {
        return new ProtoBuf(type);
    }

    public String toXML() {
        return "<" + type + "/>";
    }
}
