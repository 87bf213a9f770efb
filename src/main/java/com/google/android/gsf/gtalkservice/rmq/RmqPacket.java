package com.google.android.gsf.gtalkservice.rmq;

import com.google.android.gsf.gtalkservice.proto.MobileProtoBufStreamConfiguration;
import com.google.common.io.protocol.ProtoBuf;

import java.io.IOException;

import org.jivesoftware.smack.packet.Packet;

/**
 * A packet as the reliable queue keeps it: its rmq id and the frame tag and bytes of its
 * message. Each toProtoBuf() gives a fresh copy of that message, for the writer to stamp.
 */
public class RmqPacket extends Packet {
    private static final MobileProtoBufStreamConfiguration sConfig =
            new MobileProtoBufStreamConfiguration();

    /** Null for a packet read back from the store. */
    private final Packet mPacket;
    private final byte mTag;
    private final byte[] mBytes;

    public RmqPacket(Packet packet, long rmqId, byte tag, byte[] bytes) {
        mPacket = packet;
        mTag = tag;
        mBytes = bytes;
        setRmqId(rmqId);
        setRmq2Id(String.valueOf(rmqId));
        if (packet != null) {
            setPacketID(packet.getPacketID());
        }
    }

    public byte getTag() {
        return mTag;
    }

    public byte[] getBytes() {
        return mBytes;
    }

    @Override
    public ProtoBuf toProtoBuf() {
        try {
            return new ProtoBuf(sConfig.getType(mTag)).parse(mBytes);
        } catch (IOException e) {
            throw new IllegalStateException("bad stored packet " + getRmqId(), e);
        }
    }

    @Override
    public String toXML() {
        return mPacket != null ? mPacket.toXML() : "<rmq-packet id=\"" + getRmqId() + "\"/>";
    }
}
