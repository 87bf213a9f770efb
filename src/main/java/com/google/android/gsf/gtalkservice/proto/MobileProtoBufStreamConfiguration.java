package com.google.android.gsf.gtalkservice.proto;

import static com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes.*;

import com.google.common.io.protocol.ProtoBufType;

/**
 * The frame tags of the chat stream: one byte before each message names its layout.
 */
public class MobileProtoBufStreamConfiguration {
    /** The protocol version byte each side writes first on a new stream. */
    public static final int VERSION = 4;

    /** Indexed by tag. */
    private static final ProtoBufType[] TYPES = {
        HEARTBEAT_PING, HEARTBEAT_ACK, LOGIN_REQUEST, LOGIN_RESPONSE, CLOSE, MESSAGE_STANZA,
        PRESENCE_STANZA, IQ_STANZA, DATA_MESSAGE_STANZA, BATCH_PRESENCE_STANZA,
        STREAM_ERROR_STANZA, HTTP_REQUEST, HTTP_RESPONSE
    };

    /** The tag of a frame layout, or -1 for a layout that is not a frame. */
    public byte getTag(ProtoBufType type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == type) {
                return (byte) i;
            }
        }
        return -1;
    }

    /** The frame layout of a tag, or null for an unknown tag. */
    public ProtoBufType getType(byte tag) {
        return tag >= 0 && tag < TYPES.length ? TYPES[tag] : null;
    }
}
