/*
 * Reads one frame at a time from a blocking InputStream. The tag byte picks the layout through the
 * configuration, a varint gives the message length, and the bytes are read in full and parsed into
 * a ProtoBuf of that layout.
 */
package com.google.android.gsf.gtalkservice.proto;

import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the frames that {@link ProtoBufStreamSerializerImpl} writes.
 */
public class ProtoBufStreamParser {
    private final MobileProtoBufStreamConfiguration mConfig;

    public ProtoBufStreamParser(MobileProtoBufStreamConfiguration config) {
        mConfig = config;
    }

    /** Reads one frame; null at the end of the stream. */
    public ProtoBuf parse(InputStream in) throws IOException, ProtoBufStreamException {
        // End of stream before the tag returns null; an end inside a frame throws EOFException.
        int tag = in.read();
        if (tag == -1) {
            return null;
        }
        // Tag values 128 to 255 become negative as a byte, so they count as unknown.
        ProtoBufType type = mConfig.getType((byte) tag);
        if (type == null) {
            throw new ProtoBufStreamException("unknown frame tag " + tag);
        }
        int length = 0;
        // The length is a base-128 varint: each byte gives 7 bits, lowest first, and a set high
        // bit means another byte follows. For example, 0xAC 0x02 gives 0x2C | 2<<7 = 300.
        for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
            b = in.read();
            if (b == -1) {
                throw new EOFException();
            }
            length |= (b & 0x7f) << shift;
        }
        byte[] message = new byte[length];
        // A single read may return fewer bytes than asked, so it loops until the whole message is
        // in.
        for (int read = 0; read < length; ) {
            int n = in.read(message, read, length - read);
            if (n == -1) {
                throw new EOFException();
            }
            read += n;
        }
        return new ProtoBuf(type).parse(message);
    }
}
