/*
 * Builds the message stanza in both wire forms. toXML writes the type attribute, the escaped body
 * and the base extensions. toProtoBuf fills the stanza fields from Packet, then the type, the
 * body, each extension as an EXTENSION under tag 10, the nosave flag and the RMQ2 id. The
 * timestamp and read state are only held for callers, and neither form writes them.
 */
package org.jivesoftware.smack.packet;

import com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A message stanza. The server adds its timestamp, whether another client of the user has read
 * it, and the off-the-record (nosave) state.
 */
public class Message extends Packet {
    public enum Type { NORMAL, CHAT, GROUP_CHAT, HEADLINE, ERROR }

    private Type type = Type.NORMAL;
    private String body;
    private long timestamp;
    private boolean read;
    /**
     * Boxed so there are three states: null means the server said nothing, which hasNoSave
     * reports, while getNoSave turns null into false.
     */
    private Boolean noSave;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** The server's time of the message in ms, 0 when it gave none. */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean hasNoSave() {
        return noSave != null;
    }

    public boolean getNoSave() {
        return noSave != null && noSave;
    }

    public void setNoSave(boolean noSave) {
        this.noSave = noSave;
    }

    /** Whether the message came from the server; nothing here reads it. */
    public void setIsIncoming(boolean incoming) {
    }

    public String toXML() {
        StringBuilder buf = startXML("message");
        // NORMAL is the default and writes no type attribute; GROUP_CHAT becomes "groupchat" and
        // the others their lower-case name, so HEADLINE gives "headline".
        if (type != Type.NORMAL) {
            buf.append(" type=\"")
                    .append(type == Type.GROUP_CHAT ? "groupchat" : type.name().toLowerCase())
                    .append('"');
        }
        buf.append('>');
        if (body != null) {
            buf.append("<body>").append(StringUtils.escapeForXML(body)).append("</body>");
        }
        return buf.append(getExtensionsXML()).append("</message>").toString();
    }

    public ProtoBuf toProtoBuf() {
        ProtoBuf pb = newStanzaProtoBuf(GtalkCoreMessageTypes.MESSAGE_STANZA);
        // The enum position is sent: NORMAL 0, CHAT 1, GROUP_CHAT 2, HEADLINE 3, ERROR 4.
        pb.setInt(2, type.ordinal());
        if (body != null) {
            pb.setString(7, body);
        }
        addExtensionsTo(pb, 10);
        // Tag 11 is written only when the flag was set, so an unset flag is not sent as false.
        if (noSave != null) {
            pb.setBool(11, noSave);
        }
        if (getRmq2Id() != null) {
            pb.setString(13, getRmq2Id());
        }
        return pb;
    }
}
