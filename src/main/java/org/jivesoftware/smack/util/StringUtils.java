package org.jivesoftware.smack.util;

import org.jivesoftware.smack.packet.Message;

/**
 * JID and XML string helpers. A JID is "name@server/resource".
 */
public class StringUtils {
    /** The part before the "@", or "" when there is none. */
    public static String parseName(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        return at <= 0 ? "" : jid.substring(0, at);
    }

    /** The part between the "@" and the "/". */
    public static String parseServer(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        int slash = jid.indexOf('/', at + 1);
        return slash > 0 ? jid.substring(at + 1, slash) : jid.substring(at + 1);
    }

    /** The part after the first "/", or "" when there is none. */
    public static String parseResource(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return slash < 0 ? "" : jid.substring(slash + 1);
    }

    /** The JID without its resource. */
    public static String parseBareAddress(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    /** A short name for a JID: its name part, or the bare address when it has none. */
    public static String parseAbbrevAddress(String jid) {
        String name = parseName(jid);
        return name == null || name.length() == 0 ? parseBareAddress(jid) : name;
    }

    /**
     * The other party of a message, as a bare address: its sender, or its addressee when the
     * user sent it from another client.
     */
    public static String extractBuddyUsername(Message message, String username) {
        String from = parseBareAddress(message.getFrom());
        if (from == null || from.equalsIgnoreCase(username)) {
            return parseBareAddress(message.getTo());
        }
        return from;
    }

    public static String escapeForXML(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '&': buf.append("&amp;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&apos;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }
}
