/*
 * Turns the raw XML bytes of an IQ stanza into a JingleInfoQuery that keeps the text unparsed.
 * Only parseRawXml yields a result, and each call logs a debug line first; the pull-parser and
 * protobuf entry points throw UnsupportedOperationException.
 */
package com.google.android.gsf.gtalkservice.extensions;

import android.util.Log;

import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.RawXmlIQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Provider that builds a JingleInfoQuery from the raw XML of the stanza.
 */
public class JingleInfoQueryProvider extends RawXmlIQProvider {

    public JingleInfoQueryProvider() {
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        // This path fails on every call, so callers must go through parseRawXml instead.
        throw new UnsupportedOperationException("use parseRawXml()");
    }

    @Override
    public IQ parseRawXml(String elementName, String namespaces, byte[] xml) {
        log("parseRawXml");
        JingleInfoQuery jingleInfoQuery = new JingleInfoQuery();
        // The bytes are decoded with the platform default charset, and the XML is stored as one
        // string without reading its content.
        String source = new String(xml);
        jingleInfoQuery.setRawXml(source);
        return jingleInfoQuery;
    }

    @Override
    public int getTag() {
        return 0;
    }

    @Override
    public ProtoBufType getProtoBufType() {
        // Both protobuf hooks throw, so this provider only serves the raw XML path.
        throw new UnsupportedOperationException("Should not get called.");
    }

    @Override
    public IQ parseIQ(ProtoBuf buf) throws Exception {
        throw new UnsupportedOperationException("should not get called.");
    }

    private void log(String msg) {
        Log.d("GTalkService", "[JingleInfoQueryProvider] " + msg);
    }
}
