/*
 * Mirrors an XMPP roster and contact presence into the Talk content provider, and tells remote
 * IRosterListener binders when the roster, contact presence or self presence changes. init must
 * run before anything else, because it supplies the resolver, connection context and handler, and
 * it creates the listener list. Batches of roster entries become insert or update operations that
 * are applied in one batch, after which listeners are notified. Presence packets are written to
 * the presence table and to ContactPresence rows while holding mPresenceLock, and only while the
 * logged-in flag is set; onLoggedOut clears that flag and wipes the account's presence. A single
 * presence change notifies listeners through a delayed handler post, while a batch notifies them
 * at once.
 */
package com.google.android.gsf.gtalkservice;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gsf.TalkContract;
import com.google.android.gtalkservice.IRosterListener;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Holds the listener list and the login and fetch flags that the roster and presence paths share.
 * mResolver, mHandler and the listener list stay null until init, so every other method depends on
 * init having run first.
 */
public class RosterListenerImpl {

    // mPresenceLock is used to synchronize writes of presence to the database
    private Object mPresenceLock = new Object();

    /**
     * True while a delayed presence notification is pending on mHandler, so schedulePresenceNotify
     * posts at most one runnable at a time. The runnable itself resets it after it notifies.
     */
    private boolean mPresenceUpdateScheduled;
    /**
     * Set from outside through setRosterFetched. When it is true, a newly added listener gets an
     * immediate rosterChanged call, so it does not wait for the next roster change to learn that
     * data exists.
     */
    private boolean mRosterFetched;
    /**
     * Gates every presence write. The presence paths read it inside mPresenceLock, and onLoggedOut
     * clears it under the same lock, so a write that takes the lock after logout stores nothing.
     */
    private boolean mLoggedIn;
    private ContentResolver mResolver;
    private GTalkConnectionContext mGTalkConnectionContext;
    /**
     * The list object doubles as the monitor for adding and removing listeners. It is created
     * fresh in init.
     */
    private ArrayList<IRosterListener> mRemoteRosterListeners;
    /**
     * Shared dispatcher for the three public notify methods. Each one passes its own Callable
     * together with the listener list.
     */
    private RemoteListenerCallback<IRosterListener> mRosterListenerCallback
            = new RemoteListenerCallback<IRosterListener>();
    /**
     * Used only to post the delayed presence notification.
     */
    private Handler mHandler;

    /**
     * Calling this again replaces the listener list, which drops any listeners registered before.
     */
    public void init(ContentResolver resolver, GTalkConnectionContext gtalkContext,
            Handler handler) {
        mResolver = resolver;
        mGTalkConnectionContext = gtalkContext;
        mHandler = handler;
        mRemoteRosterListeners = new ArrayList<IRosterListener>();
    }

    public boolean isRosterFetched() {
        return mRosterFetched;
    }

    public void setRosterFetched(boolean fetched) {
        if (LogTag.sDebug) log("setRosterFetched: " + fetched);
        mRosterFetched = fetched;
    }

    /**
     * add a remote roster listener, and notify it right away if the roster is already fetched.
     */
    public void addRemoteRosterListener(IRosterListener listener) {
        // Listeners are matched by binder identity rather than by object. A repeat registration of
        // the same remote binder returns early and gets no immediate notification.
        IBinder remote = listener.asBinder();
        synchronized (mRemoteRosterListeners) {
            // check to see if we already have this roster listener.
            for (IRosterListener rl : mRemoteRosterListeners) {
                if (rl.asBinder() == remote) {
                    return;
                }
            }
            mRemoteRosterListeners.add(listener);
        }

        // The immediate notify happens outside the lock. If the remote call fails here, the new
        // listener is removed again.
        if (isRosterFetched()) {
            notifyRosterChanged(listener);
        }
    }

    /**
     * remove the roster listener.
     */
    public void removeRemoteRosterListener(IRosterListener listener) {
        // Removal also matches by binder, so a different proxy object for the same remote binder
        // still removes the registered entry.
        IBinder remote = listener.asBinder();

        synchronized (mRemoteRosterListeners) {
            for (IRosterListener rl : mRemoteRosterListeners) {
                if (rl.asBinder() == remote) {
                    mRemoteRosterListeners.remove(rl);
                    // Stopping right after remove matters: going on with the for-each over an
                    // ArrayList that was just changed would throw ConcurrentModificationException.
                    // It also means only the first match is removed, which is enough because
                    // addRemoteRosterListener prevents duplicates.
                    break;
                }
            }
        }
    }

