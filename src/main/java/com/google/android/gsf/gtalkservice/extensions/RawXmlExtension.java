/*
 * Holds a stanza extension as an element name, a namespace and a prebuilt XML string, and gives
 * that string back unchanged as its XML form. toProtoBuf wraps the same string in an EXTENSION
 * message, or returns null when it is null or empty.
 */
package com.google.android.gsf.gtalkservice.extensions;

import android.text.TextUtils;

import com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Extension for passing through raw XML in a stanza.
 */
public class RawXmlExtension implements PacketExtension {
    private String mElementName;
    private String mNamespace;
    /**
     * Returned as-is by toXML; nothing checks that it agrees with mElementName or mNamespace.
     */
    private String mExtension;
    
    public void setExtension(String extension) {
        mExtension = extension;
    }

    public void setElementName(String elementName) {
        mElementName = elementName;
    }

    public void setNamespace(String namespace) {
        mNamespace = namespace;
    }
    
    @Override
    public String getElementName() {
        return mElementName;
    }

    @Override
    public String getNamespace() {
        return mNamespace;
    }

    @Override
    public String toXML() {
        return mExtension;
    }

    @Override
    public ProtoBuf toProtoBuf() {
        String xmlString = toXML();
        // TextUtils.isEmpty is true for both null and "", so an unset or blank extension produces
        // no protobuf.
        if (TextUtils.isEmpty(xmlString)) {
            return null;
        }
        ProtoBuf extension = new ProtoBuf(GtalkCoreMessageTypes.EXTENSION);
        // Field 1 is always 0, and field 2 carries the whole XML text.
        extension.setInt(1, 0);
        extension.setString(2, xmlString);
        return extension;
    }
}
