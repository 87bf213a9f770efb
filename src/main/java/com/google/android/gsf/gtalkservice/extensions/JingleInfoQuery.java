package com.google.android.gsf.gtalkservice.extensions;

import org.jivesoftware.smack.packet.IQ;

/**
 * The server's answer to a jingle info query (the relay and stun servers for calls), kept as
 * raw XML.
 */
public class JingleInfoQuery extends IQ {
    private String mRawXml;

    public void setRawXml(String rawXml) {
        mRawXml = rawXml;
    }

    @Override
    public String getChildElementXML() {
        return mRawXml;
    }
}
