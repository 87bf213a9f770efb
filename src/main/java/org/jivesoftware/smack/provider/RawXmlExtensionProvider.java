package org.jivesoftware.smack.provider;

import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;

/**
 * RawXmlExtensionProvider is a PacketExtensionProvider which marks extensions
 * that are to be obtained as raw XML. Its parse methods are not meant to be called;
 * raw extensions are parsed through parseRawXml() instead.
 */
public class RawXmlExtensionProvider implements PacketExtensionProvider {

    /**
     * Creates default RawXmlExtensionProvider
     */
    public RawXmlExtensionProvider() {
    }

    /**
     * Extensions registered with this provider are read through parseRawXml(), so this XML path
     * always throws instead of building an extension.
     */
    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception
    {
      throw new UnsupportedOperationException("use parseRawXml()");
    }

    @Override
    public int getTag() {
        return 0;
    }

    /**
     * Not supported; this provider should not get called.
     */
    @Override
    public PacketExtension parseExtension(ProtoBuf extensionProtoBuf) throws Exception {
        throw new UnsupportedOperationException("should not get called.");
    }

    /**
     * Not supported; this provider should not get called.
     */
    @Override
    public ProtoBufType getProtoBufType() {
        // Throwing rather than returning null makes any caller that asks for the protobuf type
        // fail at once.
        throw new UnsupportedOperationException("should not get called.");
    }

}
