/*
 * Runs one protobuf-framed chat stream on two threads. connect() gets a socket from the
 * overridable createSocket(), hands its output to a PacketWriter thread and starts a reader
 * thread; login() then runs ProtoBufAuthentication. The reader checks the version byte and parses
 * frames until end of stream or CLOSE, switching to inflation after a login response when
 * compression is enabled. Each frame is stamped, reported to the heartbeat alarm and RMQ managers,
 * and then either handled as a control frame or passed to collectors and listeners. The
 * synchronized shutdown() flips connected once, so whichever of close, closeOnError or the end of
 * the stream gets there first is the only path that notifies connection listeners.
 */
package org.jivesoftware.smack;

import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gsf.gtalkservice.GTalkHeartbeatAlarm;
import com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gsf.gtalkservice.proto.MobileProtoBufStreamConfiguration;
import com.google.android.gsf.gtalkservice.proto.ProtoBufStreamException;
import com.google.android.gsf.gtalkservice.proto.ProtoBufStreamParser;
import com.google.android.gsf.gtalkservice.rmq.Rmq2Manager;
import com.google.android.gsf.gtalkservice.rmq.RmqManager;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.InflaterInputStream;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.HeartbeatConfig;
import org.jivesoftware.smack.packet.HeartbeatStat;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.ProtoBufPacket;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.util.PacketParserUtils;

/**
 * A connection to the chat server over the protobuf-framed stream (see GtalkCoreMessageTypes).
 * connect() opens the socket and starts the reader and writer; login() authenticates. Every
 * frame from the server proves the connection alive to the heartbeat alarm, goes through the
 * reliable-delivery managers, and then to the collectors and listeners whose filters take it;
 * heartbeat pings are answered. Listeners learn of the end of the connection with the local
 * connection id.
 */
public class XMPPConnection {
    /** The protocol version; version 1 spoke XML. */
    public static final int CURRENT_VERSION = MobileProtoBufStreamConfiguration.VERSION;

    private static final String TAG = "Smack";

    /**
     * Pairs a listener with its filter; a null filter lets every packet through.
     */
    private static class ListenerWrapper {
        final PacketListener listener;
        final PacketFilter filter;

        ListenerWrapper(PacketListener listener, PacketFilter filter) {
            this.listener = listener;
            this.filter = filter;
        }
    }

    /**
     * Protected so that a subclass's createSocket() can open its own kind of socket to the same
     * endpoint.
     */
    protected final String host;
    protected final int port;
    private final String serviceName;
    private final ConnectionConfiguration configuration = new ConnectionConfiguration();
    /**
     * Copy-on-write lists let the reader thread iterate while other threads add or remove entries;
     * each iteration sees a snapshot, so a collector cancelled during dispatch may still get the
     * current packet.
     */
    private final List<ConnectionListener> connectionListeners =
            new CopyOnWriteArrayList<ConnectionListener>();
    private final List<ListenerWrapper> listeners = new CopyOnWriteArrayList<ListenerWrapper>();
    private final List<PacketCollector> collectors = new CopyOnWriteArrayList<PacketCollector>();

    private Socket socket;
    PacketWriter packetWriter;
    /**
     * Volatile because sendPacket reads it from any thread without a lock, while shutdown() writes
     * it under the lock.
     */
    private volatile boolean connected;
    private String user;
    private HeartbeatConfig heartbeatConfig;
    private long accountId;
    private int localConnectionId;
    /**
     * Written by the reader and writer threads, read by the getters and dump().
     */
    private volatile long lastActivityFromServer;
    private volatile long lastActivityToServer;
    /**
     * Callers copy these into a local before the null check, so a concurrent set to null cannot
     * land between the check and the call.
     */
    private volatile GTalkHeartbeatAlarm heartbeatAlarm;
    private volatile Rmq2Manager rmq2Manager;
    private volatile RmqManager rmqManager;
    private PowerManager.WakeLock wakeLock;

    public XMPPConnection(String host, int port, String serviceName) {
        this.host = host;
        this.port = port;
        this.serviceName = serviceName;
    }

