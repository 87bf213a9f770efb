/*
 * Builds the entity-capabilities element c for a presence. It always writes the node, and writes
 * the version and extension names only when they are set, all escaped. The protobuf form wraps
 * that same XML in an EXTENSION message.
 */
package org.jivesoftware.smack.packet;

import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The entity capabilities of a presence: the client's node, version and extension names.
 */
public class PresenceCapability implements PacketExtension {
    private final String node;
    private String version;
    private String extension;

    public PresenceCapability(String node) {
        this.node = node;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getElementName() {
        return "c";
    }

    public String getNamespace() {
        return "http://jabber.org/protocol/caps";
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<c xmlns=\"").append(getNamespace())
                .append("\" node=\"").append(StringUtils.escapeForXML(node)).append('"');
        if (version != null) {
            buf.append(" ver=\"").append(StringUtils.escapeForXML(version)).append('"');
        }
        if (extension != null) {
            buf.append(" ext=\"").append(StringUtils.escapeForXML(extension)).append('"');
        }
        return buf.append("/>").toString();
    }

    public ProtoBuf toProtoBuf() {
        return DefaultPacketExtension.toExtensionProtoBuf(toXML());
    }
}
