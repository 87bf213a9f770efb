/*
 * Keeps a local contact roster in step with an XMPP server and passes presence changes to the
 * roster listener supplied by the connection context. init stores the context, resolver and roster
 * listener, and must run first because it also creates the pending-request map; initConnection
 * then registers three packet listeners, each matching one packet class for this connection's
 * account. Outgoing edits (create, rename, remove, block, pin, hide, clear) go out as roster SET
 * IQs through the IQ packet manager, and error replies are only logged. Incoming roster packets
 * are compared with the contacts table, sorted into add, update and delete lists and handed to the
 * listener, and then the packet's etag is stored so the next requestRoster can send it.
 */
package com.google.android.gsf.gtalkservice;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gsf.TalkContract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.jivesoftware.smack.GoogleExtensions;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AccountIdFilter;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.BatchPresence;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

public class RosterManager {

    /**
     * Source of the live connection, the IQ packet manager, the account-id filter and the roster
     * handler.
     */
    private GTalkConnectionContext mGTalkConnectionContext;

    /**
     * Each filter and listener pair is created once on the first initConnection and reused on
     * later calls.
     */
    private PacketFilter mRosterPacketFilter;
    private PacketListener mRosterPacketListener;

    private PacketFilter mPresencePacketFilter;
    private PacketListener mPresencePacketListener;

    private PacketFilter mBatchPresencePacketFilter;
    private PacketListener mBatchPresencePacketListener;

    /**
     * Column order matters: the update methods read username with getString(0) and the stored
     * contact type with getInt(1).
     */
    private static final String[] CONTACT_PROJECTION = new String[] {
        "username",
        "type",
    };

    private ContentResolver mResolver;
    private Context mContext;

    /**
     * Maps account id to true only; clearing a flag removes the key, so a missing key means no
     * request is pending.
     */
    private HashMap<Long, Boolean> mRosterRequestPendingMap;
    private RosterListenerImpl mRosterListenerImpl;

    /* for use only by processLongRosterUpdate() */
    private String[] mDeleteContactsSelectionArgs = new String[1];

    /**
     * Creates a fresh pending map, so calling init again drops any pending roster-request flags.
     */
    public void init(Context context, ContentResolver resolver,
            GTalkConnectionContext gTalkConnectionCtx) {
        mContext = context;
        mGTalkConnectionContext = gTalkConnectionCtx;
        mResolver = resolver;
        mRosterListenerImpl = gTalkConnectionCtx.getRosterHandler();
        mRosterRequestPendingMap = new HashMap<Long, Boolean>();
    }

    /**
     * Each filter ANDs a packet class with the connection's account-id filter, so a listener sees
     * only its own packet type for this account. The null checks only stop the objects from being
     * rebuilt; the listeners are added to the given connection on every call.
     */
    void initConnection(XMPPConnection connection) {
        if (LogTag.sVerbose) {
            log("initConnection: set up roster and presence packet filters");
        }

        // create packet filters for roster and presence packets
        AccountIdFilter accountIdFilter =
            mGTalkConnectionContext.getGTalkConnectionAccountIdFilter();

        // Setup roster packet listener
        if (null == mRosterPacketListener) {
            mRosterPacketListener = new RosterPacketListener();

            mRosterPacketFilter = new AndFilter(
                    new PacketTypeFilter(RosterPacket.class),
                    accountIdFilter);
        }

        // Setup presence packet listener
        if (null == mPresencePacketListener) {
            mPresencePacketListener = new PresencePacketListener();
            mPresencePacketFilter = new AndFilter(
                    new PacketTypeFilter(Presence.class),
                    accountIdFilter);
        }

        // Setup batch presence packet listener
        if (null == mBatchPresencePacketListener) {
            mBatchPresencePacketListener = new BatchPresencePacketListener();
            mBatchPresencePacketFilter = new AndFilter(
                    new PacketTypeFilter(BatchPresence.class),
                    accountIdFilter);
        }

        connection.addPacketListener(mRosterPacketListener, mRosterPacketFilter);
        connection.addPacketListener(mPresencePacketListener, mPresencePacketFilter);
        connection.addPacketListener(mBatchPresencePacketListener, mBatchPresencePacketFilter);
    }

    /**
     * Looks up the etag saved by RosterPacketListener after the last modified roster, keyed by the
     * current connection's account id.
     */
    public String getRosterEtag() {
        // we shouldn't reach here without a live connection. if we do, we'll create a NPE...
        GTalkConnection connection = mGTalkConnectionContext.getGTalkConnection();
        long accountId = connection.getAccountId();

        return TalkContract.ContactsEtag.getRosterEtag(mResolver, accountId);
    }

