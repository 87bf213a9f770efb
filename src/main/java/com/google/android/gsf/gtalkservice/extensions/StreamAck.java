package com.google.android.gsf.gtalkservice.extensions;

import org.jivesoftware.smack.packet.IQ;

/**
 * Acks the stanzas received so far (RMQ2): the stream carries the last stream id received.
 */
public class StreamAck extends IQ {
    public StreamAck() {
        setType(Type.SET);
    }

    @Override
    public String getChildElementXML() {
        return "<stream-ack xmlns=\"google:mobile:rmq2\"/>";
    }
}
