/*
 * Parses the server's shared-status query into a RESULT SharedStatus. It reads the limits from the
 * query element first, then walks the children to the end of the document.
 */
package com.google.android.gsf.gtalkservice.extensions;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a shared status: the limits as attributes of the query; status, show, invisible and the
 * status lists as children.
 */
public class SharedStatusProvider implements IQProvider {
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        SharedStatus status = new SharedStatus(IQ.Type.RESULT);
        String minVersion = parser.getAttributeValue(null, "status-min-ver");
        // Missing limits become 0, and a missing status-min-ver becomes null, so
        // hasStatusMinVersion reports false. Non-numeric values throw NumberFormatException.
        status.setLimits(intAttribute(parser, "status-max"),
                intAttribute(parser, "status-list-max"),
                intAttribute(parser, "status-list-contents-max"),
                minVersion != null ? Integer.valueOf(minVersion) : null);
        // Holds the show of the enclosing status-list, or null outside any list; it decides where
        // a status element goes.
        String list = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            // Clearing it at the list's end tag lets a later status element outside any list set
            // the current status again.
            if (event == XmlPullParser.END_TAG && "status-list".equals(name)) {
                list = null;
            } else if (event != XmlPullParser.START_TAG) {
                continue;
            } else if ("status-list".equals(name)) {
                list = parser.getAttributeValue(null, "show");
            } else if ("status".equals(name)) {
                String text = parser.nextText();
                if (list == null) {
                    status.setStatus(text);
                } else if ("dnd".equals(list)) {
                    status.getDndStatusList().add(text);
                } else {
                    status.getDefaultStatusList().add(text);
                }
            } else if ("show".equals(name)) {
                status.setShow(parser.nextText());
            } else if ("invisible".equals(name)) {
                // Only the exact value "true" makes the status invisible.
                status.setInvisible("true".equals(parser.getAttributeValue(null, "value")));
            }
        }
        return status;
    }

    private static int intAttribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value != null ? Integer.parseInt(value) : 0;
    }
}
