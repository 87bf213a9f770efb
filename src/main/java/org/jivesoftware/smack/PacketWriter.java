package org.jivesoftware.smack;

import com.google.android.gsf.gtalkservice.proto.MobileProtoBufStreamConfiguration;
import com.google.android.gsf.gtalkservice.proto.ProtoBufStreamSerializer;
import com.google.android.gsf.gtalkservice.proto.ProtoBufStreamSerializerImpl;
import com.google.android.gsf.gtalkservice.rmq.Rmq2Manager;
import com.google.common.io.protocol.ProtoBuf;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.DeflaterOutputStream;

import org.jivesoftware.smack.packet.LoginRequest;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.ProtoBufPacket;

/**
 * Writes the packets of a connection on its own thread, in the order they were sent: first the
 * version byte, then one frame per packet. With an Rmq2Manager each frame is stamped with the
 * RMQ2 stream ids as it is serialized.
 */
public class PacketWriter {
    private static final Packet END = new ProtoBufPacket(null);

    private final XMPPConnection connection;
    private final ProtoBufStreamSerializer serializer =
            new ProtoBufStreamSerializerImpl(new MobileProtoBufStreamConfiguration());
    private final LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>();
    private final Thread thread;
    private OutputStream out;
    private boolean done;

    PacketWriter(XMPPConnection connection, OutputStream out) {
        this.connection = connection;
        this.out = new BufferedOutputStream(out);
        thread = new Thread("Smack Packet Writer") {
            public void run() {
                writePackets();
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /** Queues the packet; throws IllegalStateException once the writer is shut down. */
    public synchronized void sendPacket(Packet packet) {
        if (done) {
            throw new IllegalStateException("Not connected to server.");
        }
        queue.add(packet);
    }

    /** Stops taking packets; the queued ones are still written, and then the last one. */
    synchronized void shutdown(Packet last) {
        if (!done) {
            done = true;
            if (last != null) {
                queue.add(last);
            }
            queue.add(END);
        }
    }

    /** Waits up to the timeout in ms for the queued packets to be written. */
    void waitForDrain(long timeout) {
        try {
            thread.join(timeout);
        } catch (InterruptedException e) {
            // the caller goes on closing
        }
    }

    private void writePackets() {
        try {
            out.write(MobileProtoBufStreamConfiguration.VERSION);
            out.flush();
            for (Packet packet = queue.take(); packet != END; packet = queue.take()) {
                writePacket(packet);
            }
        } catch (Exception e) {
            connection.closeOnError(e);
        }
    }

    private void writePacket(Packet packet) throws Exception {
        Rmq2Manager rmq2Manager = connection.getRmq2Manager();
        byte[] frame;
        if (rmq2Manager != null) {
            frame = rmq2Manager.serializePacketAsProtoBuf(serializer, packet);
        } else {
            ProtoBuf protoBuf = packet.toProtoBuf();
            frame = protoBuf != null ? serializer.serialize(protoBuf) : null;
        }
        if (frame != null) {
            out.write(frame);
            out.flush();
            connection.packetWritten();
        }
        // Both sides deflate what follows a login that asked for compression.
        if (packet instanceof LoginRequest
                && connection.getConnectionConfiguration().isCompressionEnabled()) {
            out = new DeflaterOutputStream(out, true);
        }
    }
}
