/*
 * Turns protobuf frames from the server into packet objects. parsePacket picks a parser by the
 * frame's protobuf type and parseStanza fills the fields that stanzas share; after that, the
 * persistent id and last stream id are read from tags that differ per type. XML carried inside IQs
 * and extensions is opened with a namespace-aware parser standing on its root element, and the
 * root's name and namespace select a provider from ProviderManager. A raw provider keeps the XML
 * as text and an ordinary provider gets the parser; with no provider, the XML is kept in an
 * ExtensibleIQ or flattened into a DefaultPacketExtension.
 */
package org.jivesoftware.smack.util;

import static com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes.*;

import android.util.Base64;
import android.util.Xml;

import com.google.android.gsf.gtalkservice.extensions.ExtensibleIQ;
import com.google.android.gsf.gtalkservice.extensions.RawXmlExtension;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.jivesoftware.smack.packet.BatchPresence;
import org.jivesoftware.smack.packet.DataMessage;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.HeartbeatConfig;
import org.jivesoftware.smack.packet.HttpResponse;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.LoginResponse;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.ProtoBufPacket;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.provider.RawXmlExtensionProvider;
import org.jivesoftware.smack.provider.RawXmlIQProvider;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.VCard;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns the frames from the server into packets, and the XML of IQ children and extensions into
 * their classes through the providers of {@link ProviderManager}.
 */
