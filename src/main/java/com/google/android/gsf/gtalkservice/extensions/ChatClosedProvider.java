/*
 * Parses a closed IQ into a ChatClosed, taking the user from the jid attribute, which is null when
 * absent.
 */
package com.google.android.gsf.gtalkservice.extensions;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ChatClosedProvider implements IQProvider {
    public IQ parseIQ(XmlPullParser parser) {
        return new ChatClosed(parser.getAttributeValue(null, "jid"));
    }
}
