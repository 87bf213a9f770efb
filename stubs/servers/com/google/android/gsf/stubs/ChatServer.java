/*
 * Stand-in for the mobile chat server the chat connection logs in to, for the tests and the start:
 * a small working replacement over TLS on 127.0.0.1, port chosen at run time, speaking the
 * library's stream (GtalkCoreMessageTypes frames, deflated after the login if asked). It checks
 * login tokens with the predicate it is given, keeps each account's roster and subscriptions,
 * sends presence between contacts, routes messages between accounts (kept until the receiver is
 * available), answers heartbeats and the IQs sent after login, counts the RMQ2 stream ids both
 * ways (its last one received on each frame, a selective-ack for each persistent id, and at login
 * one of all it holds), acks RMQ1 rmq ids (stanza-ack, and last-stanza at login), makes the
 * shared status and the vCard photo's hash part of the presence contacts see, serves group chat
 * rooms (join, invite, decline, messages, leave), carries out the HTTP requests tunnelled to it
 * and pushes data messages to connected devices.
 *
 * The app finds it through settings() (gtalk_hostname, gtalk_secure_port). Under Robolectric the
 * platform's SSLCertificateSocketFactory casts its sockets to Android's own TLS class, which the
 * JVM lacks: register the shadow @Config(shadows = ChatServer.DeviceSocketFactory.class), whose
 * sockets are the JVM's, trust this server's certificate (made at start) and check the host name.
 */
package com.google.android.gsf.stubs;

import static com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes.*;

import android.net.SSLCertificateSocketFactory;

import com.google.android.gsf.gtalkservice.extensions.OtrQuery;
import com.google.android.gsf.gtalkservice.extensions.OtrQueryProvider;
import com.google.android.gsf.gtalkservice.extensions.RmqAck;
import com.google.android.gsf.gtalkservice.extensions.RmqLastIdReceived;
import com.google.android.gsf.gtalkservice.extensions.SelectiveAck;
import com.google.android.gsf.gtalkservice.extensions.SharedStatus;
import com.google.android.gsf.gtalkservice.extensions.SharedStatusProvider;
import com.google.android.gsf.gtalkservice.proto.MobileProtoBufStreamConfiguration;
import com.google.android.gsf.gtalkservice.proto.ProtoBufStreamParser;
import com.google.android.gsf.gtalkservice.proto.ProtoBufStreamSerializerImpl;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.jivesoftware.smack.packet.BatchPresence;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

@SuppressWarnings("deprecation") // bcprov's certificate generator
public final class ChatServer implements Closeable {

    /** The device's TLS socket factory under Robolectric, trusting the stand-in's certificate. */
    @Implements(SSLCertificateSocketFactory.class)
    public static class DeviceSocketFactory {
        @Implementation
        protected Socket createSocket(String host, int port) throws IOException {
            SSLSocket socket = (SSLSocket) tls()[1].getSocketFactory().createSocket(host, port);
            SSLParameters parameters = socket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
            return socket;
        }
    }

    /** The tags of the persistent id (0: none) and of the last stream id received, by frame. */
    private static final Map<ProtoBufType, int[]> RMQ2 = Map.of(HEARTBEAT_PING, new int[] {0, 2},
            HEARTBEAT_ACK, new int[] {0, 2}, LOGIN_REQUEST, new int[] {0, 0},
            LOGIN_RESPONSE, new int[] {0, 6}, IQ_STANZA, new int[] {8, 10},
            MESSAGE_STANZA, new int[] {13, 15}, PRESENCE_STANZA, new int[] {13, 15},
            DATA_MESSAGE_STANZA, new int[] {9, 11}, HTTP_REQUEST, new int[] {4, 6},
            HTTP_RESPONSE, new int[] {0, 6});
    private static final MobileProtoBufStreamConfiguration FRAMES =
            new MobileProtoBufStreamConfiguration();
    /** A contact's subscription: NONE, TO (we see it), FROM (it sees us) or BOTH. */
    private static final int TO = 1, FROM = 2;
    /** Group chat rooms' domain, and the namespace of their invites and declines. */
    private static final String ROOMS = "@groupchat.google.com";
    private static final String MUC_USER = "http://jabber.org/protocol/muc#user";
    private static SSLContext[] sTls;

