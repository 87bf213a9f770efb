package com.google.android.gsf.gtalkservice.rmq;

import java.util.List;

/**
 * Keeps the packets sent to the server until it acks them.
 */
public interface ReliableMessageQueue {
    /** A new rmq id, greater than all ids given before. */
    long getNextRmqId();

    void enqueueMessage(long rmqId, RmqPacket packet);

    /** The queued packets, oldest first; close the list after use. */
    RmqPacketList getRmq2Packets();

    void removeMessagesByRmq2Ids(List<String> rmq2Ids);
}
