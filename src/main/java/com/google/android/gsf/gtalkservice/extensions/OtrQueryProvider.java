/*
 * Parses an off-the-record settings IQ into an OtrQuery. The etag comes from the query element's
 * attributes, then each item element adds one contact to the ordered map.
 */
package com.google.android.gsf.gtalkservice.extensions;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class OtrQueryProvider implements IQProvider {
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        OtrQuery query = new OtrQuery();
        query.setEtag(parser.getAttributeValue(null, "etag"));
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                // A value other than "enabled", or no value, counts as false; a repeated jid keeps
                // the later value.
                query.getItems().put(parser.getAttributeValue(null, "jid"),
                        "enabled".equals(parser.getAttributeValue(null, "value")));
            }
        }
        return query;
    }
}