    protected Socket createSocket() throws IOException {
        return new Socket(host, port);
    }

    /**
     * Opens the stream. An unknown host or another I/O failure comes as the wrapped throwable.
     */
    public void connect() throws XMPPException {
        try {
            // The writer is created before connected is set, so sendPacket never finds connected
            // true with a null writer. The reader starts last, so if it fails, shutdown() finds
            // connected true and notifies.
            socket = createSocket();
            final InputStream in = socket.getInputStream();
            packetWriter = new PacketWriter(this, socket.getOutputStream());
            connected = true;
            Thread reader = new Thread("Smack Packet Reader") {
                public void run() {
                    readPackets(in);
                }
            };
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            // The socket may still be null here if createSocket threw; closeSocket() allows for
            // that. connected stays false.
            closeSocket();
            throw new XMPPException(e);
        }
    }

    /**
     * Logs in with the account's token and keeps the JID and heartbeat config the server
     * answers with. The account id goes with the login; set it first.
     */
    public void login(String username, String authToken, String resource, String deviceId,
            boolean useRmq, long lastRmqId, boolean useRmq2, List<String> s2dIds,
            boolean useAndroidId, int compress, boolean adaptiveHeartbeat,
            HeartbeatStat heartbeatStat, Map<String, String> settings) throws XMPPException {
        ProtoBufAuthentication auth = new ProtoBufAuthentication(this, useAndroidId, deviceId,
                useRmq, lastRmqId, useRmq2, accountId, s2dIds, compress, adaptiveHeartbeat,
                heartbeatStat, settings);
        // user and heartbeatConfig change only if authenticate returns normally.
        user = auth.authenticate(username, authToken, resource);
        heartbeatConfig = auth.getHeartbeatConfig();
    }

    /** Sends CLOSE, waits a moment for the queued packets to go out, and closes. */
    public void close(boolean notifyListeners) {
        // packetWriter is null before connect(). CLOSE is queued behind any pending packets, and
        // waitForDrain joins the writer for up to 1000 ms. The later shutdown() call to
        // packetWriter.shutdown(null) does nothing, because the writer is already done.
        if (packetWriter != null) {
            packetWriter.shutdown(new ProtoBufPacket(GtalkCoreMessageTypes.CLOSE));
            packetWriter.waitForDrain(1000);
        }
        if (shutdown() && notifyListeners) {
            for (ConnectionListener listener : connectionListeners) {
                listener.connectionClosed(localConnectionId);
            }
        }
    }

    /** Drops the connection at once, telling the listeners of the error. */
    public void resetConnection(IOException e) {
        // Goes through closeOnError, so listeners get connectionClosedOnError carrying this
        // exception rather than connectionClosed.
        closeOnError(e);
    }

    void closeOnError(Exception e) {
        // Both threads may fail on the same broken socket; only the call that actually shuts down
        // logs and notifies.
        if (shutdown()) {
            Log.w(TAG, "connection " + localConnectionId + " closed on error: " + e);
            for (ConnectionListener listener : connectionListeners) {
                listener.connectionClosedOnError(localConnectionId, e);
            }
        }
    }

