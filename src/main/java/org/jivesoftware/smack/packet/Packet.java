package org.jivesoftware.smack.packet;

import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Base class of everything sent or received on the chat stream. Besides the XMPP addressing it
 * carries the account it belongs to and the reliable-delivery ids: the RMQ1 id, the RMQ2
 * persistent id and the stream ids that Rmq2Manager stamps.
 */
public abstract class Packet {
    private static final String ID_PREFIX = Long.toString(new Random().nextInt(0x1000000), 36) + "-";
    private static long sNextId = 0;

    private String packetID;
    private String to;
    private String from;
    private XMPPError error;
    private long accountId;
    private long rmqId;
    private String rmq2Id;
    private int streamId;
    /** -1 while the packet acks no stream id. */
    private int lastStreamId = -1;
    private final List<PacketExtension> extensions = new ArrayList<PacketExtension>();

    private static synchronized String nextID() {
        return ID_PREFIX + sNextId++;
    }

    /** A new id is made the first time one is asked for. */
    public String getPacketID() {
        if (packetID == null) {
            packetID = nextID();
        }
        return packetID;
    }

    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public XMPPError getError() {
        return error;
    }

    public void setError(XMPPError error) {
        this.error = error;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getRmqId() {
        return rmqId;
    }

    public void setRmqId(long rmqId) {
        this.rmqId = rmqId;
    }

    public String getRmq2Id() {
        return rmq2Id;
    }

    public void setRmq2Id(String rmq2Id) {
        this.rmq2Id = rmq2Id;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public int getLastStreamId() {
        return lastStreamId;
    }

    public void setLastStreamId(int lastStreamId) {
        this.lastStreamId = lastStreamId;
    }

    public Iterator<PacketExtension> getExtensions() {
        return extensions.iterator();
    }

    public PacketExtension getExtension(String elementName, String namespace) {
        for (PacketExtension extension : extensions) {
            if (elementName.equals(extension.getElementName())
                    && namespace.equals(extension.getNamespace())) {
                return extension;
            }
        }
        return null;
    }

    public void addExtension(PacketExtension extension) {
        extensions.add(extension);
    }

    public abstract String toXML();

    /** The message this packet is on the stream; null for a packet that is never sent. */
    public ProtoBuf toProtoBuf() {
        return null;
    }

    public String toLogString() {
        return getClass().getSimpleName() + " id=" + getPacketID() + " from=" + from + " to=" + to
                + (rmq2Id != null ? " rmq2Id=" + rmq2Id + " streamId=" + streamId : "");
    }

    /** The stanza fields: 1 rmq id, 3 id, 4 from, 5 to, 6 error (see GtalkCoreMessageTypes). */
    protected ProtoBuf newStanzaProtoBuf(ProtoBufType type) {
        ProtoBuf pb = new ProtoBuf(type);
        if (rmqId > 0) {
            pb.setLong(1, rmqId);
        }
        pb.setString(3, getPacketID());
        if (from != null) {
            pb.setString(4, from);
        }
        if (to != null) {
            pb.setString(5, to);
        }
        if (error != null) {
            pb.setProtoBuf(6, error.toProtoBuf());
        }
        return pb;
    }

    /** Adds each extension under the tag, as the EXTENSION message it makes. */
    protected void addExtensionsTo(ProtoBuf pb, int tag) {
        for (PacketExtension extension : extensions) {
            ProtoBuf ext = extension.toProtoBuf();
            if (ext != null) {
                pb.addProtoBuf(tag, ext);
            }
        }
    }

    /** The opening tag of a stanza with its addressing attributes, left open for more. */
    protected StringBuilder startXML(String element) {
        StringBuilder buf = new StringBuilder("<").append(element);
        buf.append(" id=\"").append(StringUtils.escapeForXML(getPacketID())).append('"');
        if (to != null) {
            buf.append(" to=\"").append(StringUtils.escapeForXML(to)).append('"');
        }
        if (from != null) {
            buf.append(" from=\"").append(StringUtils.escapeForXML(from)).append('"');
        }
        return buf;
    }

    /** The extensions and the error of the stanza, as XML. */
    protected String getExtensionsXML() {
        StringBuilder buf = new StringBuilder();
        for (PacketExtension extension : extensions) {
            buf.append(extension.toXML());
        }
        if (error != null) {
            buf.append(error.toXML());
        }
        return buf.toString();
    }
}
