package org.jivesoftware.smack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * Keeps the packets of a connection that pass a filter until they are asked for.
 */
public class PacketCollector {
    private final XMPPConnection connection;
    private final PacketFilter filter;
    private final LinkedBlockingQueue<Packet> results = new LinkedBlockingQueue<Packet>();

    PacketCollector(XMPPConnection connection, PacketFilter filter) {
        this.connection = connection;
        this.filter = filter;
    }

    /** The next packet, waiting up to the timeout in ms; null if none came. */
    public Packet nextResult(long timeout) {
        try {
            return results.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /** Stops collecting. */
    public void cancel() {
        connection.removePacketCollector(this);
    }

    void processPacket(Packet packet) {
        if (filter == null || filter.accept(packet)) {
            results.add(packet);
        }
    }
}