    /** True if this call ended the connection. */
    private synchronized boolean shutdown() {
        // Runs under the lock, so checking and clearing connected is atomic. Queuing END lets the
        // writer thread exit. Closing the socket makes the reader's blocked read fail, and that
        // later closeOnError then finds connected false.
        if (!connected) {
            return false;
        }
        connected = false;
        packetWriter.shutdown(null);
        closeSocket();
        return true;
    }

    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // closed anyway
        }
    }

    public void sendHeartbeat() {
        // Goes through sendPacket, so it throws IllegalStateException once the connection is down.
        sendPacket(new ProtoBufPacket(GtalkCoreMessageTypes.HEARTBEAT_PING));
    }

    /** Queues the packet; throws IllegalStateException when not connected. */
    public void sendPacket(Packet packet) {
        // The writer checks its own done flag again, so a shutdown that lands between these two
        // lines still throws rather than queuing silently.
        if (!connected) {
            throw new IllegalStateException("Not connected to server.");
        }
        packetWriter.sendPacket(packet);
    }

    /**
     * Called on the writer thread after each frame is flushed.
     */
    void packetWritten() {
        lastActivityToServer = SystemClock.elapsedRealtime();
        GTalkHeartbeatAlarm alarm = heartbeatAlarm;
        if (alarm != null) {
            alarm.markPacketTransmission();
        }
    }

    private void readPackets(InputStream in) {
        try {
            in = new BufferedInputStream(in);
            // read() returns -1 on a stream that closes at once, which fails this check and ends
            // the connection through closeOnError.
            int version = in.read();
            if (version != CURRENT_VERSION) {
                throw new ProtoBufStreamException("unsupported protocol version " + version);
            }
            ProtoBufStreamParser parser =
                    new ProtoBufStreamParser(new MobileProtoBufStreamConfiguration());
            // A null from parse() ends the loop and is treated as the server closing the stream.
            for (ProtoBuf protoBuf = parser.parse(in); protoBuf != null; protoBuf = parser.parse(in)) {
                ProtoBufType type = protoBuf.getType();
                // Types are compared by identity. A stream error becomes an XMPPException, so
                // listeners get connectionClosedOnError with a StreamError built from fields 1 and
                // 2 when present.
                if (type == GtalkCoreMessageTypes.STREAM_ERROR_STANZA) {
                    throw new XMPPException(new StreamError(
                            protoBuf.has(1) ? protoBuf.getString(1) : null,
                            protoBuf.has(2) ? protoBuf.getString(2) : null));
                }
                // The wake lock is held only while one frame is handled; finally releases it even
                // if processing throws, and that exception ends the read loop.
                if (wakeLock != null) {
                    wakeLock.acquire();
                }
                try {
                    processFrame(PacketParserUtils.parsePacket(protoBuf));
                } finally {
                    if (wakeLock != null) {
                        wakeLock.release();
                    }
                }
                // CLOSE is still dispatched before the loop stops.
                if (type == GtalkCoreMessageTypes.CLOSE) {
                    break;
                }
                // Mirrors the writer, which starts deflating after it sends a LoginRequest.
                // Wrapping the buffered stream means frames after the login response are inflated:
                // the version byte and frames up to LOGIN_RESPONSE are plain, and the rest are
                // compressed.
                if (type == GtalkCoreMessageTypes.LOGIN_RESPONSE
                        && configuration.isCompressionEnabled()) {
                    in = new InflaterInputStream(in);
                }
            }
            // the server ended the stream
            if (shutdown()) {
                // Reached on end of stream or CLOSE; if close() already shut down, shutdown()
                // returns false and nobody is notified twice.
                for (ConnectionListener listener : connectionListeners) {
                    listener.connectionClosed(localConnectionId);
                }
            }
        } catch (Exception e) {
            closeOnError(e);
        }
    }

    private void processFrame(Packet packet) {
        // Stamped before any dispatch, so every frame counts as server activity, control frames
        // included.
        lastActivityFromServer = SystemClock.elapsedRealtime();
        packet.setAccountId(accountId);
        GTalkHeartbeatAlarm alarm = heartbeatAlarm;
        if (alarm != null) {
            alarm.markPacketReception();
        }
        Rmq2Manager rmq2 = rmq2Manager;
        // Both managers see every frame, control frames included, before any filtering.
        if (rmq2 != null) {
            rmq2.processS2dMessage(packet);
        }
        RmqManager rmq = rmqManager;
        if (rmq != null) {
            rmq.processS2dMessage(packet);
        }
        // ProtoBufPacket frames are handled here and never reach collectors or listeners. Only a
        // HEARTBEAT_PING gets a reply; if the connection is already down, sendPacket throws and
        // the read loop ends.
        if (packet instanceof ProtoBufPacket) {
            if (((ProtoBufPacket) packet).getType() == GtalkCoreMessageTypes.HEARTBEAT_PING) {
                sendPacket(new ProtoBufPacket(GtalkCoreMessageTypes.HEARTBEAT_ACK));
            }
            return;
        }
        // Collectors see the packet before listeners; each collector applies its own filter.
        for (PacketCollector collector : collectors) {
            collector.processPacket(packet);
        }
        for (ListenerWrapper wrapper : listeners) {
            if (wrapper.filter == null || wrapper.filter.accept(packet)) {
                // A listener's RuntimeException is logged and swallowed, so one listener cannot
                // end the connection or starve the ones after it.
                try {
                    wrapper.listener.processPacket(packet);
                } catch (RuntimeException e) {
                    Log.e(TAG, "packet listener failed on " + packet.toLogString(), e);
                }
            }
        }
    }

    /**
     * The collector gets packets from now until cancel() removes it.
     */
    public PacketCollector createPacketCollector(PacketFilter filter) {
        PacketCollector collector = new PacketCollector(this, filter);
        collectors.add(collector);
        return collector;
    }

    void removePacketCollector(PacketCollector collector) {
        collectors.remove(collector);
    }

    public void addPacketListener(PacketListener listener, PacketFilter filter) {
        listeners.add(new ListenerWrapper(listener, filter));
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public boolean isConnected() {
        return connected;
    }

    /** The full JID the server gave at login. */
    public String getUser() {
        return user;
    }

    public String getServiceName() {
        return serviceName;
    }

    public InetAddress getInetAddress() {
        // Null before connect() has created a socket.
        return socket != null ? socket.getInetAddress() : null;
    }

    public String getHostIpAddress() {
        InetAddress address = getInetAddress();
        return address != null ? address.getHostAddress() : null;
    }

    /** SystemClock.elapsedRealtime() of the last frame read, 0 before any. */
    public long getLastActivityFromServerTime() {
        return lastActivityFromServer;
    }

    /** SystemClock.elapsedRealtime() of the last frame written, 0 before any. */
    public long getLastActivityToServerTime() {
        return lastActivityToServer;
    }

    public int getLocalConnectionId() {
        return localConnectionId;
    }

    public void setLocalConnectionId(int localConnectionId) {
        // Reported to connection listeners on close; set it before connecting so callbacks carry
        // the right id.
        this.localConnectionId = localConnectionId;
    }

    /** The account the connection logs in and every packet it reads is stamped with. */
    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public ConnectionConfiguration getConnectionConfiguration() {
        return configuration;
    }

    public HeartbeatConfig getHeartbeatConfig() {
        return heartbeatConfig;
    }

    public void setHeartbeatAlarm(GTalkHeartbeatAlarm heartbeatAlarm) {
        this.heartbeatAlarm = heartbeatAlarm;
    }

    Rmq2Manager getRmq2Manager() {
        return rmq2Manager;
    }

    public void setRmq2Manager(Rmq2Manager rmq2Manager) {
        // The writer reads this for every frame, so a change affects RMQ2 stamping from the next
        // frame written.
        this.rmq2Manager = rmq2Manager;
    }

    public void setRmqManager(RmqManager rmqManager) {
        this.rmqManager = rmqManager;
    }

    /** Held while each frame from the server is handled. */
    public void setWakeLock(PowerManager.WakeLock wakeLock) {
        this.wakeLock = wakeLock;
    }

    public void dump(PrintWriter pw) {
        // Ages are whole seconds by integer division: now 125400 and last 120000 print "5s ago".
        // Before any frame the timestamp is 0, so the age shown is time since boot.
        long now = SystemClock.elapsedRealtime();
        pw.println("XMPPConnection " + localConnectionId + ": " + host + ":" + port + " ("
                + getHostIpAddress() + "), connected=" + connected + ", user=" + user);
        pw.println("  last from server " + (now - lastActivityFromServer) / 1000
                + "s ago, last to server " + (now - lastActivityToServer) / 1000 + "s ago");
        pw.println("  " + listeners.size() + " packet listeners, " + collectors.size()
                + " collectors");
    }
}
