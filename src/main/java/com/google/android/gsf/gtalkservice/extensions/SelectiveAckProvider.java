/*
 * Parses a selective-ack IQ into a SelectiveAck, adding the text of each id element to its list in
 * document order.
 */
package com.google.android.gsf.gtalkservice.extensions;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SelectiveAckProvider implements IQProvider {
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        SelectiveAck ack = new SelectiveAck();
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "id".equals(parser.getName())) {
                // The id text is kept as read, untrimmed, and duplicates are kept too.
                ack.getIdList().add(parser.nextText());
            }
        }
        return ack;
    }
}