    private static final class Contact {
        String name;
        int subscription;
        boolean asked;
        RosterPacket.Item.G_STATUS status = RosterPacket.Item.G_STATUS.DEFAULT;
    }

    /** What the server keeps for an account. */
    private static final class User {
        final Map<String, Contact> roster = new LinkedHashMap<>();
        int rosterVersion;
        /** Stanzas kept until the account is available. */
        final List<ProtoBuf> offline = new ArrayList<>();
        final Set<String> persistentIds = new HashSet<>();
        /** The last RMQ1 id received. */
        long rmqId;
        final Map<String, Boolean> offTheRecord = new LinkedHashMap<>();
        String vCard = "<vCard xmlns=\"vcard-temp\"/>";
        String sharedStatus = "<show>default</show><invisible value=\"false\"/>";
        /** The hash of the vCard's photo, stamped on the account's presence. */
        String avatarHash;
        Session session;
    }

    private final BiPredicate<String, String> mTokens;
    private final SSLServerSocket mServer;
    private final List<Session> mSessions = new ArrayList<>();
    private final Map<String, User> mUsers = new HashMap<>();
    /** Group chat rooms: each occupant's session and its presence from room/nick. */
    private final Map<String, Map<Session, ProtoBuf>> mRooms = new HashMap<>();
    private final List<String> mSeen = new ArrayList<>();
    private final List<String> mAcked = new ArrayList<>();
    private int mNextId;

