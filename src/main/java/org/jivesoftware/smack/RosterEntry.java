/*
 * Holds one roster contact: user, name, item type and status are fixed at construction, while the
 * Google attributes are set afterwards. A single G_STATUS value backs the blocked, hidden and
 * pinned checks, and rejected and quick-contact are independent flags.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.RosterPacket;

/**
 * A contact of the roster, with the Google extended attributes.
 */
public class RosterEntry {
    private final String user;
    private final String name;
    private final RosterPacket.ItemType type;
    private final RosterPacket.ItemStatus status;
    /**
     * Starts at DEFAULT, so isBlocked, isHidden and isPinned all return false until
     * googleSetStatus is called.
     */
    private RosterPacket.Item.G_STATUS gStatus = RosterPacket.Item.G_STATUS.DEFAULT;
    private boolean rejected;
    private boolean quickContact;

    /** The connection may be null; an entry only holds what the roster said. */
    public RosterEntry(String user, String name, RosterPacket.ItemType type,
            RosterPacket.ItemStatus status, XMPPConnection connection) {
        this.user = user;
        this.name = name;
        this.type = type;
        this.status = status;
    }

    public String getUser() {
        return user;
    }

    public String getName() {
        return name;
    }

    public RosterPacket.ItemType getType() {
        return type;
    }

    public RosterPacket.ItemStatus getStatus() {
        return status;
    }

    /**
     * Replaces the one stored status, so at most one of isBlocked, isHidden and isPinned is true;
     * setting PINNED on a blocked entry makes isBlocked false.
     */
    public void googleSetStatus(RosterPacket.Item.G_STATUS status) {
        gStatus = status;
    }

    public boolean isBlocked() {
        return gStatus == RosterPacket.Item.G_STATUS.BLOCKED;
    }

    public boolean isHidden() {
        return gStatus == RosterPacket.Item.G_STATUS.HIDDEN;
    }

    public boolean isPinned() {
        return gStatus == RosterPacket.Item.G_STATUS.PINNED;
    }

    public boolean googleGetRejected() {
        return rejected;
    }

    public void googleSetRejected(boolean rejected) {
        this.rejected = rejected;
    }

    public boolean isQuickContact() {
        return quickContact;
    }

    public void setQuickContact(boolean quickContact) {
        this.quickContact = quickContact;
    }
}