    /**
     * Each Callable wraps a per-listener notify that catches RemoteException on its own, and
     * always returns true.
     */
    private RemoteListenerCallback.Callable<IRosterListener> mRosterListenerCallable =
            new RemoteListenerCallback.Callable<IRosterListener>() {
        public boolean call(IRosterListener listener) {
            notifyRosterChanged(listener);
            return true;
        }
    };

    /**
     * notify the listeners about the change.
     */
    public boolean notifyRosterChanged() {
        // The boolean comes straight from RemoteListenerCallback.call; this class adds no meaning
        // of its own to it.
        return mRosterListenerCallback.call(mRemoteRosterListeners, mRosterListenerCallable);
    }

    /**
     * A RemoteException, for example from a remote process that has died, drops that listener so
     * later notifications skip it.
     */
    private void notifyRosterChanged(IRosterListener listener) {
        try {
            listener.rosterChanged();
        } catch (RemoteException e) {
            Log.w("GTalkService", "[RosterListenerImpl] notifyRosterChanged caught " + e
                  + ", removing listener " + listener);
            removeRosterListener(listener);
        }
    }

    private RemoteListenerCallback.Callable<IRosterListener> mPresenceListenerCallable =
            new RemoteListenerCallback.Callable<IRosterListener>() {
        public boolean call(IRosterListener listener) {
            notifyPresenceChanged(listener);
            return true;
        }
    };

    /**
     * notify the listeners about the change.
     */
    public boolean notifyPresenceChanged() {
        return mRosterListenerCallback.call(mRemoteRosterListeners, mPresenceListenerCallable);
    }

    private void notifyPresenceChanged(IRosterListener listener) {
        try {
            // null is passed, so no single contact is named; the call only signals that presence
            // data changed.
            listener.presenceChanged(null);
        } catch (RemoteException e) {
            Log.w("GTalkService", "notifyPresenceChanged caught " + e
                  + ", removing listener " + listener);
            removeRosterListener(listener);
        }
    }

    private RemoteListenerCallback.Callable<IRosterListener> mSelfPresenceListenerCallable =
            new RemoteListenerCallback.Callable<IRosterListener>() {
        public boolean call(IRosterListener listener) {
            notifySelfPresenceChanged(listener);
            return true;
        }
    };

    /**
     * notify the listeners about the change.
     */
    public boolean notifySelfPresenceChanged() {
        return mRosterListenerCallback.call(mRemoteRosterListeners, mSelfPresenceListenerCallable);
    }

    /**
     * Nothing in this class calls the public form, so self-presence notification is driven only by
     * outside callers.
     */
    private void notifySelfPresenceChanged(IRosterListener listener) {
        try {
            if (LogTag.sDebug) log("notifySelfPresenceChanged");
            listener.selfPresenceChanged();
        } catch (RemoteException e) {
            Log.w("GTalkService", "notifySelfPresenceChanged caught " + e
                  + ", removing listener " + listener);
            removeRosterListener(listener);
        }
    }

    /**
     * Removes by equals() on the listener object itself, unlike removeRemoteRosterListener, which
     * matches binders. The failure paths use it and pass the listener instance they were handed.
     */
    private void removeRosterListener(IRosterListener listener) {
        synchronized (mRemoteRosterListeners) {
            mRemoteRosterListeners.remove(listener);
        }
    }

    /**
     * Coalesces presence notifications. For example, changes at 0 s, 1 s and 2 s produce a single
     * notifyPresenceChanged at about 3 s, and a change at 3.5 s schedules a new one.
     */
    private void schedulePresenceNotify() {
        if (!mPresenceUpdateScheduled) {
            if (LogTag.sVerbose) log("schedulePresenceNotify: in 3000 ms");
            mHandler.postDelayed(new Runnable() {
                    public void run() {
                        notifyPresenceChanged();
                        // Cleared only after the notify, so the next presence change that arrives
                        // after this point schedules a fresh post.
                        mPresenceUpdateScheduled = false;
                    }
                }, 3000);
            mPresenceUpdateScheduled = true;
        }
    }

