package com.google.android.gsf.gtalkservice.extensions;

import org.jivesoftware.smack.packet.IQ;

/**
 * Acks the RMQ1 stanzas up to an rmq id ("stanza-ack", android:iq:rmq), either way.
 */
public class RmqAck extends IQ {
    private final long mRmqId;

    public RmqAck(long rmqId) {
        mRmqId = rmqId;
        setType(Type.SET);
    }

    public long getRmqId() {
        return mRmqId;
    }

    @Override
    public String getChildElementXML() {
        return "<stanza-ack xmlns=\"android:iq:rmq\">" + mRmqId + "</stanza-ack>";
    }
}
