/*
 * Builds the extension for joining a group chat room: an x element in the muc namespace with an
 * optional password. The same XML is handed to DefaultPacketExtension for the protobuf form.
 */
package org.jivesoftware.smackx.packet;

import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The extension of the presence that joins a group chat room ("x", muc), with the room's
 * password.
 */
public class MUCInitialPresence implements PacketExtension {
    private String password;

    public void setPassword(String password) {
        this.password = password;
    }

    public String getElementName() {
        return "x";
    }

    public String getNamespace() {
        return "http://jabber.org/protocol/muc";
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<x xmlns=\"").append(getNamespace()).append("\">");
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