    /**
     * Returns the roster nickname unless it is null or empty; in that case it falls back to the
     * abbreviated form of the JID. A null fallback is only logged and is still returned, so it is
     * stored as the nickname.
     */
    private String setNickname(String nickname, String jid) {
        if (TextUtils.isEmpty(nickname)) {
            nickname = StringUtils.parseAbbrevAddress(jid);
            if (nickname == null) {
                Log.e("GTalkService",
                        "RosterListenerImpl.setNickname: username=" + jid + ", nickname=" + nickname);
            }
        }
        return nickname;
    }

    /**
     * Do a bulk insert on all the roster entries.
     */
    public void entriesAdded(long accountId, ArrayList<RosterEntry> entries) {
        // Yield is allowed on operations 0, 300, 600 and so on, which lets the provider commit and
        // give up its transaction at those points during a long batch. For example, 650 entries
        // yield at indexes 0, 300 and 600.
        final int PERSIST_SIZE = 300;
        // batchCount is used only for the debug log.
        int batchCount = entries.size();
        if (LogTag.sDebug) log("entriesAdded: add roster for " + batchCount + " contacts, "
                               + ", accountId=" + accountId);

        long start = System.currentTimeMillis();
        int i = 0;

        final ArrayList<ContentProviderOperation> operationList
                = new ArrayList<ContentProviderOperation>();
        for (RosterEntry rosterEntry : entries) {
            String from = rosterEntry.getUser();
            String nickname = setNickname(rosterEntry.getName(), from);

            // Precedence is blocked, then hidden, then pinned, so an entry that is both blocked
            // and pinned stores 3. An entry with none of these stores 0.
            int quickListType = 0;
            if (rosterEntry.isBlocked()) {
                quickListType = 3;
            } else if (rosterEntry.isHidden()) {
                quickListType = 4;
            } else if (rosterEntry.isPinned()) {
                quickListType = 5;
            }

            // SUBSCRIPTION_PENDING maps to 1 and UNSUBCRIPTION_PENDING to 2. Any other status,
            // null included, stays 0.
            int subscriptionStatus = 0;
            RosterPacket.ItemStatus status = rosterEntry.getStatus();
            if (status == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {
                subscriptionStatus = 1;
            } else if (status == RosterPacket.ItemStatus.UNSUBCRIPTION_PENDING) {
                subscriptionStatus = 2;
            }

            // TO maps to 2, FROM to 3, BOTH to 4 and REMOVE to 1. Any other type, null included,
            // stays 0.
            int subscriptionType = 0;
            RosterPacket.ItemType subscriptionMode = rosterEntry.getType();
            if (subscriptionMode == RosterPacket.ItemType.TO) {
                subscriptionType = 2;
            } else if (subscriptionMode == RosterPacket.ItemType.FROM) {
                subscriptionType = 3;
            } else if (subscriptionMode == RosterPacket.ItemType.BOTH) {
                subscriptionType = 4;
            } else if (subscriptionMode == RosterPacket.ItemType.REMOVE) {
                subscriptionType = 1;
            }

            boolean isQC = rosterEntry.isQuickContact();
            boolean rejected = rosterEntry.googleGetRejected();
            // One insert row per entry. The columns match the ones entriesUpdated writes, plus
            // account and username, which that method uses as its row key instead.
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newInsert(TalkContract.Contacts.CONTENT_URI);
            builder.withValue("account", accountId);
            builder.withValue("username", from);
            builder.withValue("nickname", nickname);
            builder.withValue("type", quickListType);
            builder.withValue("subscriptionStatus", subscriptionStatus);
            builder.withValue("subscriptionType", subscriptionType);
            builder.withValue("qc", isQC ? 1 : 0);
            builder.withValue("rejected", rejected ? 1 : 0);
            builder.withYieldAllowed(i % PERSIST_SIZE == 0);
            operationList.add(builder.build());
            ++i;
        }

        try {
            // Failures are only logged, and notifyRosterChanged below still runs even when the
            // batch throws.
            mResolver.applyBatch("com.google.android.providers.talk", operationList);
        } catch (RemoteException e) {
            Log.e("GTalkService", String.format("%s: %s", e.toString(), e.getMessage()));
        } catch (OperationApplicationException e) {
            Log.e("GTalkService", String.format("%s: %s", e.toString(), e.getMessage()));
        }
        notifyRosterChanged();
    }

    /**
     * Builds one update per entry, keyed on account plus username. An entry with no matching row
     * updates nothing, and nothing is inserted for it.
     */
    public void entriesUpdated(long accountId, ArrayList<RosterEntry> entries) {
        final int PERSIST_SIZE = 300;
        int batchCount = entries.size();
        if (LogTag.sDebug) log("entriesUpdated: " + batchCount + ", accountId=" + accountId);
        long start = System.currentTimeMillis();

        // update contacts table
        StringBuilder buf = new StringBuilder();
        buf.append("account");
        buf.append("=? AND ");
        buf.append("username");
        buf.append("=?");
        String selection = buf.toString();
        // Slot 0 is fixed to the account id for the whole loop; slot 1 is filled in per entry.
        String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(accountId);

        int i = 0;
        final ArrayList<ContentProviderOperation> operationList
                = new ArrayList<ContentProviderOperation>();

        for (RosterEntry rosterEntry : entries) {
            String from = rosterEntry.getUser();
            String nickname = setNickname(rosterEntry.getName(), from);
            ContentProviderOperation.Builder builder;

            int quickListType = 0;
            if (rosterEntry.isBlocked()) {
                quickListType = 3;
            } else if (rosterEntry.isHidden()) {
                quickListType = 4;
            } else if (rosterEntry.isPinned()) {
                quickListType = 5;
            }

            int subscriptionStatus = 0;
            RosterPacket.ItemStatus status = rosterEntry.getStatus();
            if (status == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {
                subscriptionStatus = 1;
            } else if (status == RosterPacket.ItemStatus.UNSUBCRIPTION_PENDING) {
                subscriptionStatus = 2;
            }

            int subscriptionType = 0;
            RosterPacket.ItemType subscriptionMode = rosterEntry.getType();
            if (subscriptionMode == RosterPacket.ItemType.TO) {
                subscriptionType = 2;
            } else if (subscriptionMode == RosterPacket.ItemType.FROM) {
                subscriptionType = 3;
            } else if (subscriptionMode == RosterPacket.ItemType.BOTH) {
                subscriptionType = 4;
            } else if (subscriptionMode == RosterPacket.ItemType.REMOVE) {
                subscriptionType = 1;
            }

            boolean isQC = rosterEntry.isQuickContact();
            boolean rejected = rosterEntry.googleGetRejected();

            // update existing contact information
            builder = ContentProviderOperation.newUpdate(TalkContract.Contacts.CONTENT_URI);
            builder.withValue("nickname", nickname);
            builder.withValue("type", quickListType);
            builder.withValue("subscriptionStatus", subscriptionStatus);
            builder.withValue("subscriptionType", subscriptionType);
            builder.withValue("qc", isQC ? 1 : 0);
            builder.withValue("rejected", rejected ? 1 : 0);
            // Set to this entry's username just before withSelection, so the selection targets
            // only this contact's row within the account.
            selectionArgs[1] = from;
            builder.withSelection(selection, selectionArgs);
            // Same 300-operation yield spacing as entriesAdded.
            builder.withYieldAllowed(i % PERSIST_SIZE == 0);
            operationList.add(builder.build());
            ++i;
        }

        try {
            mResolver.applyBatch("com.google.android.providers.talk", operationList);
        } catch (RemoteException e) {
            Log.e("GTalkService", String.format("%s: %s", e.toString(), e.getMessage()));
        } catch (OperationApplicationException e) {
            Log.e("GTalkService", String.format("%s: %s", e.toString(), e.getMessage()));
        }
        notifyRosterChanged();
    }

    /**
     * Deletion is handed to DatabaseHelper, and listeners are notified afterwards in every case.
     */
    public void entriesDeleted(long accountId, ArrayList<RosterEntry> entries) {
        DatabaseHelper.deleteContacts(mResolver, accountId, entries);
        notifyRosterChanged();
    }

    /**
     * An UNAVAILABLE type overrides the mode: a presence of type UNAVAILABLE with mode CHAT yields
     * 0. Otherwise AVAILABLE and CHAT give 5, AWAY gives 3, EXTENDED_AWAY gives 2 and
     * DO_NOT_DISTURB gives 4. A null or unlisted mode also gives 3.
     */
    private int translatePresenceStatus(Presence presence) {
        Presence.Mode presenceMode = presence.getMode();
        Presence.Type presenceType = presence.getType();

        int status = 0;
        if (presenceType == Presence.Type.UNAVAILABLE) {
            status = 0;
        } else if (presenceMode == Presence.Mode.AVAILABLE || presenceMode == Presence.Mode.CHAT) {
            status = 5;
        } else if (presenceMode == Presence.Mode.AWAY) {
            status = 3;
        } else if (presenceMode == Presence.Mode.EXTENDED_AWAY) {
            status = 2;
        } else if (presenceMode == Presence.Mode.DO_NOT_DISTURB) {
            status = 4;
        } else {
            status = 3;  // if unknown, set default to away.
        }
        return status;
    }

    // Translate the packet's client type to the client type stored in the database
    private int translateClientType(Presence.ClientType binderClientType) {
        int qualifiedClientType = 0;
        if (null != binderClientType) {
            if (binderClientType == Presence.ClientType.ANDROID) {
                qualifiedClientType = 2;
            } else if (binderClientType == Presence.ClientType.MOBILE) {
                qualifiedClientType = 1;
            }
        }
        return qualifiedClientType;
    }

    // Translate the packet's capability flags to the capability flags stored in the database.
    // The bits are currently the same on both sides.
    private int translateCapabilityFlag(int protobufPresenceCaps) {
        int qualifiedCaps = 0;
        if ((protobufPresenceCaps & 1) != 0)
            qualifiedCaps |= 1;
        if ((protobufPresenceCaps & 2) != 0)
            qualifiedCaps |= 2;
        if ((protobufPresenceCaps & 4) != 0)
            qualifiedCaps |= 4;
        if ((protobufPresenceCaps & 8) != 0)
            qualifiedCaps |= 8;
        return qualifiedCaps;
    }

    /**
     * The resource is stripped to get the bare JID. Group-chat addresses and the user's own JID
     * are ignored before any database work.
     */
    public void presenceChanged(String from, Presence presence) {
        GTalkConnection connection = mGTalkConnectionContext.getGTalkConnection();
        String baseJid = StringUtils.parseBareAddress(from);
        if (XmppUtils.isGroupChat(baseJid)) {
            return;
        }
        if (baseJid.equals(connection.getUsername())) {
            // self presence is not stored
            log("presenceChanged: received self presence, ignore");
            return;
        }
        long accountId = connection.getAccountId();
        // A null presence means the contact went offline. The selection deletes presence rows
        // whose contact_id belongs to a contacts row for this account and username, and then the
        // matching ContactPresence row is removed as well.
        if (presence == null) {
            // contact is offline, delete its presence row
            StringBuilder buf = new StringBuilder();
            buf.append("contact_id");
            buf.append(" in (select ");
            buf.append("_id");
            buf.append(" from contacts where (");
            buf.append("account");
            buf.append("=? AND ");
            buf.append("username");
            buf.append(" LIKE ?)");
            buf.append(")");

            String[] selectionArgs = new String [] {
                    String.valueOf(accountId),
                    String.valueOf(baseJid),
            };

            // The login check and the deletes share one lock section, so the deletes run only
            // while logged in, and onLoggedOut waits for them to finish before it wipes the
            // account.
            synchronized (mPresenceLock) {
                if (!mLoggedIn) {
                    log("presenceChanged: jid=" + from + ", not logged in");
                    return;
                }
                mResolver.delete(TalkContract.Presence.CONTENT_URI, buf.toString(), selectionArgs);
                ContactPresence.removeContactPresenceFor(mResolver, accountId, baseJid);
            }
        } else {
            // contact's presence changed, update presence
            int presenceMode = translatePresenceStatus(presence);
            int clientType = translateClientType(presence.getClientType());
            String statusText = presence.getStatus();
            int priority = presence.getPriority();
            int presenceCaps = translateCapabilityFlag(presence.getCapabilityFlag());

            synchronized (mPresenceLock) {
                if (!mLoggedIn) {
                    log("presenceChanged: jid=" + from + ", not logged in");
                    return;
                }
                // The provider insert must return a Uri before the change is mirrored into
                // ContactPresence.
                if (updatePresenceInDb(accountId, baseJid, priority, presenceMode,
                        statusText, clientType, presenceCaps)) {
                    if (LogTag.sDebugPresence) {
                        logp("presence update (" + from + ", priority=" + priority
                                + ", mode=" + presenceMode  + ", clientType=" + clientType);
                    }
                    ContactPresence.updateContactPresence(
                            mResolver, accountId, baseJid, presenceMode, statusText, presenceCaps);
                } else {
                    if (LogTag.sDebugPresence) {
                        logp("---IGNORE--- presence update (" + from + ", priority=" + priority
                                + ", mode=" + presenceMode  + ", status=" + statusText + ")");
                        return;
                    }
                }
            }
        }
        // Listener notification is coalesced through the delayed handler post instead of being
        // sent once per packet.
        schedulePresenceNotify();
    }

    /**
     * An empty collection returns at once. Each presence becomes one presence-table insert unless
     * it is the user's own JID, and every presence, the own JID included, becomes one
     * ContactPresence values entry.
     */
    public void presenceChanged(Collection<Presence> allPresences) {
        int presenceNum = allPresences.size();
        if (presenceNum == 0) {
            return;
        }
        GTalkConnection connection = mGTalkConnectionContext.getGTalkConnection();
        String loginJid = connection.getUsername();
        long accountId = connection.getAccountId();

        long startTime = System.currentTimeMillis();

        // Sized to the collection. Each loop pass fills exactly one slot, so the array is full
        // when it is handed to bulkUpdateContactPresences.
        ContentValues [] contactsPresenceValues = new ContentValues[presenceNum];
        int arrayIndex = 0;
        final ArrayList<ContentProviderOperation> operationList
                = new ArrayList<ContentProviderOperation>();
        for (Presence p : allPresences) {
            String from = p.getFrom();
            String baseJid = StringUtils.parseBareAddress(from);
            String statusText = p.getStatus();

            int presenceMode = translatePresenceStatus(p);
            int clientType = translateClientType(p.getClientType());
            int presenceCaps = translateCapabilityFlag(p.getCapabilityFlag());
            ContentProviderOperation.Builder builder;
            if (!baseJid.equals(loginJid)) {
                // contact's presence changed, update presence
                builder = ContentProviderOperation.newInsert(TalkContract.Presence.CONTENT_URI);
                builder.withValue("account", accountId);
                builder.withValue("username", baseJid);
                builder.withValue("mode", presenceMode);
                builder.withValue("status", statusText);
                builder.withValue("priority", p.getPriority());
                builder.withValue("client_type", clientType);
                builder.withValue("cap", presenceCaps);
                // arrayIndex also counts self presences, so the yield points follow each packet's
                // position in the input rather than its position in operationList.
                builder.withYieldAllowed(arrayIndex % 300 == 0);
                operationList.add(builder.build());
            } else {
                // self presence is not stored in the Talk presence table
                log("presenceChanged(batch): received self presence, skipped for Talk presence");
            }

            // Also make contacts_presence to update...
            ContentValues contactPresenceValues = ContactPresence.buildContactPresenceValues(
                    accountId, baseJid, presenceMode, statusText, presenceCaps);
            contactsPresenceValues[arrayIndex] = contactPresenceValues;
            ++arrayIndex;
        }

        if (arrayIndex == 0) {
            // no presence has been updated
            return;
        }

        // Update Talk presence table
        synchronized (mPresenceLock) {
            if (!mLoggedIn) {
                log("batch update talk presence: not logged in");
                return;
            }
            try {
                ContentProviderResult[] results =
                        mResolver.applyBatch("com.google.android.providers.talk", operationList);
                // Non-null results are counted as successes, and that count is used only for the
                // debug log.
                if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                    int succeed = 0;
                    for (int i = 0; i < results.length; i++) {
                        if (results[i] != null) succeed++;
                    }
                    StringBuilder buf = new StringBuilder();
                    buf.append("batch presence update: success_rate=").append(succeed);
                    buf.append("/").append(operationList.size());
                    log(buf.toString());
                }
            } catch (RemoteException e) {
                Log.e("GTalkService", String.format("%s: %s", e.toString(), e.getMessage()));
            } catch (OperationApplicationException e) {
                Log.e("GTalkService", String.format("%s: %s", e.toString(), e.getMessage()));
            }
        }

        // Trigger UI update...
        notifyPresenceChanged();

        // Update contact_presence table
        synchronized (mPresenceLock) {
            if (!mLoggedIn) {
                log("bulk update contacts presence: not logged in");
                return;
            }
            // Runs after listeners were already told of the change, so ContactPresence can lag the
            // presence table for a short time.
            ContactPresence.bulkUpdateContactPresences(mResolver, contactsPresenceValues);
        }
    }

    /**
     * Performs the same wipe as onLoggedOut, but leaves mLoggedIn untouched and does not take
     * mPresenceLock.
     */
    public void clearAllPresenceRecords() {
        GTalkConnection connection = mGTalkConnectionContext.getGTalkConnection();
        String loginJid = connection.getUsername();
        long accountId = connection.getAccountId();
        removeTalkPresence(accountId);
        ContactPresence.removeAllContactsPresence(mResolver, accountId, loginJid);
    }

    /**
     * A null status is stored as an empty string. The method returns true only when the provider's
     * insert returns a Uri, which is the condition presenceChanged uses to mirror into
     * ContactPresence.
     */
    private boolean updatePresenceInDb(long accountId, String jid, int priority,
            int mode, String statusText, int clientType, int presenceCaps) {
        if (statusText == null) {
            statusText = "";
        }
        if (LogTag.sVerbose) logp("updatePresenceInDb for (" + jid + ", " + accountId + ")");

        ContentValues values = new ContentValues();

        values.put("account", accountId);
        values.put("username", jid);
        values.put("mode", mode);
        values.put("priority", priority);
        values.put("status", statusText);
        values.put("client_type", clientType);
        values.put("cap", presenceCaps);
        return mResolver.insert(TalkContract.Presence.CONTENT_URI, values) != null;
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    /**
     * Sets the flag without the lock; presence writes are accepted from this point on.
     */
    public void onLoggedIn() {
        log("onLoggedIn");
        mLoggedIn = true;
    }

    /**
     * Clears the flag and wipes the account's presence-table and ContactPresence rows inside
     * mPresenceLock. Any presence write already holding the lock finishes first, and any that
     * takes the lock later sees the flag cleared. The account id here comes from
     * getGtalkAccountId, not from the connection as in the other paths.
     */
    public void onLoggedOut() {
        synchronized (mPresenceLock) {
            log("onLoggedOut");
            mLoggedIn = false;
            long accountId = mGTalkConnectionContext.getGtalkAccountId();
            String loginJid = mGTalkConnectionContext.getGTalkConnection().getUsername();
            removeTalkPresence(accountId);
            ContactPresence.removeAllContactsPresence(mResolver, accountId, loginJid);
        }
    }

    /**
     * Deletes through the by-account URI with the account id appended, and logs the count of
     * deleted rows.
     */
    private void removeTalkPresence(long accountId) {
        Uri uri = ContentUris.withAppendedId(TalkContract.Presence.CONTENT_URI_BY_ACCOUNT, accountId);
        int deleted = mResolver.delete(uri, null, null);
        log("removeTalkPresence for account=" + accountId + ", deleted=" + deleted);
    }

    private static void log(String msg) {
        Log.d("GTalkService", "[RosterListenerImpl] " + msg);
    }

    /**
     * Logs under a separate tag, which keeps presence traces apart from the general debug output.
     */
    private static void logp(String msg) {
        Log.d("GTalkService/p", "[RosterListenerImpl] " + msg);
    }

}
