package com.google.android.gsf.gtalkservice.extensions;

import org.jivesoftware.smack.packet.IQ;

/**
 * The last RMQ1 rmq id the server received from the device ("last-stanza", android:iq:rmq):
 * what the device queued after it is sent again.
 */
public class RmqLastIdReceived extends IQ {
    private final long mRmqId;

    public RmqLastIdReceived(long rmqId) {
        mRmqId = rmqId;
        setType(Type.SET);
    }

    public long getRmqId() {
        return mRmqId;
    }

    @Override
    public String getChildElementXML() {
        return "<last-stanza xmlns=\"android:iq:rmq\">" + mRmqId + "</last-stanza>";
    }
}
