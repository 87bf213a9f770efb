/*
 * Holds a group chat user extension: at most one invite, at most one decline and a room password,
 * written in that order inside an x element in the muc#user namespace.
 * PacketParserUtils.parseMUCUser fills it from XML, and toProtoBuf wraps the same XML text through
 * DefaultPacketExtension.
 */
package org.jivesoftware.smackx.packet;

import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The group chat user extension ("x", muc#user): an invitation to a room, or its decline, and
 * the room's password.
 */
public class MUCUser implements PacketExtension {
    /** An invite or a decline: who from, who to, and why. */
    public abstract static class Notice {
        private String from;
        private String to;
        private String reason;

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        /**
         * Writes the notice under the element name the caller passes, so Invite and Decline share
         * one serializer; from, to and reason are escaped, and each is left out when null. For
         * from "a@b", reason "hi" and element "invite" this gives <invite
         * from="a@b"><reason>hi</reason></invite>.
         */
        String toXML(String element) {
            StringBuilder buf = new StringBuilder("<").append(element);
            if (from != null) {
                buf.append(" from=\"").append(StringUtils.escapeForXML(from)).append('"');
            }
            if (to != null) {
                buf.append(" to=\"").append(StringUtils.escapeForXML(to)).append('"');
            }
            buf.append('>');
            if (reason != null) {
                buf.append("<reason>").append(StringUtils.escapeForXML(reason)).append("</reason>");
            }
            return buf.append("</").append(element).append('>').toString();
        }
    }

    /**
     * Invite and Decline add nothing to Notice; the class alone decides which MUCUser setter
     * accepts the object.
     */
    public static class Invite extends Notice {
    }

    public static class Decline extends Notice {
    }

    private Invite invite;
    private Decline decline;
    private String password;

    public Invite getInvite() {
        return invite;
    }

    public void setInvite(Invite invite) {
        this.invite = invite;
    }

    public void setDecline(Decline decline) {
        this.decline = decline;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getElementName() {
        return "x";
    }

    public String getNamespace() {
        return "http://jabber.org/protocol/muc#user";
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<x xmlns=\"").append(getNamespace()).append("\">");
        // The invite comes before the decline, and both come before the password, whatever order
        // they were set in; an empty object writes just the opening and closing x tags.
        if (invite != null) {
            buf.append(invite.toXML("invite"));
        }
        if (decline != null) {
            buf.append(decline.toXML("decline"));
        }
        if (password != null) {
            buf.append("<password>").append(StringUtils.escapeForXML(password))
                    .append("</password>");
        }
        return buf.append("</x>").toString();
    }

    public ProtoBuf toProtoBuf() {
        return DefaultPacketExtension.toExtensionProtoBuf(toXML());
    }
}
