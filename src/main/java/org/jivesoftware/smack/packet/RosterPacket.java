/*
 * Builds the XML of the roster query: an optional etag and not-modified flag on the query element,
 * then each item in insertion order. Each Item writes its jid, an optional name and a subscription
 * that is always present. The ask, t, rejected and qc attributes are written only when they differ
 * from their defaults. As an IQ child element, the whole query also travels as the stanza's
 * EXTENSION on the protobuf stream.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Iterator;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The roster IQ ("query", jabber:iq:roster). A GET may carry the etag of the roster the device
 * has; the server then answers not-modified instead of the items. Items carry the extended
 * contact attributes: t (B blocked, H hidden, P pinned), rejected and qc (quick contact).
 */
public class RosterPacket extends IQ {
    public enum ItemType { NONE, TO, FROM, BOTH, REMOVE }

    public enum ItemStatus {
        SUBSCRIPTION_PENDING("subscribe"), UNSUBCRIPTION_PENDING("unsubscribe");

        /**
         * The ask attribute value; it is written verbatim and matched exactly by fromAsk.
         */
        private final String ask;

        ItemStatus(String ask) {
            this.ask = ask;
        }

        public static ItemStatus fromAsk(String ask) {
            // Scans the constants in order; null or an unknown value such as "subscribed" returns
            // null rather than throwing, because equals on the constant's own string tolerates
            // null.
            for (ItemStatus status : values()) {
                if (status.ask.equals(ask)) {
                    return status;
                }
            }
            return null;
        }
    }

    public static class Item {
        public enum G_STATUS { DEFAULT, BLOCKED, HIDDEN, PINNED }

        private final String user;
        private final String name;
        /**
         * NONE by default, so a new item writes subscription="none"; REMOVE writes "remove".
         */
        private ItemType itemType = ItemType.NONE;
        /**
         * Null means no pending request and no ask attribute.
         */
        private ItemStatus itemStatus;
        private G_STATUS gStatus = G_STATUS.DEFAULT;
        private boolean rejected;
        private boolean quickContact;

        public Item(String user, String name) {
            this.user = user;
            this.name = name;
        }

        public String getUser() {
            return user;
        }

        public String getName() {
            return name;
        }

        public ItemType getItemType() {
            return itemType;
        }

        public void setItemType(ItemType itemType) {
            this.itemType = itemType;
        }

        public ItemStatus getItemStatus() {
            return itemStatus;
        }

        public void setItemStatus(ItemStatus itemStatus) {
            this.itemStatus = itemStatus;
        }

        public G_STATUS gExtensionGetStatus() {
            return gStatus;
        }

        public void gExtensionSetStatus(G_STATUS status) {
            gStatus = status;
        }

        public boolean gExtensionGetRejected() {
            return rejected;
        }

        public void gExtensionSetRejected(boolean rejected) {
            this.rejected = rejected;
        }

        public boolean isQuickContact() {
            return quickContact;
        }

        public void setQuickContact(boolean quickContact) {
            this.quickContact = quickContact;
        }

        public String toXML() {
            StringBuilder buf = new StringBuilder("<item jid=\"")
                    .append(StringUtils.escapeForXML(user)).append('"');
            if (name != null) {
                buf.append(" name=\"").append(StringUtils.escapeForXML(name)).append('"');
            }
            buf.append(" subscription=\"").append(itemType.name().toLowerCase()).append('"');
            if (itemStatus != null) {
                buf.append(" ask=\"").append(itemStatus.ask).append('"');
            }
            if (gStatus != G_STATUS.DEFAULT) {
                // Only the first letter of the name is sent: BLOCKED gives "B", HIDDEN "H" and
                // PINNED "P", while DEFAULT writes nothing. A new constant therefore needs a
                // distinct first letter.
                buf.append(" t=\"").append(gStatus.name().charAt(0)).append('"');
            }
            // Both flags are written only when true, so false and absent read the same.
            if (rejected) {
                buf.append(" rejected=\"true\"");
            }
            if (quickContact) {
                buf.append(" qc=\"true\"");
            }
            return buf.append("/>").toString();
        }
    }

    /**
     * getRosterItemsList hands out this list itself, so a caller's changes show up in the next
     * XML.
     */
    private final ArrayList<Item> items = new ArrayList<Item>();
    private String etag;
    /**
     * Boxed so that absent differs from false; when set, it is written as "true" or "false".
     */
    private Boolean notModified;

    public void addRosterItem(Item item) {
        items.add(item);
    }

    public Iterator<Item> getRosterItems() {
        return items.iterator();
    }

    public ArrayList<Item> getRosterItemsList() {
        return items;
    }

    public int getRosterItemCount() {
        return items.size();
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    /** Null when the server did not say. */
    public Boolean getNotModified() {
        return notModified;
    }

    public void setNotModified(Boolean notModified) {
        this.notModified = notModified;
    }

    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns=\"jabber:iq:roster\"");
        // The etag is escaped like the other attribute values; a null etag is left out.
        if (etag != null) {
            buf.append(" etag=\"").append(StringUtils.escapeForXML(etag)).append('"');
        }
        if (notModified != null) {
            buf.append(" not-modified=\"").append(notModified).append('"');
        }
        buf.append('>');
        for (Item item : items) {
            buf.append(item.toXML());
        }
        return buf.append("</query>").toString();
    }
}
