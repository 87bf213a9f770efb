/*
 * Handles presence subscription traffic for one chat connection: it listens for Presence and
 * BatchPresence packets, keeps a pending-invitation row per requester in the contacts provider,
 * answers subscription packets and raises or clears status bar notifications. init must run before
 * initConnection and before any packet arrives, because the listener reads the context and
 * resolver that init stores. An incoming SUBSCRIBE records or refreshes the invitation and
 * notifies only once per invitation. acceptRequestForUser and declineRequestForUser delete that
 * row, clear the notification and reply SUBSCRIBED or UNSUBSCRIBED. The where clause and its
 * selection array are built once and refilled before each query, so queries share that state.
 */
package com.google.android.gsf.gtalkservice;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.google.android.gsf.R;
import com.google.android.gsf.TalkContract;
import com.google.android.gsf.gtalkservice.service.GTalkService;
import com.google.android.gsf.gtalkservice.service.StatusBarNotifier;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AccountIdFilter;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.BatchPresence;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class SubscriptionManager {
    
    /**
     * Column order matters: receivedSubscriptionRequestFromContact reads index 0 as the status and
     * index 1 as the type.
     */
    private static final String[] CONTACT_SUBSCRIPTION_PROJECTION = new String[] {
        "subscriptionStatus",
        "subscriptionType"
    };

    private ContentResolver mResolver;
    private GTalkConnectionContext mGTalkConnectionContext;
    /**
     * Created once, on the first initConnection, and reused on later connections, so every
     * connection gets the same listener object.
     */
    private PacketListener mSubscribeListener = null;

    private PacketFilter mPresenceFilter;
    private PacketFilter mBatchPresenceFilter;
    /**
     * Built once in init as "username=? AND account=?". The matching two-slot array below is one
     * shared object that updateSelectionArgs overwrites before each query.
     */
    private String mWhereClause;
    private String[] mSelectionArgs;

    /**
     * Must be called before initConnection. It stores the resolver and connection context and
     * prepares the reusable selection.
     */
    void init(ContentResolver resolver, 
            GTalkConnectionContext gTalkConnectionContext, 
            final Handler handler) {
        mResolver = resolver;
        mGTalkConnectionContext = gTalkConnectionContext;
        computeWhereClause();
    }
    
    /**
     * Registers the single listener twice, once per filter, so both single presences and batches
     * reach it. Both filters also require the connection's account id. They are built only on the
     * first call, using the account filter the context returns at that time.
     */
    void initConnection(XMPPConnection connection) {
        if (mSubscribeListener == null) {
            mSubscribeListener = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    GTalkConnection gcm = mGTalkConnectionContext.getGTalkConnection();
                    ImSession session = gcm.getDefaultImSessionImpl();
                    // Packets that arrive before the default session is logged in are dropped, not
                    // queued.
                    if (!session.isLoggedIn()) {
                        log("processPacket: not logged in! drop " + packet);
                        return;
                    }
                    if ((packet instanceof Presence)) {
                        processPresencePacket((Presence) packet);
                    } else if ((packet instanceof BatchPresence)) {
                        BatchPresence bp = (BatchPresence) packet;
                        // Each stanza in a batch is handled exactly as if it had arrived on its
                        // own.
                        for (Presence p : bp.getPresenceStanzaList()) {
                            processPresencePacket(p);
                        }                    
                    }
                }
            };
            
            AccountIdFilter accountIdFilter = mGTalkConnectionContext.getGTalkConnectionAccountIdFilter();
            mPresenceFilter = new AndFilter(
                    new PacketTypeFilter(Presence.class), accountIdFilter);
            mBatchPresenceFilter = new AndFilter(
                    new PacketTypeFilter(BatchPresence.class), accountIdFilter);
            
        }
        connection.addPacketListener(mSubscribeListener, mPresenceFilter);
        connection.addPacketListener(mSubscribeListener, mBatchPresenceFilter);
    }
    
    /**
     * The array is sized to match the two placeholders, username first and account second.
     */
    private void computeWhereClause() {
        StringBuilder sb = new StringBuilder("username");
        sb.append("=? AND ").append("account").append("=?");
        mWhereClause = sb.toString();
        mSelectionArgs = new String[2];
    }
    
    /**
     * Writes into the shared array, so the values last only until the next call. The account id
     * goes in as a decimal string, e.g. 42 becomes "42".
     */
    private void updateSelectionArgs(String username, long accountId) {
        mSelectionArgs[0] = username;
        mSelectionArgs[1] = String.valueOf(accountId);
    }

    /**
     * Looks up this user under this account and reads the status and type of the first matching
     * row. No row: the contact is inserted and the user is notified. A row already holding status
     * 1 and type 5: nothing is written and no second notification is shown. Any other row: it is
     * updated to 1 and 5 and the user is notified. Repeated SUBSCRIBE packets from one user
     * therefore notify only once until that row changes.
     */
    void receivedSubscriptionRequestFromContact(String username, long accountId) {
        if (LogTag.sDebug) {
            log("receivedSubscriptionRequestFromContact: " + username);
        }
        updateSelectionArgs(username, accountId);
        
        Cursor cursor = mResolver.query(TalkContract.Contacts.CONTENT_URI_CONTACTS_BAREBONE,
                CONTACT_SUBSCRIPTION_PROJECTION, mWhereClause, mSelectionArgs, null);
        // Stays true when the cursor is null or has no rows, so a failed query takes the add
        // branch.
        boolean empty = true;
        boolean doNotification = true;
        int status = 0;
        int type = 0;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                empty = false;
                status = cursor.getInt(0);
                type = cursor.getInt(1);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        if (empty) {
            // no entry, add the contact to DB
            if (LogTag.sVerbose) {
                log("add " + username + ", account=" + accountId + " to contacts db");
            }
            // Writes the same status 1 and type 5 pair that the check below compares against. A
            // later request from the same user then takes the old-invitation branch.
            DatabaseHelper.addContact(mResolver, accountId, 0L, username, username,
                    0,
                    1,
                    5);
        } else {
            if ((1 == status) &&
                    (5 == type)) {
                // the invitation is already recorded, don't notify again
                if (LogTag.sDebug) {
                    log("receivedSubscriptionRequestFromContact: old invitation");
                }
                doNotification = false;
            } else {
                // update DB
                DatabaseHelper.updateContact(mResolver, accountId, 0L, username, username,
                        0, 
                        1,
                        5);
            }
        }
        
        if (doNotification) {
            notifyNewSubscriptionRequest(username, accountId);
        }
    }

    /**
     * Deletes this user's row under the account, then signals a roster change and clears the
     * status bar notification. Accept, decline and an incoming UNSUBSCRIBE all use this.
     */
    void removeSubscriptionRequestFromUser(String username, long accountId) {
        
        DatabaseHelper.deleteContact(mResolver, accountId, username);

        notifySubscriptionRequestRemoved(username, accountId);
    }

    /**
     * The pending row is removed before the roster manager creates the contact, and only then is
     * SUBSCRIBED sent. An IllegalStateException from sending is caught and logged, so the database
     * changes stay in place even if the reply never goes out.
     */
    public void acceptRequestForUser(long accountId, String username, String nickname, String[] groups) {
        if (LogTag.sDebug) {
            log("accept subscription request from " + username + ", account=" + accountId);
        }
        removeSubscriptionRequestFromUser(username, accountId);
        
        RosterManager rosterManager = mGTalkConnectionContext.getRosterManager();
        rosterManager.createContact(username, nickname, groups, false);

        // let the requestor know the request was accepted
        Presence packet = new Presence(Presence.Type.SUBSCRIBED);
        packet.setTo(username);

        try {
            GTalkConnection gTalkConnection = mGTalkConnectionContext.getGTalkConnection();
            gTalkConnection.sendPacket(packet);
        } catch (IllegalStateException e) {
            Log.w("GTalkService", "acceptRequestForUser caught " + e);
        }
    }

    /**
     * Follows the same steps as accepting but creates no roster contact, and replies UNSUBSCRIBED.
     */
    public void declineRequestForUser(long accountId, String user) {
        if (LogTag.sDebug) {
            log("decline subscription request from " + user + ", account=" + accountId);
        }
        removeSubscriptionRequestFromUser(user, accountId);

        // let the requestor know they are now unsubscribed
        Presence packet = new Presence(Presence.Type.UNSUBSCRIBED);
        packet.setTo(user);
        try {
            GTalkConnection gTalkConnection = mGTalkConnectionContext.getGTalkConnection();
            gTalkConnection.sendPacket(packet);
        } catch (IllegalStateException e) {
            Log.w("GTalkService", "declineRequestForUser caught " + e);
        }
    }

    /**
     * Dispatches on the presence type. The sender is reduced to its bare address for database and
     * notification work, e.g. "a@b/res" becomes "a@b", while replies go to the full sender
     * address. The account id comes from the current connection. Types other than the four tested
     * here are ignored.
     */
    private void processPresencePacket(Presence presence) {
        if (presence == null) return;
        Presence.Type type = presence.getType();
        final String from = presence.getFrom();
        final String bareFrom = StringUtils.parseBareAddress(from);
        
        GTalkConnection gtalkConn = mGTalkConnectionContext.getGTalkConnection();
        final long accountId = gtalkConn.getAccountId();
        if (type == Presence.Type.SUBSCRIBE) {
            if (LogTag.sVerbose) {
                log("got presence SUBSCRIBE from " + from);
            }
            receivedSubscriptionRequestFromContact(bareFrom, accountId);
        } else if (type == Presence.Type.UNSUBSCRIBE) {
            if (LogTag.sVerbose) {
                log("got presence UNSUBSCRIBE from " + from);
            }
            // The requester withdrew: its pending row and notification are removed, and the
            // UNSUBSCRIBED reply below confirms it.
            removeSubscriptionRequestFromUser(bareFrom, accountId);

            Presence packet = new Presence(Presence.Type.UNSUBSCRIBED);
            packet.setTo(presence.getFrom());
            try {
                gtalkConn.sendPacket(packet);
            } catch (IllegalStateException e) {
                loge("ProcessPacketCallback: caught " + e);
            }
        } else if (type == Presence.Type.SUBSCRIBED) {
            if (LogTag.sVerbose) {
                log("got presence SUBSCRIBED from " + from);
            }
            // send a SUBSCRIBE back
            Presence packet = new Presence(Presence.Type.SUBSCRIBE);
            // The reply goes to the full address, resource included. A send failure is only
            // logged, and the pending-list cleanup below still runs.
            packet.setTo(presence.getFrom());
            try {
            	gtalkConn.sendPacket(packet);
            } catch (IllegalStateException e) {
                loge("ProcessPacketCallback: caught " + e);
            }
            
            // Remove the contact from your pending list if there is one.
            long fromContactId = DatabaseHelper.getIdForContact(mResolver, bareFrom, accountId);
            // A positive id means a contact row exists for this sender under this account.
            if (fromContactId > 0) {
                if (LogTag.sVerbose) {
                    log("fromContactId is " + fromContactId);
                }
                // The row counts as pending only when the presence table has no entry for it. The
                // notification is cleared and the row deleted before the roster manager recreates
                // the contact, so the new contact starts with no leftover row.
                if (!DatabaseHelper.presenceHasUser(mResolver, fromContactId)) {
                    if (LogTag.sVerbose) {
                        log("contact has a pending subscription");
                    }
                    mGTalkConnectionContext.getService().getStatusBarNotifier()
                        .removeSubscriptionNotificationFor(bareFrom, accountId, 
                                gtalkConn.getSettingsMap());
                    // remove the old contact
                    DatabaseHelper.deleteContact(mResolver, accountId, bareFrom);
                    // and create it again through the roster manager
                    mGTalkConnectionContext.getRosterManager().createContact(bareFrom, null, null, false);
                }
            }
        } else if (type == Presence.Type.UNSUBSCRIBED) {
            if (LogTag.sVerbose) {
                log("got presence UNSUBSCRIBED from " + from);
            }
            // now send an unsubscribe request
            Presence packet = new Presence(Presence.Type.UNSUBSCRIBE);
            // Answers the peer's UNSUBSCRIBED with an UNSUBSCRIBE to its full address. A failure
            // is only logged.
            packet.setTo(presence.getFrom());
            try {
                gtalkConn.sendPacket(packet);
            } catch (IllegalStateException e) {
                loge("ProcessPacketCallback: caught " + e);
            }
        }
    }
    
    /**
     * Signals the roster change before posting the status bar notification.
     */
    private void notifyNewSubscriptionRequest(String userId, long accountId) {
        mGTalkConnectionContext.getRosterHandler().notifyRosterChanged();

        notifyInvitationViaStatusNotifier(userId, accountId);
    }

    /**
     * notify user has invitations
     */
    public void notifyInvitationViaStatusNotifier(String from, long accountId) {
        if (LogTag.sVerbose) {
            log("notifyNewSubscriptionRequest (" + from + ") call notifier");
        }
        GTalkService gtalkService = mGTalkConnectionContext.getService();
        Resources res = gtalkService.getResources();
        // The notification body is the string resource formatted with the requester's bare
        // address.
        String body = res.getString(R.string.subscription_notify_text, from);
        gtalkService = mGTalkConnectionContext.getService();
        StatusBarNotifier sbn = gtalkService.getStatusBarNotifier();
        sbn.notifySubscriptionRequest(from, body, accountId,
                mGTalkConnectionContext.getGTalkConnection().getSettingsMap());
    }

    /**
     * Mirrors notifyNewSubscriptionRequest: a roster change is signalled, then this user's
     * subscription notification for the account is removed.
     */
    private void notifySubscriptionRequestRemoved(String from, long accountId) {
        mGTalkConnectionContext.getRosterHandler().notifyRosterChanged();
        
        GTalkService gtalkService = mGTalkConnectionContext.getService();
        StatusBarNotifier sbn = gtalkService.getStatusBarNotifier();
        sbn.removeSubscriptionNotificationFor(from, accountId,
                mGTalkConnectionContext.getGTalkConnection().getSettingsMap());
    }
    
    private void log(String s) {
        Log.d("GTalkService", "[SubsMgr] " + s);
    }
    
    private void loge(String s) {
        Log.e("GTalkService", "[SubsMgr] " + s);
    }

}
