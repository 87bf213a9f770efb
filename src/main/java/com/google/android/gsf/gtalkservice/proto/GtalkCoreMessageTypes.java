package com.google.android.gsf.gtalkservice.proto;

import com.google.common.io.protocol.ProtoBufType;

/**
 * The message layouts of the protobuf-framed chat stream, shared by the client and any server
 * that speaks it. Each frame on the wire is one byte of tag (see
 * {@link MobileProtoBufStreamConfiguration}), a varint length and the message bytes; each side
 * first writes one version byte ({@link MobileProtoBufStreamConfiguration#VERSION}).
 *
 * <p>Stanzas (IQ, message, presence, batch presence, data message) share fields 1 rmq id (RMQ1),
 * 2 type, 3 id, 4 from, 5 to, 6 error. Types and enums travel as the ordinal of the matching
 * Java enum (IQ.Type, Message.Type, Presence.Type/Mode/ClientType). Extensions and IQ children
 * travel as EXTENSION messages holding their XML (id 0). The RMQ2 fields (persistent id, stream
 * id, last stream id received) are those Rmq2Manager stamps.
 */
public class GtalkCoreMessageTypes {
    private static final int INT32 = 0x200 | 21, INT64 = 0x200 | 19, BOOL = 0x200 | 24,
            DATA = 0x200 | 25, MESSAGE = 0x200 | 27, TEXT = 0x200 | 28,
            REPEATED_MESSAGE = 0x400 | 27, REPEATED_TEXT = 0x400 | 28;

    public static final ProtoBufType HEARTBEAT_PING = new ProtoBufType("HeartbeatPing");
    public static final ProtoBufType HEARTBEAT_ACK = new ProtoBufType("HeartbeatAck");
    public static final ProtoBufType ERROR_INFO = new ProtoBufType("ErrorInfo");
    public static final ProtoBufType SETTING = new ProtoBufType("Setting");
    public static final ProtoBufType HEARTBEAT_STAT = new ProtoBufType("HeartbeatStat");
    public static final ProtoBufType HEARTBEAT_CONFIG = new ProtoBufType("HeartbeatConfig");
    public static final ProtoBufType EXTENSION = new ProtoBufType("Extension");
    public static final ProtoBufType APP_DATA = new ProtoBufType("AppData");
    public static final ProtoBufType LOGIN_REQUEST = new ProtoBufType("LoginRequest");
    public static final ProtoBufType LOGIN_RESPONSE = new ProtoBufType("LoginResponse");
    public static final ProtoBufType CLOSE = new ProtoBufType("Close");
    public static final ProtoBufType STREAM_ERROR_STANZA = new ProtoBufType("StreamErrorStanza");
    public static final ProtoBufType IQ_STANZA = new ProtoBufType("IqStanza");
    public static final ProtoBufType MESSAGE_STANZA = new ProtoBufType("MessageStanza");
    public static final ProtoBufType PRESENCE_STANZA = new ProtoBufType("PresenceStanza");
    public static final ProtoBufType BATCH_PRESENCE_STANZA = new ProtoBufType("BatchPresenceStanza");
    public static final ProtoBufType DATA_MESSAGE_STANZA = new ProtoBufType("DataMessageStanza");
    public static final ProtoBufType HTTP_REQUEST = new ProtoBufType("HttpRequest");
    public static final ProtoBufType HTTP_RESPONSE = new ProtoBufType("HttpResponse");

