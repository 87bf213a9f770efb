/*
 * Parses a stanza-ack IQ into an RmqAck. The element text is trimmed and read as a decimal rmq id;
 * text that is not a number throws NumberFormatException.
 */
package com.google.android.gsf.gtalkservice.extensions;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class RmqAckProvider implements IQProvider {
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        return new RmqAck(Long.parseLong(parser.nextText().trim()));
    }
}
