package org.jivesoftware.smack.provider;

import com.google.android.gsf.gtalkservice.extensions.ExtensibleIQ;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.nio.charset.StandardCharsets;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

/**
 * Marks IQ children that are to be kept as raw XML: the packet parser hands their XML to
 * parseRawXml(), which makes an ExtensibleIQ holding it.
 */
public class RawXmlIQProvider implements IQProvider {
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        throw new UnsupportedOperationException("use parseRawXml()");
    }

    public IQ parseRawXml(String elementName, String namespace, byte[] xml) {
        ExtensibleIQ iq = new ExtensibleIQ();
        iq.setElementName(elementName);
        iq.setNamespace(namespace);
        iq.setExtension(new String(xml, StandardCharsets.UTF_8));
        return iq;
    }

    public int getTag() {
        return 0;
    }

    public ProtoBufType getProtoBufType() {
        return null;
    }

    public IQ parseIQ(ProtoBuf protoBuf) throws Exception {
        throw new UnsupportedOperationException("use parseRawXml()");
    }
}
