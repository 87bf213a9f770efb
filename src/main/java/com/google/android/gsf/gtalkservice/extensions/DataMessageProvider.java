/*
 * Turns a "data" XML element into a DataMessageExtension that carries a RECEIVE intent. The
 * "token" and "category" attributes and each "app-data" child's key/value pair are read in a
 * single forward pass, and the pairs become the intent's string extras. The protobuf entry points
 * throw, so only the XML pull path is usable.
 */
package com.google.android.gsf.gtalkservice.extensions;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class DataMessageProvider implements PacketExtensionProvider
{

    public PacketExtension parseExtension(ProtoBuf pb)
    {
        throw new UnsupportedOperationException("should not get called.");
    }

    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        int eventType = parser.getEventType();
        // The parser must already be on the opening tag; otherwise this logs and returns null
        // without moving the parser.
        if (eventType != XmlPullParser.START_TAG) {
            Log.w("GTalkService", "Expected to parse element.  Parsing " + 
                    XmlPullParser.TYPES[eventType]);
            return null;
        }
        String elementName = parser.getName();
        if (!"data".equals(elementName)) {
            Log.w("GTalkService", "packet name \"" + elementName + "\" doesn't match data");
            return null;
        }
        Bundle extras = new Bundle();
        // The token becomes the packet id and is passed on unchanged, even when the attribute is
        // absent and the value is null.
        String packetId = parser.getAttributeValue(null, "token");
        String category = parser.getAttributeValue(null, "category");
        boolean done = false;
        // Events are consumed until the closing "data" tag, leaving the parser on that end tag.
        // Child elements other than "app-data" are skipped.
        while (!done) {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("app-data")) {
                    String key = parser.getAttributeValue(null, "key");
                    String value = parser.getAttributeValue(null, "value");
                    log("parseExtension: got app-data (" + key + ", " + value + ")");
                    // A repeated key overwrites the earlier one: pairs ("a","1") then ("a","2")
                    // leave "a" mapped to "2".
                    extras.putString(key, value);
                }
            } else if ((eventType == XmlPullParser.END_TAG) && 
                    (parser.getName().equals("data"))) {
                done = true;
            }
        }
        // Category is checked only after the loop, so a rejected element is still fully consumed
        // before null is returned.
        if (category == null) {
            Log.e("GTalkService", "error: no category in data message!");
            return null;
        }
        Intent toIntent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        toIntent.addCategory(category);
        toIntent.putExtras(extras);
        return new DataMessageExtension(packetId, toIntent);
    }
    
    private void log(String s) {
        Log.d("GTalkService", "[DataMsgProvider] " + s);
    }

	@Override
	public ProtoBufType getProtoBufType() 
	{
		throw new UnsupportedOperationException("should not get called.");
	}

	@Override
	public int getTag() 
	{
		// Returns a fixed tag of 0 because this provider is not registered for any protobuf tag.
		return 0;
	}
}