    /**
     * Sends the stored etag with the roster packet so the server can answer with a not-modified
     * flag, which the listener handles without touching the database; returns the result of
     * sendPacket.
     */
    public boolean requestRoster() {
        RosterPacket getRosterPacket = new RosterPacket();
        String rosterEtag = getRosterEtag();

        getRosterPacket.setEtag(rosterEtag);

        return mGTalkConnectionContext.getGTalkConnection().sendPacket(getRosterPacket,
                false);
    }

    /**
     * RosterPacketListener checks this flag and clears it, so the next roster packet for the
     * account is processed as a full roster.
     */
    public void setRosterRequestPendingForAccount(long accountId, boolean val) {
        if (LogTag.sVerbose) {
            log("setRosterRequestPendingForAccount: " + accountId + ", " + val);
        }
        if (val) {
            mRosterRequestPendingMap.put(Long.valueOf(accountId), Boolean.valueOf(val));
        } else {
            mRosterRequestPendingMap.remove(Long.valueOf(accountId));
        }
    }

    /**
     * Returns false for an account that was never flagged, because the map lookup gives null.
     */
    public boolean isRosterRequestPendingForAccount(long accountId) {
        Boolean val = mRosterRequestPendingMap.get(Long.valueOf(accountId));
        return (val != null && val.booleanValue());
    }

    /**
     * Two separate packets may go out. A roster SET is sent when a nickname is given or no
     * invitation is wanted, and a subscribe presence is sent when an invitation is wanted.
     * Example: nickname "" with sendinvitation true sends only the subscribe; nickname "Al" with
     * true sends both; any nickname with false sends only the SET.
     */
    public void createContact(String contact, String nickname, String[] groups,
            boolean sendinvitation) {
        log("createContact: contact=" + contact + ", nickname=" + nickname
                + ", subscribe=" + sendinvitation);

        // send a roster set when a nickname is given or no subscription is requested
        if (!TextUtils.isEmpty(nickname) || !sendinvitation) {
            final RosterPacket rosterPacket = new RosterPacket();
            rosterPacket.setType(IQ.Type.SET);

            RosterPacket.Item item = new RosterPacket.Item(contact, nickname);

            rosterPacket.addRosterItem(item);

            IQPacketManager iqPacketManager =  mGTalkConnectionContext.getIQPacketManager();
            // The reply handler only logs an error reply; this method never writes the contacts
            // table.
            iqPacketManager.sendPacket(rosterPacket, new IQPacketHandler() {
                public void handlePacket(IQ packet) {
                    if (packet.getType() == IQ.Type.ERROR) {
                        Log.e("GTalkService", "createContact failed!");
                    }
                }

            }, true);
        }

        if (sendinvitation) {
            // send a subscribe presence packet
            Presence presencePacket = new Presence(Presence.Type.SUBSCRIBE);
            presencePacket.setTo(contact);

            mGTalkConnectionContext.getGTalkConnection().sendPacket(presencePacket);
        }
    }

    /**
     * Reads the stored contact type and maps 3 to BLOCKED, 4 to HIDDEN and 5 to PINNED, with any
     * other value giving DEFAULT, so the SET carries the contact's current status along with the
     * new nickname.
     */
    public void editContactNickname(long accountId, String contact, String nickname) {
        int type = DatabaseHelper.getContactTypeForUser(mResolver, contact, accountId);
        RosterPacket.Item.G_STATUS gStatus;
        switch (type) {
            case 3:
                gStatus = RosterPacket.Item.G_STATUS.BLOCKED;
                break;
            case 4:
                gStatus = RosterPacket.Item.G_STATUS.HIDDEN;
                break;
            case 5:
                gStatus = RosterPacket.Item.G_STATUS.PINNED;
                break;
            default:
                gStatus = RosterPacket.Item.G_STATUS.DEFAULT;
                break;
        }
        editContactInfo(contact, nickname, gStatus);
    }

