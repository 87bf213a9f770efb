package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/**
 * Accepts the packets of a class or its subclasses.
 */
public class PacketTypeFilter implements PacketFilter {
    private final Class<?> packetType;

    public PacketTypeFilter(Class<?> packetType) {
        this.packetType = packetType;
    }

    public boolean accept(Packet packet) {
        return packetType.isInstance(packet);
    }
}
