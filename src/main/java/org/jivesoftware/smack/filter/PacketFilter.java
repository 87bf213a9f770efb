package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/**
 * Picks the packets a listener or collector takes.
 */
public interface PacketFilter {
    boolean accept(Packet packet);
}