    /**
     * Checks the local contacts table first; if the contact is not stored, it only logs and sends
     * nothing. Otherwise it sends a SET whose single item has type REMOVE and a null nickname.
     */
    public void removeContact(long accountId, String contact) {
        log("removeContact: contact=" + contact + ", accountId=" + accountId);
        boolean hasContact = DatabaseHelper.rosterHasContact(mContext
                .getContentResolver(), contact, accountId);
        if (!hasContact) {
            log("removeContact: cannot find " + contact + " in db, bail");
        } else {
            final RosterPacket rosterPacket = new RosterPacket();
            rosterPacket.setType(IQ.Type.SET);
            RosterPacket.Item item = new RosterPacket.Item(contact, null);
            item.setItemType(RosterPacket.ItemType.REMOVE);

            rosterPacket.addRosterItem(item);
            IQPacketManager iqPacketManager =  mGTalkConnectionContext.getIQPacketManager();
            iqPacketManager.sendPacket(rosterPacket, new IQPacketHandler() {
                public void handlePacket(IQ packet) {
                    if (packet.getType() == IQ.Type.ERROR) {
                        Log.e("GTalkService", "removeContact failed");
                    }
                }
            }, true);
        }
    }

    /**
     * blockContact, pinContact, hideContact and clearContactFlags each pass one fixed status to
     * editContactStatus.
     */
    public void blockContact(long accountId, String contact) {
        editContactStatus(accountId, contact, RosterPacket.Item.G_STATUS.BLOCKED);
    }

    public void pinContact(long accountId, String contact) {
        editContactStatus(accountId, contact, RosterPacket.Item.G_STATUS.PINNED);
    }

    public void hideContact(long accountId, String contact) {
        editContactStatus(accountId, contact, RosterPacket.Item.G_STATUS.HIDDEN);
    }

    public void clearContactFlags(long accountId, String contact) {
        editContactStatus(accountId, contact, RosterPacket.Item.G_STATUS.DEFAULT);
    }

    /**
     * Reads the stored nickname so that changing the status sends the existing name back with it;
     * this mirrors editContactNickname, which keeps the status while changing the name.
     */
    private void editContactStatus(long accountId, String contact,
            RosterPacket.Item.G_STATUS gStatus) {
        String nickname = DatabaseHelper.getNicknameForContact(mResolver,
                contact, accountId);
        editContactInfo(contact, nickname, gStatus);
    }

    /**
     * Builds a SET with one item carrying both nickname and status, because each of the edit paths
     * sends the full pair.
     */
    private void editContactInfo(String contact, String nickname,
            RosterPacket.Item.G_STATUS gStatus) {
        final RosterPacket rosterPacket = new RosterPacket();
        rosterPacket.setType(IQ.Type.SET);
        RosterPacket.Item item = new RosterPacket.Item(contact, nickname);
        item.gExtensionSetStatus(gStatus);

        rosterPacket.addRosterItem(item);

        IQPacketManager iqPacketManager = mGTalkConnectionContext.getIQPacketManager();
        iqPacketManager.sendPacket(rosterPacket, new IQPacketHandler() {
                public void handlePacket(IQ packet) {
                    if (packet.getType() == IQ.Type.ERROR) {
                        // Takes the user from the first item of the error reply only for the log
                        // message; a reply with no items logs nothing.
                        RosterPacket rosterPacket = (RosterPacket) packet;
                        Iterator itor = rosterPacket.getRosterItems();
                        if (itor.hasNext()) {
                            RosterPacket.Item item = (RosterPacket.Item) itor.next();
                            String contact = item.getUser();
                            Log.e("GTalkService", "set roster for " + contact + " failed.");
                        }
                    }
                }
            }, true);
    }

    /**
     * Reports a presence change for the given user to the roster listener.
     * @param to the user whose presence changed
     * @param p the new presence, or null if the user is unavailable
     */
    private void fireRosterPresenceEvent(String to, Presence p) {
        mRosterListenerImpl.presenceChanged(to, p);
    }

    /**
     * Forwards straight to the roster listener with no arguments.
     */
    void notifyPresenceChanged() {
        mRosterListenerImpl.notifyPresenceChanged();
    }

    private void removePresenceForUser(String from) {
        // report the user as unavailable
        fireRosterPresenceEvent(from, null);
    }

    /**
     * Copies user, name, item type and item status. The Google extension fields (status, rejected,
     * quick contact) are copied only when extended contact attributes are supported; otherwise the
     * entry keeps whatever RosterEntry defaults to.
     */
    private RosterEntry createRosterEntry(RosterPacket.Item item) {
        String user = item.getUser();
        String name = item.getName();
        RosterPacket.ItemType itemType = item.getItemType();
        RosterPacket.ItemStatus itemStatus = item.getItemStatus();

        RosterEntry entry = new RosterEntry(user, name, itemType, itemStatus, null);

        if (GoogleExtensions.getSupportExtendedContactAttribute()) {
            entry.googleSetStatus(item.gExtensionGetStatus());
            entry.googleSetRejected(item.gExtensionGetRejected());
            entry.setQuickContact(item.isQuickContact());
        }

        return entry;
    }

