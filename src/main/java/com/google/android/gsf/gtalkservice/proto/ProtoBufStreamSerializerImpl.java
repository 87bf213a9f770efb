/*
 * Builds a whole frame in memory in the form ProtoBufStreamParser reads. The tag comes from the
 * configuration, and a message whose layout has no frame tag is refused with
 * ProtoBufStreamException.
 */
package com.google.android.gsf.gtalkservice.proto;

import com.google.common.io.protocol.ProtoBuf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes a frame as its tag byte, the varint length of the message and the message bytes.
 */
public class ProtoBufStreamSerializerImpl implements ProtoBufStreamSerializer {
    private final MobileProtoBufStreamConfiguration mConfig;

    public ProtoBufStreamSerializerImpl(MobileProtoBufStreamConfiguration config) {
        mConfig = config;
    }

    public byte[] serialize(ProtoBuf protoBuf) throws ProtoBufStreamException, IOException {
        byte tag = mConfig.getTag(protoBuf.getType());
        if (tag < 0) {
            throw new ProtoBufStreamException("no frame tag for " + protoBuf.getType());
        }
        byte[] message = protoBuf.toByteArray();
        // Six extra bytes fit the tag plus a varint of up to five bytes, enough for any int
        // length.
        ByteArrayOutputStream out = new ByteArrayOutputStream(message.length + 6);
        out.write(tag);
        int length = message.length;
        // Writes the length 7 bits at a time, lowest first, with the high bit set on all but the
        // last byte. For example, 300 becomes 0xAC 0x02; the unsigned shift ends the loop for any
        // int.
        while ((length & ~0x7f) != 0) {
            out.write((length & 0x7f) | 0x80);
            length >>>= 7;
        }
        out.write(length);
        out.write(message);
        return out.toByteArray();
    }
}
