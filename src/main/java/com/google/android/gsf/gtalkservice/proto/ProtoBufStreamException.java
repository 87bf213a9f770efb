package com.google.android.gsf.gtalkservice.proto;

/**
 * The chat stream broke its framing: an unknown tag or protocol version.
 */
public class ProtoBufStreamException extends Exception {
    public ProtoBufStreamException(String message) {
        super(message);
    }
}