    /**
     * Builds an entry for a stored contact that a full roster no longer lists. Only the username
     * is known, so the type is fixed to REMOVE and the status to UNSUBCRIPTION_PENDING.
     */
    private RosterEntry createDeleteRosterEntry(String username) {
        return new RosterEntry(username, null, RosterPacket.ItemType.REMOVE,
               RosterPacket.ItemStatus.UNSUBCRIPTION_PENDING, null);
    }

    /**
     * A blocked contact's presence is reported as unavailable, so it no longer appears online.
     */
    private void handleBlockedEntry(RosterEntry entry) {
        if (entry.isBlocked()) {
            String from = entry.getUser();
            if (LogTag.sDebug) {
                log("remove presence for blocked contact = " + from);
            }
            removePresenceForUser(from);
        }
    }

    /**
     * Items of type REMOVE always go to deleteEntries, whichever list the caller passes as
     * addEntries. Every other item goes to that list, which is either the add list or the update
     * list, and then goes through the blocked check.
     */
    private void processRosterEntry(RosterPacket.Item item,
            Collection<RosterEntry> addEntries, Collection<RosterEntry> deleteEntries) {
        RosterPacket.ItemType itemType = item.getItemType();
        RosterEntry entry = createRosterEntry(item);

        if (RosterPacket.ItemType.REMOVE.equals(itemType)) {
            log("processRosterEntry: delete " + entry.getUser()
                       + ", type=" + itemType);
            deleteEntries.add(entry);
        } else {
            if (LogTag.sVerbose) {
                log("processRosterEntry: add/update " + entry.getUser()
                        + ", type=" + itemType);
            }
            addEntries.add(entry);

            handleBlockedEntry(entry);
        }
    }

    /**
     * Queries only the usernames listed in the packet. Users with a stored row become updates and
     * the remaining users become adds, so this path never deletes contacts that the packet leaves
     * out. Example: items a and b give the selection "account=? AND (username=? OR username=?)"
     * with the arguments {accountId, a, b}.
     */
    private void processShortRosterUpdate(RosterPacket rosterPacket,
            Collection<RosterEntry> addEntries, Collection<RosterEntry> updateEntries,
            Collection<RosterEntry> deleteEntries, long accountId) {
        int rosterSize = rosterPacket.getRosterItemCount();
        if (0 == rosterSize) {
            log("processShortRosterUpdate: no roster item!");
            return;
        }

        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            log("processShortRosterUpdate: roster size=" + rosterSize);
        }

        // Slot 0 holds the account id, so the users fill slots 1 to rosterSize, which is why i
        // starts at 1.
        String[] selectionArgs = new String[rosterSize+1];
        ArrayList<RosterPacket.Item> items  = rosterPacket.getRosterItemsList();
        HashMap<String, RosterPacket.Item> itemsMap = new HashMap<String, RosterPacket.Item>();

        StringBuilder buf = new StringBuilder();
        buf.append("account=? AND (");

        int i = 1;
        selectionArgs[0] = Long.toString(accountId);

        // The packet's list is locked while it is read here and again while matched items are
        // removed from it below.
        synchronized(items) {
            for (RosterPacket.Item item : items) {
                String user = item.getUser();
                selectionArgs[i] = user;
                itemsMap.put(user, item);

                if (i > 1) {
                    buf.append(" OR ");
                }
                buf.append("username=?");
                i++;
            }
        }
        buf.append(")");

        String selection = buf.toString();

        String[] projection = CONTACT_PROJECTION;

        Cursor contactCursor = mResolver.query(TalkContract.Contacts.CONTENT_URI_CONTACTS_BAREBONE,
                                               projection, selection, selectionArgs,
                                               null);

        if (null != contactCursor) {
            try {
                while (contactCursor.moveToNext()) {
                    String username = contactCursor.getString(0); // see projection
                    RosterPacket.Item entry = itemsMap.get(username);
                    if (entry != null) {
                        synchronized(items) {
                            // Removing matched items leaves in the list only the users with no
                            // stored row, which the final loop treats as additions.
                            items.remove(entry);
                        }
                        processRosterEntry(entry, updateEntries, deleteEntries);
                    }
                }
            } finally {
                contactCursor.close();
            }
        } else {
            logEmptyCursor("processShortRosterUpdate");
        }

