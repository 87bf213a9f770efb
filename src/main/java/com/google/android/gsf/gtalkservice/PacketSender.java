package com.google.android.gsf.gtalkservice;

import org.jivesoftware.smack.packet.Packet;

/**
 * Sends a packet over the current chat connection, without the reliable queue.
 */
public interface PacketSender {
    /** False when there is no connection to send on. */
    boolean sendPacketOverMcsConnection(Packet packet);

    /** The account whose packets these are; the reliable queues keep each account's apart. */
    long getAccountId();
}
