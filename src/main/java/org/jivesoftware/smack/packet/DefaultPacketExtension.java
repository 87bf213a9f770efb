/*
 * Stores an extension that has no provider as pairs of child-element name and text, and writes
 * them back as XML under its element name and namespace. On the protobuf stream that same XML
 * string travels inside an EXTENSION message built by toExtensionProtoBuf, which IQ and
 * PresenceCapability also use.
 */
package org.jivesoftware.smack.packet;

import com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

/**
 * An extension no provider knows: the text of each child element, by element name.
 */
public class DefaultPacketExtension implements PacketExtension {
    private final String elementName;
    private final String namespace;
    /**
     * LinkedHashMap keeps the children in first-insertion order; setting a name again replaces its
     * text but keeps its place.
     */
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public DefaultPacketExtension(String elementName, String namespace) {
        this.elementName = elementName;
        this.namespace = namespace;
    }

    public String getElementName() {
        return elementName;
    }

    public String getNamespace() {
        return namespace;
    }

    public Iterator<String> getNames() {
        return values.keySet().iterator();
    }

    public String getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, String value) {
        values.put(name, value);
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<").append(elementName)
                .append(" xmlns=\"").append(namespace).append("\">");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Only the text is escaped; the element names and the namespace go out exactly as
            // given.
            buf.append('<').append(entry.getKey()).append('>')
                    .append(StringUtils.escapeForXML(entry.getValue()))
                    .append("</").append(entry.getKey()).append('>');
        }
        return buf.append("</").append(elementName).append('>').toString();
    }

    public ProtoBuf toProtoBuf() {
        // The protobuf form is the XML form wrapped, so the two always carry the same content.
        return toExtensionProtoBuf(toXML());
    }

    /** The EXTENSION message of an XML element: id 0, the XML. */
    public static ProtoBuf toExtensionProtoBuf(String xml) {
        ProtoBuf pb = new ProtoBuf(GtalkCoreMessageTypes.EXTENSION);
        pb.setInt(1, 0);
        pb.setString(2, xml);
        return pb;
    }
}