        synchronized(items) {
            for (RosterPacket.Item entry : items) {
                // add to add entries
                processRosterEntry(entry, addEntries, deleteEntries);
            }
        }
    }

    /**
     * Scans every stored contact of the account instead of only the packet's users. A stored
     * contact that is in the packet becomes an update; one that is missing becomes a delete only
     * when removeObsolete is set; packet items left over become adds. Full roster replies pass
     * true, and large pushes pass false.
     */
    private void processLongRosterUpdate(RosterPacket rosterPacket,
            Collection<RosterEntry> addEntries, Collection<RosterEntry> updateEntries,
            Collection<RosterEntry> deleteEntries, boolean removeObsolete, long accountId) {
        ArrayList<RosterPacket.Item> items = rosterPacket.getRosterItemsList();

        int rosterSize = rosterPacket.getRosterItemCount();
        HashMap<String, RosterPacket.Item> itemsMap = new HashMap<String, RosterPacket.Item>(
                rosterSize);

        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            log("processLongRosterUpdate: removeObsolete=" + removeObsolete
                    + ", size=" + rosterSize
                    + ", account=" + accountId);
        }
        synchronized (items) {
            for (RosterPacket.Item entry : items) {
                itemsMap.put(entry.getUser(), entry);
            }
        }

        // Reuses the single-slot array kept for this method rather than allocating one on each
        // call.
        mDeleteContactsSelectionArgs[0] = Long.toString(accountId);
        Cursor contactCursor = mResolver.query(TalkContract.Contacts.CONTENT_URI_CONTACTS_BAREBONE,
                                               CONTACT_PROJECTION,
                                               "account=?",
                                               mDeleteContactsSelectionArgs, null);

        if (null != contactCursor) {
            try {
                while (contactCursor.moveToNext()) {
                    String username = contactCursor.getString(0); // see projection
                    RosterPacket.Item entry = itemsMap.get(username);

                    if (null == entry) {
                        // the entry isn't in the response roster, it may have
                        // been deleted on the server
                        if (removeObsolete) {
                            // Column 1 is the stored contact type from CONTACT_PROJECTION.
                            int prevType = contactCursor.getInt(1); // see projection
                            // A stored contact with type 2 is never deleted just for being missing
                            // from the roster.
                            if (prevType != 2) {
                                if (LogTag.sVerbose) {
                                    log("processLongRosterUpdate: add " + username
                                            + " to deleteEntries");
                                }
                                deleteEntries.add(createDeleteRosterEntry(username));
                            }
                        }
                    } else {
                        synchronized (items) {
                            // As in the short path, removing the matched item leaves only unknown
                            // users for the final add loop.
                            items.remove(entry);
                        }
                        // it will delete entries if type == REMOVE
                        processRosterEntry(entry, updateEntries, deleteEntries);
                    }
                }
            } finally {
                contactCursor.close();
            }
        } else {
            logEmptyCursor("processLongRosterUpdate");
        }

        synchronized (items) {
            for (RosterPacket.Item entry : items) {
                // add to add entries
                processRosterEntry(entry, addEntries, deleteEntries);
            }
        }
    }

    /**
     * Calls each listener method only for a non-empty list, in the order add, update, delete. The
     * roster is always marked as fetched, and when all three lists are empty notifyRosterChanged
     * runs instead, so observers still get a signal. Example: a packet whose items all match
     * stored rows calls only entriesUpdated.
     */
    private void fireRosterChangedEvent(long accountId,
            ArrayList<RosterEntry> addEntries, ArrayList<RosterEntry> updateEntries,
            ArrayList<RosterEntry> deleteEntries) {
        boolean notified = false;

        if (addEntries != null && !addEntries.isEmpty()) {
            mRosterListenerImpl.entriesAdded(accountId, addEntries);
            notified = true;
        }

        if (updateEntries != null && !updateEntries.isEmpty()) {
            mRosterListenerImpl.entriesUpdated(accountId, updateEntries);
            notified = true;
        }

        if (deleteEntries != null && !deleteEntries.isEmpty()) {
            mRosterListenerImpl.entriesDeleted(accountId, deleteEntries);
            notified = true;
        }

        mRosterListenerImpl.setRosterFetched(true);

        if (!notified) {
            mRosterListenerImpl.notifyRosterChanged();
        }
    }

    /**
     * Every message from this class goes to the GTalkService tag with the [RosterMgr] prefix.
     */
    private void log(String msg) {
        Log.d("GTalkService", "[RosterMgr] " + msg);
    }

    /**
     * Used when a contacts query returns a null cursor; both update methods then go on with the
     * packet items alone.
     */
    private void logEmptyCursor(String function) {
        Log.e("GTalkService", "[RosterMgr] " + function + ": empty cursor, possibly low memory");
    }

    /**
     * AVAILABLE presence is forwarded with the packet and UNAVAILABLE is forwarded as null; any
     * other presence type, such as SUBSCRIBE, is ignored.
     */
    private class PresencePacketListener implements PacketListener {
        public void processPacket(Packet packet) {
            Presence p = (Presence) packet;
            String from = p.getFrom();
            if (p.getType() == Presence.Type.AVAILABLE) {
                fireRosterPresenceEvent(from, p);
            } else if (p.getType() == Presence.Type.UNAVAILABLE) {
                removePresenceForUser(from);
            }
        }
    }

    /**
     * Passes the whole batch to the roster listener in one call instead of one call per presence.
     */
    private class BatchPresencePacketListener implements PacketListener {
        public void processPacket(Packet packet) {
            BatchPresence batchPresencePacket = (BatchPresence) packet;
            Collection<Presence> presenceStanzas = batchPresencePacket.getPresenceStanzaList();
            mRosterListenerImpl.presenceChanged(presenceStanzas);
        }
    }

    /**
     * Chooses the update strategy for each incoming roster packet, notifies the roster listener
     * and stores the new etag.
     */
    private class RosterPacketListener implements PacketListener {
        public void processPacket(Packet packet) {
            RosterPacket rosterPacket = (RosterPacket) packet;
            long accountId = packet.getAccountId();
            boolean gettingRoster = false;

            // A RESULT, or any roster packet that arrives while a request is pending for the
            // account, is treated as the reply to requestRoster and clears the pending flag. The
            // check and the clear sit in one block locked on this listener.
            synchronized (this) {
                if ((rosterPacket.getType() == IQ.Type.RESULT)
                        || isRosterRequestPendingForAccount(accountId)) {
                    setRosterRequestPendingForAccount(accountId, false);
                    gettingRoster = true;
                }
            }

            // The etag is read before processing but saved only at the end of the modified branch;
            // the not-modified branch keeps the stored etag.
            String etag = rosterPacket.getEtag();
            Boolean b = rosterPacket.getNotModified();
            // A missing not-modified value counts as false, so the packet is processed as a
            // change.
            boolean notModified =  (b != null) && b.booleanValue();

            if (notModified) {
                // no need to update the existing roster
                log("roster not modified");

                // The cached roster is still current, so it is marked as fetched and observers are
                // notified without any database work.
                mRosterListenerImpl.setRosterFetched(true);
                mRosterListenerImpl.notifyRosterChanged();
            } else {
                // roster has been changed (or it is not in response to
                // getRoster request)

                ArrayList<RosterEntry> addEntries = new ArrayList<RosterEntry>();
                ArrayList<RosterEntry> updateEntries = new ArrayList<RosterEntry>();
                ArrayList<RosterEntry> deleteEntries = new ArrayList<RosterEntry>();

                // Only remove obsolete items if this is a roster result or
                // a response to a request we sent to get roster
                if (gettingRoster) {
                    // A full roster reply uses removeObsolete true, so stored contacts the server
                    // no longer lists are deleted.
                    processLongRosterUpdate(rosterPacket, addEntries, updateEntries,
                            deleteEntries, true, accountId);
                } else {
                    // See if it is an incremental update or a long roster
                    if (rosterPacket.getRosterItemCount() < 50) {
                        processShortRosterUpdate(rosterPacket, addEntries, updateEntries,
                                deleteEntries, accountId);
                    } else {
                        processLongRosterUpdate(rosterPacket, addEntries, updateEntries,
                                deleteEntries, false, accountId);
                    }
                }

                // Listeners are notified before the new etag is written, so the etag is stored
                // only after the changes have been handed over.
                fireRosterChangedEvent(accountId, addEntries, updateEntries, deleteEntries);

                DatabaseHelper.setRosterEtag(mResolver, accountId, etag);
            }
        }
    }
}
