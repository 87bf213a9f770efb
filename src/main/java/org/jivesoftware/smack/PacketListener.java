package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

/**
 * Receives the packets of a connection that pass its filter.
 */
public interface PacketListener {
    void processPacket(Packet packet);
}