public class PacketParserUtils {
    /** A namespace-aware pull parser. */
    public static XmlPullParser newXmlParser() throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // Without namespace processing getNamespace returns an empty string, so no provider key
        // built from a real namespace would match.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        return parser;
    }

    /**
     * The packet a frame carries, with its RMQ2 persistent id and the last stream id the server
     * received. Heartbeats and close become ProtoBufPackets.
     */
    public static Packet parsePacket(ProtoBuf pb) throws Exception {
        ProtoBufType type = pb.getType();
        Packet packet;
        // Zero means the type has no such tag; the checks at the end skip a zero tag, so a batch
        // presence or a login response gets no persistent id.
        int persistentIdTag = 0;
        int lastStreamIdTag;
        if (type == IQ_STANZA) {
            packet = parseIQ(pb);
            persistentIdTag = 8;
            lastStreamIdTag = 10;
        } else if (type == MESSAGE_STANZA) {
            packet = parseMessage(pb, new Message());
            persistentIdTag = 13;
            lastStreamIdTag = 15;
        } else if (type == PRESENCE_STANZA) {
            packet = parsePresence(pb);
            persistentIdTag = 13;
            lastStreamIdTag = 15;
        } else if (type == DATA_MESSAGE_STANZA) {
            DataMessage message = parseStanza(pb, new DataMessage());
            message.setCategory(string(pb, 7));
            message.setToken(string(pb, 8));
            message.setPermission(string(pb, 12));
            // Each app data entry is a nested message with the key in field 1 and the value in
            // field 2; a missing field becomes null.
            for (int i = 0; i < pb.getCount(13); i++) {
                ProtoBuf data = pb.getProtoBuf(13, i);
                message.addAppData(string(data, 1), string(data, 2));
            }
            packet = message;
            persistentIdTag = 9;
            lastStreamIdTag = 11;
        } else if (type == BATCH_PRESENCE_STANZA) {
            // The batch type is read with ordinal, so an absent field 2 gives the first
            // BatchPresence.Type; each nested presence at tag 7 goes through parsePresence and
            // gets no stream ids of its own.
            BatchPresence batch = parseStanza(pb,
                    new BatchPresence(BatchPresence.Type.values()[ordinal(pb, 2)]));
            for (int i = 0; i < pb.getCount(7); i++) {
                batch.addPresence(parsePresence(pb.getProtoBuf(7, i)));
            }
            packet = batch;
            lastStreamIdTag = 0;
        } else if (type == LOGIN_RESPONSE) {
            packet = parseLoginResponse(pb);
            lastStreamIdTag = 6;
        } else if (type == HTTP_RESPONSE) {
            HttpResponse response = new HttpResponse();
            response.setPacketID(string(pb, 1));
            response.setData(pb.has(2) ? pb.getBytes(2) : null);
            packet = response;
            persistentIdTag = 4;
            lastStreamIdTag = 6;
        } else {
            packet = new ProtoBufPacket(type);
            // Other types, such as heartbeats, become a bare ProtoBufPacket; only a close has no
            // last stream id tag, and every other such type reads it from tag 2.
            lastStreamIdTag = type == CLOSE ? 0 : 2;
        }
        // The persistent id is read as a string and the last stream id as an int, each only when
        // the frame has it, so an absent field leaves the packet's default.
        if (persistentIdTag > 0 && pb.has(persistentIdTag)) {
            packet.setRmq2Id(pb.getString(persistentIdTag));
        }
        if (lastStreamIdTag > 0 && pb.has(lastStreamIdTag)) {
            packet.setLastStreamId(pb.getInt(lastStreamIdTag));
        }
        return packet;
    }

    private static String string(ProtoBuf pb, int tag) {
        return pb.has(tag) ? pb.getString(tag) : null;
    }

    /** An enum field; absent, as protobuf has it, means the first value. */
    private static int ordinal(ProtoBuf pb, int tag) {
        return pb.has(tag) ? pb.getInt(tag) : 0;
    }

    private static XMPPError parseError(ProtoBuf error) {
        // Reads the code from field 1 and the message from field 2, the fields
        // XMPPError.toProtoBuf writes.
        return new XMPPError(error.getInt(1), string(error, 2));
    }

    /** The shared stanza fields: 1 rmq id, 3 id, 4 from, 5 to, 6 error. */
    private static <T extends Packet> T parseStanza(ProtoBuf pb, T packet) {
        // The rmq id is a long and is set only when present, while id, from and to become null
        // when absent; returning the same object lets callers create and fill a packet in one
        // expression.
        if (pb.has(1)) {
            packet.setRmqId(pb.getLong(1));
        }
        packet.setPacketID(string(pb, 3));
        packet.setFrom(string(pb, 4));
        packet.setTo(string(pb, 5));
        if (pb.has(6)) {
            packet.setError(parseError(pb.getProtoBuf(6)));
        }
        return packet;
    }

    /** A parser standing on the root element of the XML. */
    private static XmlPullParser parserOf(String xml) throws Exception {
        XmlPullParser parser = newXmlParser();
        parser.setInput(new StringReader(xml));
        // nextTag moves from the start of the document to the root start tag, skipping whitespace,
        // and throws if the first event is anything else; getName and getNamespace then give the
        // root's values.
        parser.nextTag();
        return parser;
    }

    private static IQ parseIQ(ProtoBuf pb) throws Exception {
        IQ iq = null;
        // The XML is field 2 of the nested message at tag 7; an IQ without it becomes an empty
        // ExtensibleIQ.
        String xml = pb.has(7) ? string(pb.getProtoBuf(7), 2) : null;
        if (xml != null) {
            XmlPullParser parser = parserOf(xml);
            String element = parser.getName();
            String namespace = parser.getNamespace();
            Object provider = ProviderManager.getIQProvider(element, namespace);
            // The raw check must come first: RawXmlIQProvider is itself an IQProvider whose
            // parseIQ throws, so testing IQProvider first would send raw providers down the
            // throwing path.
            if (provider instanceof RawXmlIQProvider) {
                // The XML is encoded to UTF-8 here and parseRawXml decodes it back, so the IQ
                // holds the same text it arrived with.
                iq = ((RawXmlIQProvider) provider).parseRawXml(element, namespace,
                        xml.getBytes(StandardCharsets.UTF_8));
            } else if (provider instanceof IQProvider) {
                iq = ((IQProvider) provider).parseIQ(parser);
            }
            // Also covers a provider that returns null and a registered object that is neither
            // provider type; in both cases the XML is kept as text under its element and
            // namespace.
            if (iq == null) {
                ExtensibleIQ extensible = new ExtensibleIQ();
                extensible.setElementName(element);
                extensible.setNamespace(namespace);
                extensible.setExtension(xml);
                iq = extensible;
            }
        } else {
            iq = new ExtensibleIQ();
        }
        // Type and shared stanza fields are set after the provider has built the IQ, so a provider
        // never reads them; an absent field 2 gives IQ.Type.values()[0].
        iq.setType(IQ.Type.values()[ordinal(pb, 2)]);
        return parseStanza(pb, iq);
    }

    private static Message parseMessage(ProtoBuf pb, Message message) throws Exception {
        parseStanza(pb, message);
        message.setType(Message.Type.values()[ordinal(pb, 2)]);
        message.setBody(string(pb, 7));
        parseExtensions(pb, 10, message);
        if (pb.has(11)) {
            message.setNoSave(pb.getBool(11));
        }
        if (pb.has(12)) {
            message.setTimestamp(pb.getLong(12));
        }
        // Unlike noSave and timestamp, which keep their defaults when absent, read is always set,
        // and is false when field 16 is missing.
        message.setRead(pb.has(16) && pb.getBool(16));
        return message;
    }

    /** A presence without a type is available. */
    private static Presence parsePresence(ProtoBuf pb) throws Exception {
        // An absent field 2 gives AVAILABLE rather than the first enum value, which is why ordinal
        // is not used; mode, priority, client type and capability flag are set only when present.
        Presence presence = parseStanza(pb, new Presence(
                pb.has(2) ? Presence.Type.values()[pb.getInt(2)] : Presence.Type.AVAILABLE));
        if (pb.has(7)) {
            presence.setMode(Presence.Mode.values()[pb.getInt(7)]);
        }
        presence.setStatus(string(pb, 8));
        if (pb.has(9)) {
            presence.setPriority(pb.getInt(9));
        }
        parseExtensions(pb, 10, presence);
        if (pb.has(11)) {
            presence.setClientType(Presence.ClientType.values()[pb.getInt(11)]);
        }
        presence.setAvatarHash(string(pb, 12));
        if (pb.has(16)) {
            presence.setCapabilityFlag(pb.getInt(16));
        }
        return presence;
    }

    private static LoginResponse parseLoginResponse(ProtoBuf pb) {
        LoginResponse response = new LoginResponse();
        response.setPacketID(string(pb, 1));
        response.setJid(string(pb, 2));
        if (pb.has(3)) {
            response.setError(parseError(pb.getProtoBuf(3)));
        }
        for (int i = 0; i < pb.getCount(4); i++) {
            ProtoBuf setting = pb.getProtoBuf(4, i);
            // Each setting is a nested message with the name in field 1 and the value in field 2,
            // put into the response's settings.
            response.getSettings().put(string(setting, 1), string(setting, 2));
        }
        if (pb.has(7)) {
            ProtoBuf config = pb.getProtoBuf(7);
            HeartbeatConfig heartbeatConfig = new HeartbeatConfig();
            // An absent upload flag stays null rather than false, and an absent interval becomes
            // 0.
            heartbeatConfig.uploadStat = config.has(1) ? config.getBool(1) : null;
            heartbeatConfig.ip = string(config, 2);
            heartbeatConfig.interval = config.has(3) ? config.getLong(3) : 0;
            response.setHeartbeatConfig(heartbeatConfig);
        }
        if (pb.has(8)) {
            response.setServerTimestamp(pb.getLong(8));
        }
        return response;
    }

    /**
     * Adds the extensions under the tag: through their provider, kept raw for a raw provider, or
     * as a DefaultPacketExtension when there is no provider.
     */
    private static void parseExtensions(ProtoBuf pb, int tag, Packet packet) throws Exception {
        for (int i = 0; i < pb.getCount(tag); i++) {
            // Each entry's XML is field 2 of its nested message; entries without it are skipped.
            String xml = string(pb.getProtoBuf(tag, i), 2);
            if (xml == null) {
                continue;
            }
            XmlPullParser parser = parserOf(xml);
            String element = parser.getName();
            String namespace = parser.getNamespace();
            Object provider = ProviderManager.getExtensionProvider(element, namespace);
            PacketExtension extension;
            // A raw provider is never called: the XML is kept as text under the root's name and
            // namespace.
            if (provider instanceof RawXmlExtensionProvider) {
                RawXmlExtension raw = new RawXmlExtension();
                raw.setElementName(element);
                raw.setNamespace(namespace);
                raw.setExtension(xml);
                extension = raw;
            } else if (provider instanceof PacketExtensionProvider) {
                extension = ((PacketExtensionProvider) provider).parseExtension(parser);
            } else {
                DefaultPacketExtension values = new DefaultPacketExtension(element, namespace);
                // Flattens the XML: each start tag directly followed by text is stored as name to
                // text, so <x xmlns="n"><a>1</a><b>2</b></x> yields a=1 and b=2. Nesting is lost,
                // a repeated name is passed to setValue again, and a start tag that directly
                // follows another is consumed by that check and not recorded.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT;
                        event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if (parser.next() == XmlPullParser.TEXT) {
                            values.setValue(name, parser.getText());
                        }
                    }
                }
                extension = values;
            }
            // A provider may return null; then nothing is added for that entry.
            if (extension != null) {
                packet.addExtension(extension);
            }
        }
    }

    /** The roster query; the parser holds its XML alone. */
    public static RosterPacket parseRoster(XmlPullParser parser) throws Exception {
        RosterPacket roster = new RosterPacket();
        // Attributes are read while the parser still stands on the query's start tag; the loop
        // below then walks to the end of the document.
        roster.setEtag(parser.getAttributeValue(null, "etag"));
        String notModified = parser.getAttributeValue(null, "not-modified");
        if (notModified != null) {
            // Boolean.valueOf gives true only for "true" in any letter case, and false for any
            // other text.
            roster.setNotModified(Boolean.valueOf(notModified));
        }
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                RosterPacket.Item item = new RosterPacket.Item(
                        parser.getAttributeValue(null, "jid"),
                        parser.getAttributeValue(null, "name"));
                String subscription = parser.getAttributeValue(null, "subscription");
                if (subscription != null) {
                    // Uppercasing with Locale.US turns "both" into "BOTH" before valueOf whatever
                    // the device locale is; a missing attribute leaves the item type unset.
                    item.setItemType(RosterPacket.ItemType.valueOf(
                            subscription.toUpperCase(Locale.US)));
                }
                item.setItemStatus(RosterPacket.ItemStatus.fromAsk(
                        parser.getAttributeValue(null, "ask")));
                String t = parser.getAttributeValue(null, "t");
                // The t attribute is matched as a prefix of the status names, skipping DEFAULT;
                // when several names start with it, the last in declaration order wins, and an
                // absent t sets nothing.
                for (RosterPacket.Item.G_STATUS status : RosterPacket.Item.G_STATUS.values()) {
                    if (t != null && status != RosterPacket.Item.G_STATUS.DEFAULT
                            && status.name().startsWith(t)) {
                        item.gExtensionSetStatus(status);
                    }
                }
                // "rejected" and "qc" count only when exactly "true"; any other value, or no
                // attribute, gives false.
                item.gExtensionSetRejected(
                        "true".equals(parser.getAttributeValue(null, "rejected")));
                item.setQuickContact("true".equals(parser.getAttributeValue(null, "qc")));
                roster.addRosterItem(item);
            }
        }
        return roster;
    }

    /** The vCard: its modified flag and photo; the parser holds its XML alone. */
    public static VCard parseVCard(XmlPullParser parser) throws Exception {
        VCard vcard = new VCard();
        String modified = parser.getAttributeValue(null, "modified");
        if (modified != null) {
            vcard.setModified(Boolean.valueOf(modified));
        }
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Only BINVAL elements are read, wherever they sit in the document; each one decodes
            // its text as Base64 and replaces the avatar, so the last one wins.
            if (event == XmlPullParser.START_TAG && "BINVAL".equals(parser.getName())) {
                vcard.setAvatar(Base64.decode(parser.nextText(), Base64.DEFAULT));
            }
        }
        return vcard;
    }

    /** The MUC user extension: invite, decline, password; the parser holds its XML alone. */
    public static MUCUser parseMUCUser(XmlPullParser parser) throws Exception {
        MUCUser mucUser = new MUCUser();
        // notice holds the latest invite or decline, so a reason element attaches to whichever
        // came before it; a reason before either is ignored.
        MUCUser.Notice notice = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("invite".equals(name) || "decline".equals(name)) {
                if ("invite".equals(name)) {
                    mucUser.setInvite((MUCUser.Invite) (notice = new MUCUser.Invite()));
                } else {
                    mucUser.setDecline((MUCUser.Decline) (notice = new MUCUser.Decline()));
                }
                notice.setFrom(parser.getAttributeValue(null, "from"));
                notice.setTo(parser.getAttributeValue(null, "to"));
            } else if ("reason".equals(name) && notice != null) {
                notice.setReason(parser.nextText());
            } else if ("password".equals(name)) {
                mucUser.setPassword(parser.nextText());
            }
        }
        return mucUser;
    }
}
