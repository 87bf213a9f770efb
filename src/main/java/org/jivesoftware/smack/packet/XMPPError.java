/*
 * Holds an error code and an optional message, and writes them as an XML error element, as a
 * protobuf of type ERROR_INFO, or as plain text.
 */
package org.jivesoftware.smack.packet;

import com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.util.StringUtils;

/**
 * An error carried by a stanza or a login response: a code such as 401 and an optional message.
 */
public class XMPPError {
    private final int code;
    private final String message;

    public XMPPError(int code) {
        this(code, null);
    }

    public XMPPError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String toXML() {
        // For code 401 and message "a<b" this gives <error code="401">a&lt;b</error>; a null
        // message leaves the element empty.
        return "<error code=\"" + code + "\">"
                + (message != null ? StringUtils.escapeForXML(message) : "") + "</error>";
    }

    public ProtoBuf toProtoBuf() {
        ProtoBuf pb = new ProtoBuf(GtalkCoreMessageTypes.ERROR_INFO);
        // Field 1 holds the code and field 2 the message, the same fields
        // PacketParserUtils.parseError reads back.
        pb.setInt(1, code);
        if (message != null) {
            pb.setString(2, message);
        }
        return pb;
    }

    public String toString() {
        return message != null ? code + " " + message : Integer.toString(code);
    }
}