    static {
        // stream id, last stream id received
        HEARTBEAT_PING.addElement(INT32, 1, null).addElement(INT32, 2, null);
        HEARTBEAT_ACK.addElement(INT32, 1, null).addElement(INT32, 2, null);
        ERROR_INFO.addElement(INT32, 1, null) // code
                .addElement(TEXT, 2, null); // message
        SETTING.addElement(TEXT, 1, null).addElement(TEXT, 2, null); // name, value
        HEARTBEAT_STAT.addElement(TEXT, 1, null) // ip
                .addElement(BOOL, 2, null) // timed out
                .addElement(INT64, 3, null); // interval ms
        HEARTBEAT_CONFIG.addElement(BOOL, 1, null) // upload stat
                .addElement(TEXT, 2, null) // ip
                .addElement(INT64, 3, null); // interval ms
        EXTENSION.addElement(INT32, 1, null) // id, 0 for XML
                .addElement(TEXT, 2, null); // the XML
        APP_DATA.addElement(TEXT, 1, null).addElement(TEXT, 2, null); // key, value
        LOGIN_REQUEST.addElement(TEXT, 1, null) // id
                .addElement(TEXT, 2, null) // domain
                .addElement(TEXT, 3, null) // user
                .addElement(TEXT, 4, null) // resource
                .addElement(TEXT, 5, null) // auth token
                .addElement(TEXT, 6, null) // device id
                .addElement(INT64, 7, null) // last rmq id received (RMQ1)
                .addElement(REPEATED_MESSAGE, 8, SETTING)
                .addElement(INT32, 9, null) // compress: 1 deflates both ways after the login
                .addElement(REPEATED_TEXT, 10, null) // received persistent ids (RMQ2)
                .addElement(BOOL, 11, null) // include stream ids
                .addElement(BOOL, 12, null) // adaptive heartbeat
                .addElement(MESSAGE, 13, HEARTBEAT_STAT)
                .addElement(BOOL, 14, null) // use RMQ2
                .addElement(INT64, 15, null) // account id
                .addElement(INT64, 16, null); // auth service: 1 token, 2 android id
        LOGIN_RESPONSE.addElement(TEXT, 1, null) // id of the request
                .addElement(TEXT, 2, null) // jid, empty on failure
                .addElement(MESSAGE, 3, ERROR_INFO)
                .addElement(REPEATED_MESSAGE, 4, SETTING)
                .addElement(INT32, 5, null) // stream id
                .addElement(INT32, 6, null) // last stream id received
                .addElement(MESSAGE, 7, HEARTBEAT_CONFIG)
                .addElement(INT64, 8, null); // server time, ms
        STREAM_ERROR_STANZA.addElement(TEXT, 1, null) // type, e.g. host-unknown
                .addElement(TEXT, 2, null); // text
        addStanzaElements(IQ_STANZA)
                .addElement(MESSAGE, 7, EXTENSION) // the child element
                .addElement(TEXT, 8, null) // persistent id
                .addElement(INT32, 9, null) // stream id
                .addElement(INT32, 10, null); // last stream id received
        addStanzaElements(MESSAGE_STANZA)
                .addElement(TEXT, 7, null) // body
                .addElement(REPEATED_MESSAGE, 10, EXTENSION)
                .addElement(BOOL, 11, null) // nosave
                .addElement(INT64, 12, null) // timestamp, ms
                .addElement(TEXT, 13, null) // persistent id
                .addElement(INT32, 14, null) // stream id
                .addElement(INT32, 15, null) // last stream id received
                .addElement(BOOL, 16, null); // read
        addStanzaElements(PRESENCE_STANZA)
                .addElement(INT32, 7, null) // show (Presence.Mode)
                .addElement(TEXT, 8, null) // status
                .addElement(INT32, 9, null) // priority
                .addElement(REPEATED_MESSAGE, 10, EXTENSION)
                .addElement(INT32, 11, null) // client type
                .addElement(TEXT, 12, null) // avatar hash
                .addElement(TEXT, 13, null) // persistent id
                .addElement(INT32, 14, null) // stream id
                .addElement(INT32, 15, null) // last stream id received
                .addElement(INT32, 16, null); // capability flags
        addStanzaElements(BATCH_PRESENCE_STANZA)
                .addElement(REPEATED_MESSAGE, 7, PRESENCE_STANZA);
        addStanzaElements(DATA_MESSAGE_STANZA)
                .addElement(TEXT, 7, null) // category
                .addElement(TEXT, 8, null) // token (collapse key)
                .addElement(TEXT, 9, null) // persistent id
                .addElement(INT32, 10, null) // stream id
                .addElement(INT32, 11, null) // last stream id received
                .addElement(TEXT, 12, null) // receiver permission
                .addElement(REPEATED_MESSAGE, 13, APP_DATA);
        HTTP_REQUEST.addElement(TEXT, 1, null) // id
                .addElement(DATA, 2, null)
                .addElement(TEXT, 4, null) // persistent id
                .addElement(INT32, 5, null) // stream id
                .addElement(INT32, 6, null); // last stream id received
        HTTP_RESPONSE.addElement(TEXT, 1, null) // id of the request
                .addElement(DATA, 2, null)
                .addElement(TEXT, 4, null) // persistent id
                .addElement(INT32, 5, null) // stream id
                .addElement(INT32, 6, null); // last stream id received
    }

    private static ProtoBufType addStanzaElements(ProtoBufType type) {
        return type.addElement(INT64, 1, null) // rmq id
                .addElement(INT32, 2, null) // type
                .addElement(TEXT, 3, null) // id
                .addElement(TEXT, 4, null) // from
                .addElement(TEXT, 5, null) // to
                .addElement(MESSAGE, 6, ERROR_INFO);
    }
}
