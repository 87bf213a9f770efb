/*
 * Accepts a packet only when its account id equals the one given here; a packet never stamped with
 * an account carries 0.
 */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/**
 * Accepts the packets of one account.
 */
public class AccountIdFilter implements PacketFilter {
    private final long accountId;

    public AccountIdFilter(long accountId) {
        this.accountId = accountId;
    }

    public boolean accept(Packet packet) {
        return packet.getAccountId() == accountId;
    }
}
