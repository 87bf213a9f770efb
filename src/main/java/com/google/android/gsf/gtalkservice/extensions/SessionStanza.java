package com.google.android.gsf.gtalkservice.extensions;

import org.jivesoftware.smack.packet.IQ;

/**
 * A video chat session IQ, whose session element is kept as raw XML.
 */
public class SessionStanza extends IQ {
    private String mSessionRawXml;

    public void setSessionRawXml(String rawXml) {
        mSessionRawXml = rawXml;
    }

    @Override
    public String getChildElementXML() {
        return mSessionRawXml;
    }
}
