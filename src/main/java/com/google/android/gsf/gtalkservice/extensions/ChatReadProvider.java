/*
 * Parses a read IQ into a ChatRead, taking the user from the jid attribute, which is null when
 * absent.
 */
package com.google.android.gsf.gtalkservice.extensions;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ChatReadProvider implements IQProvider {
    public IQ parseIQ(XmlPullParser parser) {
        return new ChatRead(parser.getAttributeValue(null, "jid"));
    }
}