    /** Starts listening; {@code tokens} tells whether a login token is good for an account. */
    public ChatServer(BiPredicate<String, String> tokens) throws IOException {
        mTokens = tokens;
        mServer = (SSLServerSocket) tls()[0].getServerSocketFactory()
                .createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Session session = new Session(mServer.accept());
                    synchronized (this) {
                        mSessions.add(session);
                    }
                    session.start();
                }
            } catch (IOException e) {
                // closed
            }
        }, "ChatServer");
        accept.setDaemon(true);
        accept.start();
    }

    /** The server's and the device's TLS contexts, over one self-signed certificate. */
    private static synchronized SSLContext[] tls() {
        if (sTls == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(256);
                KeyPair keys = generator.generateKeyPair();
                X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
                X500Principal name = new X500Principal("CN=127.0.0.1");
                long now = System.currentTimeMillis();
                certificate.setSerialNumber(BigInteger.valueOf(now));
                certificate.setIssuerDN(name);
                certificate.setSubjectDN(name);
                certificate.setNotBefore(new Date(now - 86_400_000L));
                certificate.setNotAfter(new Date(now + 86_400_000L));
                certificate.setPublicKey(keys.getPublic());
                certificate.setSignatureAlgorithm("SHA256withECDSA");
                certificate.addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(null, null);
                store.setKeyEntry("chat", keys.getPrivate(), new char[0],
                        new Certificate[] {certificate.generate(keys.getPrivate())});
                KeyManagerFactory keyManagers =
                        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(store, new char[0]);
                TrustManagerFactory trustManagers =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(store);
                sTls = new SSLContext[] {SSLContext.getInstance("TLS"), SSLContext.getInstance("TLS")};
                sTls[0].init(keyManagers.getKeyManagers(), null, null);
                sTls[1].init(null, trustManagers.getTrustManagers(), null);
            } catch (GeneralSecurityException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sTls;
    }

    public int port() {
        return mServer.getLocalPort();
    }

    /** The settings that point the app at this server. */
    public String[] settings() {
        return new String[] {"gtalk_hostname", "127.0.0.1", "gtalk_secure_port", String.valueOf(port())};
    }

    /** Makes two accounts contacts that see each other, as an accepted subscription does. */
    public synchronized void befriend(String account, String other) {
        setSubscription(account, other, TO | FROM, 0);
        setSubscription(other, account, TO | FROM, 0);
    }

    /** Pushes a data message for an app (category: its package); false if the account is not logged in. */
    public synchronized boolean pushDataMessage(String account, String category, Map<String, String> data) {
        ProtoBuf message = new ProtoBuf(DATA_MESSAGE_STANZA);
        String id = "push-" + ++mNextId;
        message.setString(3, id);
        message.setString(4, "google.com");
        message.setString(5, account);
        message.setString(7, category);
        message.setString(9, id);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            ProtoBuf appData = new ProtoBuf(APP_DATA);
            appData.setString(1, entry.getKey());
            appData.setString(2, entry.getValue());
            message.addProtoBuf(13, appData);
        }
        Session session = user(account).session;
        if (session != null) {
            session.send(message);
        }
        return session != null;
    }

    /** Drops every connection at once, as a network failure does. */
    public synchronized void dropConnections() {
        for (Session session : new ArrayList<>(mSessions)) {
            session.end();
        }
    }

    /** The full JID the account is logged in with, or null. */
    public synchronized String jid(String account) {
        Session session = user(account).session;
        return session != null ? session.jid : null;
    }

    /**
     * What the server received, a line a frame: "a@x.com: login", "a@x.com: login refused",
     * "a@x.com: message to b@x.com: hi", "a@x.com: iq set query jabber:iq:roster", ...
     */
    public synchronized List<String> seen() {
        return new ArrayList<>(mSeen);
    }

    /** The persistent ids of the device's frames that the server acked, in order. */
    public synchronized List<String> acked() {
        return new ArrayList<>(mAcked);
    }

    public void close() {
        try {
            mServer.close();
        } catch (IOException e) {
            // closed anyway
        }
        dropConnections();
    }

    private User user(String account) {
        return mUsers.computeIfAbsent(account, a -> new User());
    }

    /** The account's session once it has sent an available presence, else null. */
    private Session available(String account) {
        Session session = user(account).session;
        return session != null && session.presence != null ? session : null;
    }

    /** Changes a roster item's subscription and tells the owner's device. */
    private void setSubscription(String owner, String contact, int add, int remove) {
        Contact item = user(owner).roster.computeIfAbsent(contact, c -> new Contact());
        item.subscription = (item.subscription | add) & ~remove;
        item.asked &= ((add | remove) & TO) == 0;
        pushRosterItem(owner, contact, item);
    }

    /** A roster push of one item (null: removed) to the owner's device, then the presence it sees. */
    private void pushRosterItem(String owner, String contact, Contact item) {
        User user = user(owner);
        user.rosterVersion++;
        if (user.session != null) {
            RosterPacket push = new RosterPacket();
            push.setEtag(String.valueOf(user.rosterVersion));
            push.addRosterItem(item(contact, item));
            user.session.send(iq(IQ.Type.SET, "roster-" + ++mNextId, null, user.session.jid,
                    push.getChildElementXML()));
        }
        sendPresence(contact, owner);
    }

    private static RosterPacket.Item item(String contact, Contact c) {
        RosterPacket.Item item = new RosterPacket.Item(contact, c != null ? c.name : null);
        item.setItemType(RosterPacket.ItemType.values()[c != null ? c.subscription : 4]);
        if (c != null) {
            item.setItemStatus(c.asked ? RosterPacket.ItemStatus.SUBSCRIPTION_PENDING : null);
            item.gExtensionSetStatus(c.status);
        }
        return item;
    }

    /** Sends an account's presence (unavailable if it has none) to a contact that sees it. */
    private void sendPresence(String from, String to) {
        Session receiver = available(to);
        Contact contact = user(to).roster.get(from);
        if (receiver != null && contact != null && (contact.subscription & TO) != 0) {
            receiver.send(presenceOf(available(from), from, receiver.jid));
        }
    }

    private void sendUnavailable(String from, String to) {
        if (available(to) != null) {
            available(to).send(presenceOf(null, from, available(to).jid));
        }
    }

    private ProtoBuf presenceOf(Session sender, String from, String to) {
        ProtoBuf presence;
        if (sender != null && !sender.invisible) {
            presence = copy(sender.presence, 2, 7, 8, 9, 10, 11, 12, 16);
            presence.setString(4, sender.jid);
            if (user(sender.account).avatarHash != null) {
                presence.setString(12, user(sender.account).avatarHash);
            }
        } else {
            presence = new ProtoBuf(PRESENCE_STANZA);
            presence.setInt(2, Presence.Type.UNAVAILABLE.ordinal());
            presence.setString(4, from);
        }
        presence.setString(5, to);
        return presence;
    }

    /** To the account's device when it is available, else kept until it is. */
    private void deliver(String account, ProtoBuf stanza) {
        Session session = available(account);
        if (session != null) {
            session.send(stanza);
        } else {
            user(account).offline.add(stanza);
        }
    }

    private static ProtoBuf iq(IQ.Type type, String id, String from, String to, String child) {
        ProtoBuf iq = new ProtoBuf(IQ_STANZA);
        iq.setInt(2, type.ordinal());
        iq.setString(3, id);
        if (from != null) {
            iq.setString(4, from);
        }
        iq.setString(5, to);
        if (child != null) {
            iq.setProtoBuf(7, DefaultPacketExtension.toExtensionProtoBuf(child));
        }
        return iq;
    }

    /** Sends a stanza from the room to each occupant. */
    private static void toRoom(Map<Session, ProtoBuf> occupants, ProtoBuf stanza) {
        for (Session occupant : occupants.keySet()) {
            stanza.setString(5, occupant.jid);
            occupant.send(stanza);
        }
    }

    /** Carries out an HTTP/1.1 request on the host its Host header names: the response as it came. */
    private static byte[] http(byte[] data) throws IOException {
        String request = new String(data, StandardCharsets.ISO_8859_1);
        Matcher host = Pattern.compile("(?i)\r\nHost: *([^:\r]+):?(\\d*)").matcher(request);
        host.find();
        int port = host.group(2).isEmpty() ? 80 : Integer.parseInt(host.group(2));
        try (Socket socket = new Socket(host.group(1), port)) {
            int line = request.indexOf("\r\n");
            socket.getOutputStream().write((request.substring(0, line) + "\r\nConnection: close"
                    + request.substring(line)).getBytes(StandardCharsets.ISO_8859_1));
            return socket.getInputStream().readAllBytes();
        }
    }

    /** A parser at the start tag of the XML. */
    private static XmlPullParser parser(String xml) throws Exception {
        XmlPullParser parser = PacketParserUtils.newXmlParser();
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        return parser;
    }

    /** A new message of the same layout with the given fields of the old one. */
    private static ProtoBuf copy(ProtoBuf from, int... tags) {
        ProtoBuf copy = new ProtoBuf(from.getType());
        for (int tag : tags) {
            int type = from.getType().getType(tag);
            for (int i = 0; i < from.getCount(tag); i++) {
                if (type == 27) {
                    copy.addProtoBuf(tag, from.getProtoBuf(tag, i));
                } else if (type == 28) {
                    copy.addString(tag, from.getString(tag, i));
                } else {
                    copy.addLong(tag, from.getLong(tag, i));
                }
            }
        }
        return copy;
    }

    private static String string(ProtoBuf pb, int tag) {
        return pb.has(tag) ? pb.getString(tag) : null;
    }

    /** One connection: its reader thread, its writer and its stream state. */
    private final class Session extends Thread {
        final Socket socket;
        OutputStream out;
        String account;
        String jid;
        /** The presence this device broadcasts (no addressing), null while unavailable. */
        ProtoBuf presence;
        /** Shown to contacts as unavailable, as the shared status asks. */
        boolean invisible;
        int streamIdIn;

        Session(Socket socket) {
            super("ChatServer session");
            setDaemon(true);
            this.socket = socket;
        }

        public void run() {
            try {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                synchronized (ChatServer.this) {
                    out = new BufferedOutputStream(socket.getOutputStream());
                    out.write(MobileProtoBufStreamConfiguration.VERSION);
                    out.flush();
                }
                if (in.read() != MobileProtoBufStreamConfiguration.VERSION) {
                    throw new IOException("unsupported protocol version");
                }
                ProtoBufStreamParser parser = new ProtoBufStreamParser(FRAMES);
                for (ProtoBuf frame = parser.parse(in); frame != null; frame = parser.parse(in)) {
                    synchronized (ChatServer.this) {
                        handle(frame);
                    }
                    if (frame.getType() == LOGIN_REQUEST && frame.has(9) && frame.getInt(9) == 1) {
                        in = new InflaterInputStream(in);
                    } else if (frame.getType() == CLOSE) {
                        break;
                    }
                }
            } catch (Exception e) {
                // the connection ended
            }
            synchronized (ChatServer.this) {
                end();
            }
        }

        /** Closes the connection; its contacts see a logged-in device go. */
        void end() {
            close();
            mSessions.remove(this);
            if (account != null && user(account).session == this) {
                user(account).session = null;
                if (presence != null) {
                    presence = null;
                    for (String contact : user(account).roster.keySet()) {
                        sendPresence(account, contact);
                    }
                }
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }

        /** Writes a frame, stamped with the last stream id received. */
        void send(ProtoBuf frame) {
            int[] rmq = RMQ2.get(frame.getType());
            if (rmq != null && rmq[1] > 0) {
                frame.setInt(rmq[1], streamIdIn);
            }
            try {
                out.write(new ProtoBufStreamSerializerImpl(FRAMES).serialize(frame));
                out.flush();
            } catch (Exception e) {
                close();
            }
        }

        /** Sends an ack of what the device sent, as an IQ set. */
        void ack(IQ ack) {
            send(iq(IQ.Type.SET, "ack-" + ++mNextId, null, jid, ack.getChildElementXML()));
        }

        void note(String what) {
            mSeen.add(account + ": " + what);
        }

        void handle(ProtoBuf frame) throws Exception {
            ProtoBufType type = frame.getType();
            int[] rmq = RMQ2.get(type);
            if (rmq != null) {
                streamIdIn++;
            }
            if (type == LOGIN_REQUEST) {
                login(frame);
                return;
            }
            if (account == null || type == HEARTBEAT_ACK) {
                return;
            }
            String persistentId = rmq != null && rmq[0] > 0 ? string(frame, rmq[0]) : null;
            // RMQ1: a stanza's rmq id, an int64 at tag 1; ids come in order
            long rmqId = type.getType(1) == 19 && frame.has(1) ? frame.getLong(1) : 0;
            if (persistentId != null && !user(account).persistentIds.add(persistentId)
                    || rmqId > 0 && rmqId <= user(account).rmqId) {
                note("resent " + (rmqId > 0 ? rmqId : persistentId));
            } else if (type == HEARTBEAT_PING) {
                note("heartbeat");
                send(new ProtoBuf(HEARTBEAT_ACK));
            } else if (type == IQ_STANZA) {
                query(frame);
            } else if (type == MESSAGE_STANZA) {
                String to = string(frame, 5);
                note("message to " + to + ": " + string(frame, 7));
                ProtoBuf message = copy(frame, 2, 3, 5, 7, 10, 11, 16);
                message.setString(4, jid);
                message.setLong(12, System.currentTimeMillis());
                if (to != null && to.endsWith(ROOMS)) {
                    roomMessage(to, message);
                } else if (to != null) {
                    deliver(StringUtils.parseBareAddress(to), message);
                }
            } else if (type == PRESENCE_STANZA) {
                presence(frame);
            } else if (type == BATCH_PRESENCE_STANZA) {
                note("batch presence");
                ProtoBuf batch = new ProtoBuf(BATCH_PRESENCE_STANZA);
                batch.setInt(2, BatchPresence.Type.RESULT.ordinal());
                batch.setString(3, string(frame, 3));
                batch.setString(5, jid);
                for (Map.Entry<String, Contact> contact : user(account).roster.entrySet()) {
                    Session other = available(contact.getKey());
                    if (other != null && (contact.getValue().subscription & TO) != 0) {
                        batch.addProtoBuf(7, presenceOf(other, contact.getKey(), jid));
                    }
                }
                send(batch);
            } else if (type == HTTP_REQUEST) {
                note("http request");
                ProtoBuf response = new ProtoBuf(HTTP_RESPONSE);
                response.setString(1, string(frame, 1));
                response.setBytes(2, http(frame.getBytes(2)));
                send(response);
            } else {
                note(type.toString());
            }
            if (persistentId != null) {
                SelectiveAck ack = new SelectiveAck();
                ack.getIdList().add(persistentId);
                mAcked.add(persistentId);
                ack(ack);
            }
            if (rmqId > 0) {
                user(account).rmqId = Math.max(user(account).rmqId, rmqId);
                ack(new RmqAck(rmqId));
            }
        }

        void login(ProtoBuf request) {
            String user = string(request, 3) + "@" + string(request, 2);
            ProtoBuf response = new ProtoBuf(LOGIN_RESPONSE);
            response.setString(1, string(request, 1));
            if (account == null && mTokens.test(user, string(request, 5))) {
                account = user;
                String resource = string(request, 4);
                jid = user + "/" + (resource == null || resource.isEmpty() ? "android" + ++mNextId : resource);
                if (user(account).session != null) {
                    user(account).session.close();
                }
                user(account).session = this;
                response.setString(2, jid);
                response.setLong(8, System.currentTimeMillis());
                note("login");
                // What it holds of the device's reliable queue (before the answer, so the device
                // is done with it when logged in); the device sends the rest again.
                if (request.has(14) && request.getBool(14)) {
                    SelectiveAck ack = new SelectiveAck();
                    ack.getIdList().addAll(user(account).persistentIds);
                    ack(ack);
                } else if (request.has(7)) {
                    ack(new RmqLastIdReceived(user(account).rmqId));
                }
            } else {
                response.setProtoBuf(3, new XMPPError(401, "not-authorized").toProtoBuf());
                mSeen.add(user + ": login refused");
            }
            send(response);
            if (request.has(9) && request.getInt(9) == 1) {
                out = new DeflaterOutputStream(out, true);
            }
        }

        /** Tells the contacts the new presence; on coming online, their presence to this device. */
        void setPresence(ProtoBuf available) {
            boolean online = presence == null && available != null;
            presence = available;
            User user = user(account);
            for (String contact : user.roster.keySet()) {
                sendPresence(account, contact);
                if (online && available(contact) != null) {
                    sendPresence(contact, account);
                }
            }
            if (online) {
                for (ProtoBuf stanza : user.offline) {
                    stanza.setString(5, jid);
                    send(stanza);
                }
                user.offline.clear();
            }
        }

        void presence(ProtoBuf frame) {
            String to = string(frame, 5);
            Presence.Type type = Presence.Type.values()[frame.has(2) ? frame.getInt(2) : 0];
            note("presence " + type.name().toLowerCase() + (to != null ? " to " + to : ""));
            String contact = to != null ? StringUtils.parseBareAddress(to) : account;
            if (contact.endsWith(ROOMS)) {
                roomPresence(contact, StringUtils.parseResource(to), type, frame);
                return;
            }
            if (contact.equals(account)) {
                if (type == Presence.Type.AVAILABLE) {
                    setPresence(copy(frame, 2, 7, 8, 9, 10, 11, 12, 16));
                } else if (type == Presence.Type.UNAVAILABLE) {
                    setPresence(null);
                }
                return;
            }
            ProtoBuf forward = copy(frame, 2, 3, 5, 7, 8, 9, 10, 11, 12, 16);
            forward.setString(4, account);
            if (type == Presence.Type.SUBSCRIBE) {
                Contact item = user(account).roster.computeIfAbsent(contact, c -> new Contact());
                if ((item.subscription & TO) != 0) {
                    return; // the contact grants it already
                }
                item.asked = true;
                pushRosterItem(account, contact, item);
            } else if (type == Presence.Type.SUBSCRIBED || type == Presence.Type.UNSUBSCRIBED) {
                boolean yes = type == Presence.Type.SUBSCRIBED;
                setSubscription(account, contact, yes ? FROM : 0, yes ? 0 : FROM);
                setSubscription(contact, account, yes ? TO : 0, yes ? 0 : TO);
                if (!yes) {
                    sendUnavailable(account, contact);
                }
            } else if (type == Presence.Type.UNSUBSCRIBE) {
                setSubscription(account, contact, 0, TO);
                setSubscription(contact, account, 0, FROM);
                sendUnavailable(contact, account);
            } else {
                return; // other directed presences are not served
            }
            deliver(contact, forward);
        }

        /** A presence to room/nick: available joins the room, unavailable leaves it. */
        void roomPresence(String room, String nick, Presence.Type type, ProtoBuf frame) {
            Map<Session, ProtoBuf> occupants = mRooms.computeIfAbsent(room, r -> new LinkedHashMap<>());
            ProtoBuf presence = copy(frame, 2, 7, 8, 9, 11, 12, 16);
            presence.setString(4, room + "/" + nick);
            if (type == Presence.Type.AVAILABLE) {
                for (ProtoBuf occupant : occupants.values()) {
                    occupant.setString(5, jid);
                    send(occupant);
                }
                occupants.put(this, presence);
            } else if (type != Presence.Type.UNAVAILABLE || occupants.remove(this) == null) {
                return;
            }
            toRoom(occupants, presence);
        }

        /** To a room: an invite or a decline goes on to whom it names, other messages to each occupant. */
        void roomMessage(String room, ProtoBuf message) throws Exception {
            for (int i = 0; i < message.getCount(10); i++) {
                XmlPullParser x = parser(message.getProtoBuf(10, i).getString(2));
                if (MUC_USER.equals(x.getNamespace()) && x.nextTag() == XmlPullParser.START_TAG) {
                    ProtoBuf relay = new ProtoBuf(MESSAGE_STANZA);
                    relay.setString(4, room);
                    relay.setString(5, x.getAttributeValue(null, "to"));
                    relay.addProtoBuf(10, DefaultPacketExtension.toExtensionProtoBuf(
                            "<x xmlns=\"" + MUC_USER + "\"><" + x.getName() + " from=\"" + account + "\"/></x>"));
                    deliver(StringUtils.parseBareAddress(relay.getString(5)), relay);
                    return;
                }
            }
            Map<Session, ProtoBuf> occupants = mRooms.getOrDefault(room, Map.of());
            if (occupants.containsKey(this)) {
                message.setString(4, occupants.get(this).getString(4));
                toRoom(occupants, message);
            }
        }

        void query(ProtoBuf frame) throws Exception {
            IQ.Type type = IQ.Type.values()[frame.has(2) ? frame.getInt(2) : 0];
            String id = string(frame, 3), to = string(frame, 5);
            String xml = frame.has(7) ? frame.getProtoBuf(7).getString(2) : "<none/>";
            XmlPullParser child = parser(xml);
            String what = child.getName() + " " + child.getNamespace();
            note("iq " + type.name().toLowerCase() + " " + what + (to != null ? " to " + to : ""));
            if (type == IQ.Type.RESULT || type == IQ.Type.ERROR) {
                return;
            }
            boolean set = type == IQ.Type.SET;
            User user = user(account);
            String answer = null;
            switch (what) {
                case "batch google:mobile:post-auth":
                    postAuth(child, id);
                    return;
                case "query jabber:iq:roster":
                    if (set) {
                        for (RosterPacket.Item item : PacketParserUtils.parseRoster(child).getRosterItemsList()) {
                            setRosterItem(item);
                        }
                    } else {
                        answer = rosterXml(child.getAttributeValue(null, "etag"));
                    }
                    break;
                case "query google:shared-status":
                    int start = xml.indexOf('>') + 1, end = xml.lastIndexOf('<');
                    if (set && end >= start) {
                        user.sharedStatus = xml.substring(start, end);
                        if (presence != null) {
                            setPresence(shared(presence));
                        }
                    } else if (!set) {
                        answer = sharedStatusXml();
                    }
                    break;
                case "vCard vcard-temp":
                    if (set) {
                        user.vCard = xml;
                        user.avatarHash = PacketParserUtils.parseVCard(child).getAvatarHash();
                        if (presence != null) {
                            setPresence(presence);
                        }
                    } else {
                        answer = user(to != null ? StringUtils.parseBareAddress(to) : account).vCard;
                    }
                    break;
                case "query google:nosave":
                    if (set) {
                        user.offTheRecord.putAll(((OtrQuery) new OtrQueryProvider().parseIQ(child)).getItems());
                    } else {
                        OtrQuery query = new OtrQuery();
                        query.setEtag(String.valueOf(user.offTheRecord.hashCode()));
                        query.getItems().putAll(user.offTheRecord);
                        answer = query.getChildElementXML();
                    }
                    break;
                case "idle google:mobile:idle":
                case "read google:mobile:chat":
                case "closed google:mobile:chat":
                    break;
                case "stream-ack google:mobile:rmq2":
                case "stanza-ack android:iq:rmq":
                case "last-stanza android:iq:rmq":
                    return; // acks: their stream ids say it all
                default:
                    ProtoBuf error = iq(IQ.Type.ERROR, id, to, jid, xml);
                    error.setProtoBuf(6, new XMPPError(501, "feature-not-implemented").toProtoBuf());
                    send(error);
                    return;
            }
            send(iq(IQ.Type.RESULT, id, to, jid, answer));
        }

        /** The query sent after login: the roster, shared status, presences and own vCard. */
        void postAuth(XmlPullParser batch, String id) throws Exception {
            if (!"true".equals(batch.getAttributeValue(null, "online"))) {
                send(iq(IQ.Type.RESULT, id, null, jid, null));
                return;
            }
            send(iq(IQ.Type.RESULT, "roster-" + ++mNextId, null, jid,
                    rosterXml(batch.getAttributeValue(null, "roster-etag"))));
            send(iq(IQ.Type.RESULT, "status-" + ++mNextId, account, jid, sharedStatusXml()));
            ProtoBuf available = shared(new ProtoBuf(PRESENCE_STANZA));
            if ("true".equals(batch.getAttributeValue(null, "idle"))) {
                available.setInt(7, Presence.Mode.AWAY.ordinal());
            }
            available.setInt(11, Presence.ClientType.ANDROID.ordinal());
            if (batch.getAttributeValue(null, "avatar-hash") != null) {
                available.setString(12, batch.getAttributeValue(null, "avatar-hash"));
            }
            available.setInt(16, Integer.parseInt(batch.getAttributeValue(null, "caps")));
            setPresence(available);
            String vCardId = batch.getAttributeValue(null, "vcard-query-id");
            send(iq(IQ.Type.RESULT, vCardId != null ? vCardId : id, account, jid, user(account).vCard));
        }

        String rosterXml(String etag) {
            User user = user(account);
            RosterPacket roster = new RosterPacket();
            roster.setEtag(String.valueOf(user.rosterVersion));
            if (roster.getEtag().equals(etag)) {
                roster.setNotModified(true);
            } else {
                user.roster.forEach((contact, item) -> roster.addRosterItem(item(contact, item)));
            }
            return roster.getChildElementXML();
        }

        /** The presence with the stored shared status: its show and text; invisible hides it. */
        ProtoBuf shared(ProtoBuf available) throws Exception {
            SharedStatus status =
                    (SharedStatus) new SharedStatusProvider().parseIQ(parser(sharedStatusXml()));
            ProtoBuf presence = copy(available, 2, 9, 10, 11, 12, 16);
            if ("dnd".equals(status.getShow())) {
                presence.setInt(7, Presence.Mode.DO_NOT_DISTURB.ordinal());
            }
            if (status.getStatus() != null) {
                presence.setString(8, status.getStatus());
            }
            invisible = status.isInvisible();
            return presence;
        }

        String sharedStatusXml() {
            return "<query xmlns=\"google:shared-status\" version=\"2\" status-max=\"512\""
                    + " status-list-max=\"5\" status-list-contents-max=\"5\">"
                    + user(account).sharedStatus + "</query>";
        }

        /** A roster set from the device: adds, renames, blocks or removes one contact. */
        void setRosterItem(RosterPacket.Item item) {
            String contact = StringUtils.parseBareAddress(item.getUser());
            Map<String, Contact> roster = user(account).roster;
            if (item.getItemType() == RosterPacket.ItemType.REMOVE) {
                if (roster.remove(contact) != null) {
                    pushRosterItem(account, contact, null);
                    if (user(contact).roster.containsKey(account)) {
                        setSubscription(contact, account, 0, TO | FROM);
                    }
                    sendUnavailable(contact, account);
                    sendUnavailable(account, contact);
                }
                return;
            }
            Contact entry = roster.computeIfAbsent(contact, c -> new Contact());
            entry.name = item.getName();
            entry.status = item.gExtensionGetStatus();
            pushRosterItem(account, contact, entry);
        }
    }
}
