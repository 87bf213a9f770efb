package org.jivesoftware.smack.packet;

import com.google.common.io.protocol.ProtoBuf;

/**
 * A child element of a message or presence.
 */
public interface PacketExtension {
    String getElementName();

    String getNamespace();

    String toXML();

    /** The EXTENSION message this extension travels as, or null for none. */
    ProtoBuf toProtoBuf();
}
