/*
 * Accepts a packet whose id exactly equals the given one, case included; a null id given here
 * makes accept throw NullPointerException.
 */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/**
 * Accepts the packets with a packet id.
 */
public class PacketIDFilter implements PacketFilter {
    private final String packetID;

    public PacketIDFilter(String packetID) {
        this.packetID = packetID;
    }

    public boolean accept(Packet packet) {
        return packetID.equals(packet.getPacketID());
    }
}
