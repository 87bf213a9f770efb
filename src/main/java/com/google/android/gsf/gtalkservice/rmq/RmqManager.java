package com.google.android.gsf.gtalkservice.rmq;

import android.content.ContentResolver;
import android.util.Log;

import com.google.android.gsf.gtalkservice.PacketSender;
import com.google.android.gsf.gtalkservice.extensions.RmqAck;
import com.google.android.gsf.gtalkservice.extensions.RmqLastIdReceived;
import com.google.android.gsf.gtalkservice.proto.MobileProtoBufStreamConfiguration;
import com.google.common.io.protocol.ProtoBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;

/**
 * Version 1 of the reliable message queue. Sent packets carry an rmq id and stay queued until
 * the server acks their id (stanza-ack); what follows the last id the server says it received
 * (last-stanza) is sent again. The last rmq id received from the server is stored, acked every
 * acking interval, and given at each login.
 */
public class RmqManager {
    private final PacketSender mPacketSender;
    private final RmqServer2DeviceIdStore mS2dIdStore;
    private final ReliableMessageQueue mMessageQueue;
    private final MobileProtoBufStreamConfiguration mProtobufConfig =
            new MobileProtoBufStreamConfiguration();
    private int mAckingInterval = 1;
    private int mUnackedCount;

    public RmqManager(PacketSender packetSender, ContentResolver cr) {
        mPacketSender = packetSender;
        mS2dIdStore = new RmqServer2DeviceIdStoreImpl(cr);
        mMessageQueue = new PersistentMessageQueue(cr, packetSender.getAccountId());
    }

    public void initConnection(XMPPConnection connection) {
        mUnackedCount = 0;
    }

    public void setAckingInterval(int ackingInterval) {
        mAckingInterval = ackingInterval;
    }

    public long getLastReceivedRmqIdFromServer() {
        return mS2dIdStore.getLastReceivedRmqIdFromServer();
    }

    public boolean send(Packet packet) {
        long rmqId = mMessageQueue.getNextRmqId();
        packet.setRmqId(rmqId);
        try {
            ProtoBuf protoBuf = packet.toProtoBuf();
            mMessageQueue.enqueueMessage(rmqId, new RmqPacket(packet, rmqId,
                    mProtobufConfig.getTag(protoBuf.getType()), protoBuf.toByteArray()));
        } catch (IOException e) {
            Log.e("Rmq", "send: cannot queue " + packet.toLogString(), e);
            return false;
        }
        return mPacketSender.sendPacketOverMcsConnection(packet);
    }

    /** Called for every packet from the server. */
    public void processS2dMessage(Packet packet) {
        if (packet instanceof RmqAck) {
            removeUpTo(((RmqAck) packet).getRmqId(), false);
        } else if (packet instanceof RmqLastIdReceived) {
            removeUpTo(((RmqLastIdReceived) packet).getRmqId(), true);
        }
        long rmqId = packet.getRmqId();
        if (rmqId > 0) {
            mS2dIdStore.setLastReceivedRmqIdFromServer(rmqId);
            if (++mUnackedCount >= mAckingInterval) {
                mUnackedCount = 0;
                mPacketSender.sendPacketOverMcsConnection(new RmqAck(rmqId));
            }
        }
    }

    /** Drops the queued packets up to the id, and sends the others again if asked. */
    private void removeUpTo(long rmqId, boolean resendOthers) {
        List<String> acked = new ArrayList<String>();
        List<Packet> others = new ArrayList<Packet>();
        RmqPacketList packets = mMessageQueue.getRmq2Packets();
        try {
            for (int i = 0; i < packets.size(); i++) {
                Packet queued = packets.getPacketAt(i);
                if (queued.getRmqId() <= rmqId) {
                    acked.add(queued.getRmq2Id());
                } else {
                    others.add(queued);
                }
            }
        } finally {
            packets.close();
        }
        mMessageQueue.removeMessagesByRmq2Ids(acked);
        if (resendOthers) {
            for (Packet queued : others) {
                mPacketSender.sendPacketOverMcsConnection(queued);
            }
        }
    }
}
