/*
 * Wraps the raw XML bytes of an IQ stanza in a SessionStanza as one unparsed string. parseRawXml
 * is the only working entry point; the pull-parser and protobuf methods throw
 * UnsupportedOperationException.
 */
package com.google.android.gsf.gtalkservice.extensions;

import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.RawXmlIQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Provider that builds a SessionStanza from the raw XML of the stanza.
 */
public class SessionStanzaProvider extends RawXmlIQProvider {

    public SessionStanzaProvider() {
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        // Every call fails, which forces callers onto parseRawXml.
        throw new UnsupportedOperationException("use parseRawXml()");
    }

    @Override
    public IQ parseRawXml(String elementName, String namespaces, byte[] xml) {
        SessionStanza sessionStanza = new SessionStanza();
        // The bytes are decoded with the platform default charset; unlike JingleInfoQueryProvider,
        // nothing is logged here.
        String source = new String(xml);
        sessionStanza.setSessionRawXml(source);
        return sessionStanza;
    }

    @Override
    public int getTag() {
        return 0;
    }

    @Override
    public ProtoBufType getProtoBufType() {
        throw new UnsupportedOperationException("Should not get called.");
    }

    @Override
    public IQ parseIQ(ProtoBuf buf) throws Exception {
        throw new UnsupportedOperationException("should not get called.");
    }
}
