/*
 * Builds a Message whose XML carries one google:mobile:data element where the base would write its
 * extensions and error. create fills it from an Android Intent. getExtensionsXML then writes the
 * category and token as attributes and every app-data pair, in insertion order, as an app-data
 * child.
 */
package org.jivesoftware.smack.packet;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A data message pushed to an app of the device: the app's category, a collapse token, the
 * receiver permission and the app's key/value data.
 */
public class DataMessage extends Message {
    /**
     * One key/value pair of app data; both parts are escaped when written as attributes.
     */
    public static class AppData {
        private final String key;
        private final String value;

        public AppData(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    private String category;
    private String token;
    private String permission;
    /**
     * Kept in insertion order; a repeated key is kept as a separate entry, not merged.
     */
    private final List<AppData> appData = new ArrayList<AppData>();

    /**
     * The data message an intent describes: its first category, the packet id as token, and its
     * string extras as app data.
     */
    public static DataMessage create(String from, String packetId, Intent intent) {
        DataMessage message = new DataMessage();
        message.setFrom(from);
        message.setPacketID(packetId);
        // The token is the packet id itself, so the two read the same until either setter changes
        // one.
        message.setToken(packetId);
        Set<String> categories = intent.getCategories();
        if (categories != null && !categories.isEmpty()) {
            // Only one category is kept: with several, whichever the set's iterator yields first
            // wins. A null or empty set leaves the category null, so no category attribute is
            // written.
            message.setCategory(categories.iterator().next());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Only String extras become app data; an int or boolean extra, for example, is
                // skipped without error.
                if (value instanceof String) {
                    message.addAppData(key, (String) value);
                }
            }
        }
        return message;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public void addAppData(String key, String value) {
        appData.add(new AppData(key, value));
    }

    public Iterator<AppData> getAppDataIterator() {
        return appData.iterator();
    }

    /** The data element, as the "google:mobile:data" extension writes it. */
    public String getExtensionsXML() {
        // Overrides Packet's version, so Message.toXML writes this data element where the base
        // would write the other extensions and the error.
        StringBuilder buf = new StringBuilder("<data xmlns=\"google:mobile:data\"");
        if (category != null) {
            buf.append(" category=\"").append(StringUtils.escapeForXML(category)).append('"');
        }
        if (token != null) {
            buf.append(" token=\"").append(StringUtils.escapeForXML(token)).append('"');
        }
        buf.append('>');
        for (AppData data : appData) {
            buf.append("<app-data key=\"").append(StringUtils.escapeForXML(data.key))
                    .append("\" value=\"").append(StringUtils.escapeForXML(data.value))
                    .append("\"/>");
        }
        return buf.append("</data>").toString();
    }
}
