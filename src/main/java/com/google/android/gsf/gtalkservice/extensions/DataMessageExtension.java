/*
 * Wraps a DataMessage built from a packet id and an intent as a Smack packet extension for the
 * "data" element in namespace "google:mobile:data"; only the XML form is supported.
 */
package com.google.android.gsf.gtalkservice.extensions;

import android.content.Intent;

import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.packet.DataMessage;
import org.jivesoftware.smack.packet.PacketExtension;

public class DataMessageExtension
    implements PacketExtension
{
    private final DataMessage mMessage;

    public DataMessageExtension(String packetId, Intent toIntent) {
        mMessage = DataMessage.create(null, packetId, toIntent);
    }

    public String getElementName() {
        return "data";
    }

    public String getNamespace() {
        return "google:mobile:data";
    }

    /**
     * Serialization is taken entirely from the wrapped message, so the element name and namespace
     * above do not shape this output.
     */
    public String toXML() { return mMessage.getExtensionsXML(); }
    
    public ProtoBuf toProtoBuf() {
        throw new UnsupportedOperationException("should never be called");
    }
}
