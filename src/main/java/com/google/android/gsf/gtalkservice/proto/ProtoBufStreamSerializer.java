package com.google.android.gsf.gtalkservice.proto;

import com.google.common.io.protocol.ProtoBuf;

import java.io.IOException;

/**
 * Turns a message into one whole frame of the chat stream.
 */
public interface ProtoBufStreamSerializer {
    byte[] serialize(ProtoBuf protoBuf) throws ProtoBufStreamException, IOException;
}
