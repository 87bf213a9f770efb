package org.jivesoftware.smack.packet;

import com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

/**
 * An info/query stanza. A subclass gives its child element as XML; it travels as the
 * stanza's EXTENSION.
 */
public abstract class IQ extends Packet {
    public enum Type { GET, SET, RESULT, ERROR }

    private Type type = Type.GET;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /** The child element as XML, or null for none. */
    public abstract String getChildElementXML();

    public String toXML() {
        StringBuilder buf = startXML("iq");
        buf.append(" type=\"").append(type.name().toLowerCase()).append("\">");
        String child = getChildElementXML();
        if (child != null) {
            buf.append(child);
        }
        return buf.append(getExtensionsXML()).append("</iq>").toString();
    }

    public ProtoBuf toProtoBuf() {
        ProtoBuf pb = newStanzaProtoBuf(GtalkCoreMessageTypes.IQ_STANZA);
        pb.setInt(2, type.ordinal());
        String child = getChildElementXML();
        if (child != null) {
            pb.setProtoBuf(7, DefaultPacketExtension.toExtensionProtoBuf(child));
        }
        if (getRmq2Id() != null) {
            pb.setString(8, getRmq2Id());
        }
        return pb;
    }
}
