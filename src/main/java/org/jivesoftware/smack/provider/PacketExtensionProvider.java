package org.jivesoftware.smack.provider;

import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;

/**
 * Makes the extension of an element and namespace from its XML; the parser stands on the
 * element's start tag. The protobuf form (an EXTENSION of a nonzero id, the tag) is declared
 * for providers that have one; none here does.
 */
public interface PacketExtensionProvider {
    PacketExtension parseExtension(XmlPullParser parser) throws Exception;

    PacketExtension parseExtension(ProtoBuf protoBuf) throws Exception;

    int getTag();

    ProtoBufType getProtoBufType();
}
