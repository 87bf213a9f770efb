/*
 * Builds the batch presence stanza, holding the presences in the order added. The XML form nests
 * each presence's full XML inside the batch-presence element. The protobuf form adds each
 * presence's own protobuf as a repeated field of the stanza.
 */
package org.jivesoftware.smack.packet;

import com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Asks the server for the presences of all contacts (GET, to the user's bare JID), and carries
 * them back in one stanza (RESULT).
 */
public class BatchPresence extends Packet {
    public enum Type { GET, SET, RESULT, ERROR }

    private final Type type;
    private final List<Presence> presences = new ArrayList<Presence>();

    public BatchPresence(Type type) {
        this.type = type;
    }

    public void addPresence(Presence presence) {
        presences.add(presence);
    }

    public Collection<Presence> getPresenceStanzaList() {
        return presences;
    }

    public String toXML() {
        StringBuilder buf = startXML("batch-presence");
        buf.append(" type=\"").append(type.name().toLowerCase()).append("\">");
        for (Presence presence : presences) {
            buf.append(presence.toXML());
        }
        return buf.append(getExtensionsXML()).append("</batch-presence>").toString();
    }

    public ProtoBuf toProtoBuf() {
        ProtoBuf pb = newStanzaProtoBuf(GtalkCoreMessageTypes.BATCH_PRESENCE_STANZA);
        // The wire type is the enum position (GET 0, SET 1, RESULT 2, ERROR 3), so reordering the
        // constants changes what is sent.
        pb.setInt(2, type.ordinal());
        for (Presence presence : presences) {
            pb.addProtoBuf(7, presence.toProtoBuf());
        }
        return pb;
    }
}
