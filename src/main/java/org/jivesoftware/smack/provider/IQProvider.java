package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

/**
 * Makes the IQ of a child element and namespace from the child's XML; the parser stands on the
 * child's start tag. The stanza's own fields are set afterwards.
 */
public interface IQProvider {
    IQ parseIQ(XmlPullParser parser) throws Exception;
}
