package com.google.android.gsf.gtalkservice;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gsf.TalkContract;
import com.google.android.gsf.gtalkservice.gtalk.GTalkImSession;
import com.google.android.gsf.gtalkservice.service.ChatSessionWrapper;
import com.google.android.gtalkservice.ConnectionError;
import com.google.android.gtalkservice.ConnectionState;
import com.google.android.gtalkservice.IChatListener;
import com.google.android.gtalkservice.IChatSession;
import com.google.android.gtalkservice.IConnectionStateListener;
import com.google.android.gtalkservice.IGroupChatInvitationListener;
import com.google.android.gtalkservice.IJingleInfoStanzaListener;
import com.google.android.gtalkservice.IRosterListener;
import com.google.android.gtalkservice.ISessionStanzaListener;
import com.google.android.gtalkservice.Presence;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.BatchPresence;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PresenceCapability;

/**
 * Base class for an IM session on a GTalk connection. Keeps the connection
 * state and presence, and hands avatar, subscription, chat, roster,
 * off-the-record, video chat and raw stanza calls to the session's managers.
 */
public abstract class ImSession {

    protected ConnectionState mConnectionState;
    protected ConnectionError mConnectionError;

    private RemoteListenerCallback<IConnectionStateListener> mConnectionListenerCallback = new RemoteListenerCallback<IConnectionStateListener>();
    private RemoteListenerCallback.Callable mConnectionListenerCallable =
        new RemoteListenerCallback.Callable<IConnectionStateListener>() {
            public boolean call(IConnectionStateListener listener) {
                notifyListener(listener);

                return true;
            }
        };
    private ArrayList<IConnectionStateListener> mConnectionListeners;

    private ReentrantReadWriteLock mPresenceLock = new ReentrantReadWriteLock();
    private Lock mPresenceReadLock = mPresenceLock.readLock();
    private Lock mPresenceWriteLock = mPresenceLock.writeLock();

    protected GTalkConnection mHostConnection;
    protected Presence mSharedPresence;
    private GTalkConnectionContext mHostConnectionContext;
    protected long mServiceProviderId;
    private String mUsername;

    public abstract void initConnection(XMPPConnection conn);
    
    public abstract void login(String username, String password, boolean autoLogin);
    public abstract void logout();

    protected abstract Packet translatePresence(Presence p);

    public abstract void createGroupChatSession(String nickname, String[] contacts);
    public abstract void joinGroupChatSession(String room, String nickname, String password);
    public abstract void inviteContactsToGroupchat(String room, String[] contacts);
    public abstract void declineGroupChatInvitation(String invitee, String invitationMessage);
    public abstract void addGroupChatInvitationListener(IGroupChatInvitationListener listener);
    public abstract void removeGroupChatInvitationListener(IGroupChatInvitationListener listener);

    public abstract void addContact(String invitee, String nickname, String[] groupNames);
    public abstract void removeContact(String contact);
    public abstract void editContact(String contact, String newNickname,
                                    String[] newGroupNames);
    public abstract void blockContact(String contact);
    public abstract void pinContact(String contact);
    public abstract void hideContact(String contact);
    public abstract void clearContactFlags(String contact);
    public abstract void closeAllChatSessions();
    public abstract void pruneOldChatSessions(long expire, long expireHard,
                                              long expireForChatsOnOtherClient);

    public abstract long getAccountId();

    public ImSession(GTalkConnectionContext connContext, long providerId) {
        mHostConnectionContext = connContext;
        mServiceProviderId = providerId;
        mHostConnection = connContext.getGTalkConnection();
        mConnectionState = new ConnectionState(0);
        mConnectionError = new ConnectionError(0);
        mConnectionListeners = new ArrayList<IConnectionStateListener>();

        // This call runs while the base constructor is still executing, so an override in a
        // subclass sees that subclass's own fields before their initializers and constructor body
        // have run.
        initConnection(mHostConnection.getConnection());
    }

    /**
     * static factory method for ImSession objects
     */
    public static ImSession createImSession(String providerName, long providerId,
            GTalkConnectionContext connContext) {
        // This always builds a GTalkImSession.
        return new GTalkImSession(connContext, providerId);
    }

    public long getServiceProviderId() {
        return mServiceProviderId;
    }

    public GTalkConnection getHostConnection() {
        return mHostConnection;
    }

    protected GTalkConnectionContext getHostConnectionContext() {
        return mHostConnectionContext;
    }

    public String getUsername() {
        return mUsername != null ? mUsername
                : mHostConnectionContext.getGTalkConnection().getUsername();
    }

    /** The name the session logged in with. */
    protected void setUsername(String username) {
        mUsername = username;
    }

    protected void onLoggedOut() {
        if (LogTag.sDebug) log("onLoggedOut");
        
        // The host connection is told about the logout before the chat manager handles it for this
        // account.
        mHostConnection.onImSessionLoggedOut();
        getHostConnectionContext().getChatManager().onLogout(getAccountId());
    }

    public boolean isLoggedIn() {
        Presence p = getIntendedPresence();
        // Login is judged from the intended presence, not from the connection state, and a null
        // presence counts as not logged in.
        return p != null && p.isAvailable();
    }

    /**
     * Retrieve the Connection state information
     * 
     * @return the connection state of the chat service
     */
    public ConnectionState getConnectionState() {
        // The lock is released on return, and the caller gets the live object that
        // internalSetConnectionState later mutates, not a snapshot.
        synchronized (mConnectionState) {
            return mConnectionState;
        }
    }

    protected void setLastLoginState(boolean isLoggedIn) {
        // write the value to the database
        ContentValues values = new ContentValues();
        // The login state is stored as 1 or 0.
        int state = isLoggedIn ? 1 : 0;
        values.put("last_login_state", state);
    
        Uri accountUri = ContentUris.withAppendedId(TalkContract.Account.CONTENT_URI, getAccountId());
        int rowsUpdated = mHostConnectionContext.getContext().getContentResolver().update(
                accountUri, values, null, null);
        if (LogTag.sDebug) {
            log("setLastLoginState(" + state + ") for acct " + getAccountId() +
                    " updated " + rowsUpdated + " rows");
        }
    }

    /**
     * Set the connection state
     * 
     * @return if an change actually occurred
     */
    private boolean internalSetConnectionState(int connectionState) {
        // This locks on the same object as getConnectionState. It reports true only on a real
        // change, so callers skip notifications and status updates for a repeated state.
        synchronized (mConnectionState) {
            boolean changed = false;

            // check the old state
            if (mConnectionState.getState() != connectionState) {
                if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                    log("internalSetConnectionState: "
                                               + ConnectionState
                                                .toString(connectionState));
                }
                // set state
                mConnectionState.setState(connectionState);
                changed = true;
            }
            return changed;
        }
    }

    public boolean setConnectionState(int connectionState) {
        return setConnectionState(connectionState, true);
    }

    /**
     * Set the connection state
     * 
     * @return if an update occurred
     */
    public boolean setConnectionState(int connectionState, boolean notify) {
        boolean changed = internalSetConnectionState(connectionState);

        // if changed, broadcast to everyone
        if (changed) {
            if (notify) {
                notifyConnectionListeners();
            }

            // The account status update runs on every real change, even when notify is false.
            getHostConnection().asyncUpdateAccountStatus();
        }
        return changed;
    }

    /**
     * Retrieve the connection error information
     * 
     * @return the connection problem of the chat service
     */
    public ConnectionError getConnectionError() {
        synchronized (mConnectionError) {
            return mConnectionError;
        }
    }

    public boolean setConnectionError(int error) {
        synchronized (mConnectionError) {
            boolean changed = false;

            // check the old state
            if (mConnectionError.getError() != error) {
                if (LogTag.sDebug) {
                    log("setConnectionError: " + ConnectionError.toString(error));
                }
                // set state
                mConnectionError.setError(error);
                changed = true;
            }
            return changed;
        }
    }

    /**
     * Set the connection state and error
     * 
     */
    public void setConnectionStateAndError(int connectionState,
                                           int error, boolean needForceNotification) {
        // Unlike setConnectionState, this path never calls asyncUpdateAccountStatus; it only
        // notifies listeners.
        boolean changed = internalSetConnectionState(connectionState);
        // The error is set in its own statement rather than short-circuited with the state change,
        // so it is stored even when the state has already changed.
        if (setConnectionError(error))
            changed = true;

        // A forced notification goes out even when neither the state nor the error changed.
        if (changed || needForceNotification) {
            notifyConnectionListeners();
        }
    }

    /**
     * Notifies that a session's connection state has changed, and
     * changes the GTalk connection state accordingly.
     */
    public void hostSessionConnectionStateChanged(int newState, int error) {
        // This reads the state outside the mConnectionState lock, so a concurrent setter can
        // change it between this read and the update below.
        int globalState = mConnectionState.getState();

        // While the overall state is 0 or 1, it only ever moves upward to a session's newer state.
        // Once it is higher, only a session falling back to 1 or lower pulls it down. For example,
        // with the overall state at 1, a new state of 3 is adopted. With the overall state at 3, a
        // new state of 2 is ignored and a new state of 1 is adopted.
        switch (globalState) {
            case 0:
            case 1:
                // if one of the sessions has progressed further,
                // bump the overall state
                if (newState > globalState) {
                    setConnectionStateAndError(newState, error, false);
                }
                break;

            default:
                // if one of our sessions has dropped back to state 1 or lower,
                // take over its state
                if (newState <= 1) {
                    setConnectionStateAndError(newState, error, false);
                }
                break;
        }
    }

    /**
     * Add connection state listener
     */
    public void addConnectionStateListener(IConnectionStateListener listener) {
        // if already registered, every new request is treated as
        // update. So there is no way to register the same callback
        // more than once.

        // add our listener
        synchronized (mConnectionListeners) {
            // Listeners are matched by their binder rather than by the listener object, so another
            // proxy for the same remote callback counts as already registered. A repeat
            // registration returns here without being notified.
            for (IConnectionStateListener remoteListener : mConnectionListeners) {
                if (remoteListener.asBinder() == listener.asBinder()) {
                    return;
                }
            }

            mConnectionListeners.add(listener);
        }

        // notify the new listener
        notifyListener(listener);
    }

    /**
     * Remove connection state listener
     */
    public void removeConnectionStateListener(IConnectionStateListener listener) {
        synchronized (mConnectionListeners) {
            for (IConnectionStateListener remoteListener : mConnectionListeners) {
                if (remoteListener.asBinder() == listener.asBinder()) {
                    // The break is required: removing from the list and then continuing the
                    // for-each loop would throw ConcurrentModificationException.
                    mConnectionListeners.remove(remoteListener);
                    break;
                }
            }
        }
    }

    /**
     * Notifies attached IConnectionStateListener objects (if any)
     * 
     */
    protected void notifyConnectionListeners() {
        mConnectionListenerCallback.call(mConnectionListeners,
                mConnectionListenerCallable);
    }

    private void notifyListener(IConnectionStateListener listener) {
        if (LogTag.sVerbose) log("notifyConnectionListener: " + listener + ", state=" +
                mConnectionState + ", error=" + mConnectionError);

        try {
            // Listeners receive the shared state and error objects themselves, which later
            // setState and setError calls modify in place.
            listener.connectionStateChanged(mConnectionState, mConnectionError,
                    getAccountId(), getUsername());
        } catch (RemoteException ex) {
            // A listener whose call fails with RemoteException is dropped, so it gets no further
            // notifications unless it registers again.
            Log.w("GTalkService", "notifyListener caught " + ex + ", removing listener " + listener);

            synchronized (mConnectionListeners) {
                mConnectionListeners.remove(listener);
            }
        }
    }

    // Functions dealing with user data

    /**
     * Sets our intended presence to the supplied value AND
     * broadcasts it to our contacts.
     * 
     * @param p (non-null)
     */
    public void setAndSendPresence(Presence p) {
        // The presence is stored before it is sent, and it is sent even when setPresence reports
        // no change. The roster handler is notified last, after both steps.
        setPresence(p);
        sendPresence(p);
        getHostConnectionContext().getRosterHandler().notifySelfPresenceChanged ();
    }

    /**
     * Sets out intended presence. DOES NOT broadcast it to our
     * contacts -- use {@link #setAndSendPresence(Presence)} instead
     * for that.
     * 
     * @return true if the presence changed
     */
    public boolean setPresence(Presence p) {
        if (LogTag.sVerbose) log("setPresence for " + getUsername() + ", "  + p.printDetails());
        else if (Log.isLoggable("GTalkService", Log.DEBUG))
            log("setPresence(acct=" + mHostConnection.getAccountId() + "): " + p.toString());

        boolean retVal = false;
        // The write lock pairs with the read lock in getIntendedPresence, so the compare and
        // replace of the host connection's presence appear as one step to readers that use it.
        mPresenceWriteLock.lock();
        try {
            Presence oldPresence = getHostConnection().getPresence();
            // p must be non-null; it is dereferenced here and in the logging above.
            if (!p.equals(oldPresence)) {
                GTalkConnection hostConnection = getHostConnection();
                hostConnection.setPresence(p);
                // The account status is refreshed only when the presence actually changed.
                hostConnection.asyncUpdateAccountStatus();
                retVal = true;
            }
        } finally {
            mPresenceWriteLock.unlock();
        }

        return retVal;
    }

    /**
     * Convenience method to update the status of our top-level
     * account Presence and Status (which map directly to the values
     * translated from the XMPP &lt;presence&gt; stanza in
     * {@link Presence#isAvailable()} and
     * {@link Presence#getShow()}). This broadcasts the 'offline'
     * presence and status if the user logged out (or was forcibly
     * disconnected by the server/network).
     */
    public void updateAccountStatus() {
        ConnectionState connState = getConnectionState();
        Presence p = getPresence();

        // When offline, both values stay 0. When online, the connection status is 3 and the
        // presence is translated.
        int connStatus = 0;
        int translatedPresence = 0;

        if (connState.isOnline()) {
            translatedPresence = translateGTalkPresence(p);
            connStatus = 3;
        }

        ContentResolver cr = mHostConnectionContext.getService().getContentResolver();
        GTalkConnection conn = getHostConnection();
        long providerId = conn.getAccountId();
        String userName = conn.getUsername();
        String statusText = p.getStatus();
        int capabilities = p.getCapabilities();

        DatabaseHelper.setAccountStatus(cr, providerId, translatedPresence, connStatus);

        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            log("updateAccountStatus: update contact presence for " +
                    userName + ", account=" + providerId +
                    ", presence=" + translatedPresence + ", status=" + statusText +
                    ", connStatus=" + connStatus + ", state.isOnline()=" + connState.isOnline());
        }

        // A translated presence of 0 removes the user's own presence row instead of writing one.
        // This covers both being offline and being online but unavailable.
        if (translatedPresence == 0) {
            ContactPresence.removeContactPresenceFor(cr, providerId, userName);
        } else {
            ContactPresence.updateContactPresence(cr, providerId, userName,
                    translatedPresence, statusText, capabilities);
        }
    }

    /**
     * Converts the GTalk-specific internal presence representation
     * given by the &lt;presence&gt; stanza attributes (and simplified
     * further by the {@link Presence} class) into the presence
     * value stored for the account.
     */
    private int translateGTalkPresence(Presence p) {
        // Availability is checked first, then invisibility, so an invisible presence yields 1 even
        // when its show is DND.
        if (!p.isAvailable()) {
            return 0;
        } else if (p.isInvisible()) {
            return 1;
        }

        // For example, DND gives 4, AWAY and EXTENDED_AWAY both give 2, and any other show, such
        // as AVAILABLE, gives 5.
        Presence.Show show = p.getShow();
        switch (show) {
            case DND: return 4;
            case AWAY:
            case EXTENDED_AWAY: return 2;
            default: return 5;
        }
    }

    /**
     * Sends a presence stanza packet immediately.
     * 
     * @param p the presence to send
     */
    public void sendPresence(Presence p) {
        Packet packet = translatePresence(p);
        sendPresence(getHostConnection(), packet);
    }

    /**
     * Retrieves the current presence state. The returned value is
     * either {@link Presence#OFFLINE} or we've set it to have
     * ourselves away/offline/etc via the {@link #setPresence}
     * method.
     */
    public Presence getPresence() {
        ConnectionState connState = getConnectionState();
        // When not online, this always returns Presence.OFFLINE, whatever presence was last set.
        if (!connState.isOnline()) {
            return Presence.OFFLINE;
        } else {
            return getIntendedPresence();
        }
    }

    /**
     * Retrieves Presence information to use whenever presence is shared either
     *   through an active contact stanza connection or during contact loading.
     *
     * @return the shared Presence object
     */
    public Presence getSharedPresence() {
        return mSharedPresence;
    }

    /**
     * Updates the Presence information that should be used whenever
     *   presence is shared either through an active contact stanza connection
     *   or during contact loading.
     *
     * @param presence the Presence to use
     */
    public void setSharedPresence(Presence presence) {
        // This stores a new Presence built from the argument rather than the argument itself.
        mSharedPresence = new Presence( presence );
    }

    public Presence getIntendedPresence() {
        mPresenceReadLock.lock();

        try {
            return getHostConnection().getPresence();
        } finally {
            mPresenceReadLock.unlock();
        }
    }

    /**
     * Helper method to force-send presence update to the XMPP
     * connection. Used by subclasses as well to send renegotiation
     * presence stanzas, etc.
     * 
     * @param connection
     * @param presence
     */
    public static void sendPresence(GTalkConnection connection, Packet presence) {
        try {
            // An IllegalStateException is only logged; the presence is dropped and not retried.
            connection.sendPacket(presence, false);
        } catch (IllegalStateException ex) {
            Log.w("GTalkService", "sendPresence caught " + ex);
        }
    }

    /**
     * Translator/adapter method. Takes the {@link Presence} object
     * and converts it into an XMPP presence stanza.
     */
    protected Packet translateXmppPresence(Presence p) {
        Presence.Show show;
        String status;
        boolean available;
        // Every stanza carries priority 24, whatever the presence holds.
        int priority = 24;

        // A null presence produces an unavailable stanza with no status and no mode. Its
        // capability list is empty, because addPresenceExtensions also treats null as capabilities
        // 0.
        if (p == null) {
            available = false;
            show = Presence.Show.NONE;
            status = null;
        } else {
            available = p.isAvailable();
            show = p.getShow();
            status = p.getStatus();
        }

        org.jivesoftware.smack.packet.Presence pres = new org.jivesoftware.smack.packet.Presence(
                available ? org.jivesoftware.smack.packet.Presence.Type.AVAILABLE
                        : org.jivesoftware.smack.packet.Presence.Type.UNAVAILABLE);

        // set status
        pres.setStatus(status);

        // set priority
        pres.setPriority(priority);

        // set presence mode
        switch (show) {
            // Shows not listed here, including NONE, leave the stanza's mode unset.
            case DND:
                pres.setMode(org.jivesoftware.smack.packet.Presence.Mode.DO_NOT_DISTURB);
                break;
            case AWAY:
                pres.setMode(org.jivesoftware.smack.packet.Presence.Mode.AWAY);
                break;
            case EXTENDED_AWAY:
                pres.setMode(org.jivesoftware.smack.packet.Presence.Mode.EXTENDED_AWAY);
                break;
            case AVAILABLE:
                pres.setMode(org.jivesoftware.smack.packet.Presence.Mode.AVAILABLE);
                break;
        }

        addPresenceExtensions(pres, p);

        return pres;
    }

    private void addPresenceExtensions(org.jivesoftware.smack.packet.Presence pres, Presence p) {
        // Appends the Presence capability extension to a packet.
        String translatedPresence;
        // The mobile indicator setting decides which of the two capability URIs is advertised.
        if (getHostConnection().getGTalkService().getShowMobileIndicator()) {
            translatedPresence = "http://www.android.com/gtalk/client/caps";
        } else {
            translatedPresence = "http://www.android.com/gtalk/client/caps2";
        }

        PresenceCapability c = new PresenceCapability(translatedPresence);

        int capabilities = p != null ? p.getCapabilities() : 0;

        // Bits are appended in a fixed order: 8, 1, 2, 4. For example, capabilities 11 gives
        // "pmuc-v1 voice-v1 video-v1", and 0 gives an empty string.
        StringBuilder sb = new StringBuilder(20);
        if ((capabilities & 8) != 0) {
            sb.append("pmuc-v1").append(" ");
        }
        if ((capabilities & 1) != 0) {
            sb.append("voice-v1").append(" ");
        }
        if ((capabilities & 2) != 0) {
            sb.append("video-v1").append(" ");
        }
        if ((capabilities & 4) != 0) {
            sb.append("camera-v1").append(" ");
        }

        // trim drops the trailing space left by the last appended name.
        c.setExtension(sb.toString().trim());

        c.setVersion("1.1");

        pres.addExtension(c);
    }

    public void sendPresenceCapability () {
        Presence p = getHostConnection().getPresence();
        // Nothing is sent unless the current presence is available. The presence must be non-null.
        if (p.isAvailable()) {
            Packet pres = translateXmppPresence(p);
            log ("sendPresenceCapability: p="+ pres.toLogString());
            sendPresence(getHostConnection(), pres);
        }
    }

    
    public void uploadAvatar(Bitmap bitmap) {
        getHostConnection().getSessionContext().getVCardManager().uploadAvatar(bitmap);
    }

    public void uploadAvatarFromDb() {
        getHostConnection().getSessionContext().getVCardManager().uploadAvatarFromDb(getUsername());
    } 

    public void loadVCard() {
        if (LogTag.sDebug) log("load user's vCard from server");
        String userName = getUsername();
        // see if we can find information about this user in the DB (such as avatar hash)
        VCardMgr vCardMgr = getHostConnection().getSessionContext().getVCardManager();
        String storedHash = vCardMgr.getStoredAvatarHashForContact(userName);
        // get the avatar from the server
        vCardMgr.loadAvatarForUser(userName, storedHash);
        vCardMgr.addToNotificationMap(userName);
    }

    // Subscription

    public void approveSubscriptionRequest(String user, String nickName, String[] groups) {
        SubscriptionManager sMgr = getHostConnection()
                                       .getSessionContext()
                                       .getSubscriptionManager();
        sMgr.acceptRequestForUser(getAccountId(), user, nickName, groups);
    }

    public void declineSubscriptionRequest(String user) {
        SubscriptionManager sMgr = getHostConnection()
                                        .getSessionContext()
                                        .getSubscriptionManager();
        sMgr.declineRequestForUser(getAccountId(), user);
    }

    // Chatting

    public void addRemoteChatListener(IChatListener listener) {
        ChatMgr chatMgr = mHostConnection
                            .getSessionContext()
                            .getChatManager();
        chatMgr.addRemoteChatListener(listener);
    }

    public void removeRemoteChatListener(IChatListener listener) {
        ChatMgr chatMgr = mHostConnection
                .getSessionContext()
                .getChatManager();
        chatMgr.removeRemoteChatListener(listener);
    }

    public void addRemoteRosterListener(IRosterListener listener) {
        RosterListenerImpl rosterMgr = mHostConnection
                .getSessionContext()
                .getRosterHandler();
        rosterMgr.addRemoteRosterListener(listener);
    }

    public void removeRemoteRosterListener(IRosterListener listener) {
        RosterListenerImpl rosterMgr = mHostConnection
                .getSessionContext()
                .getRosterHandler();
        rosterMgr.removeRemoteRosterListener(listener);
    }

    /**
     * Service call - sets the off-record status with the given contacts.
     */
    public void goOffRecordWithContact(ArrayList<String> contactThreadIds,
                                       boolean goOffRecord) {
        OtrManager otrMgr = mHostConnection.getSessionContext().getOtrManager();
        otrMgr.goOffRecordWithContact(contactThreadIds, goOffRecord);
    }

    /**
     * Service call - switches a chat room between regular /
     * off-the-record mode.
     */
    public void goOffRecordInRoom(String room, boolean goOffRecord) {
        OtrManager otrMgr = mHostConnection.getSessionContext().getOtrManager();
        otrMgr.goOffRecordInRoom(room, goOffRecord);
    }

    /**
     * Checks if the "off the record" flag is set with the supplied contact or not.
     *
     * @param contact a contact JID w/o resource
     * 
     * @return true if we are "off the record" with the contact
     */
    public boolean isOffRecordWithContact(String contact) {
        ContentResolver resolver = mHostConnectionContext.getService().getContentResolver();
        return DatabaseHelper.isOffTheRecordWithContact(resolver, getHostConnection().getAccountId(), contact);
    }

    public IChatSession createChatSession(String contactName) {
        ChatMgr chatMgr = mHostConnection
                .getSessionContext()
                .getChatManager();

        // The session is created for this account's own user name and account id.
        ChatSession chatSession = chatMgr.createChatSession(getUsername(),
                                                            contactName,
                                                            getAccountId(),
                                                            true, true);
        return createChatSessionWrapper(chatSession);
    }

    private IChatSession createChatSessionWrapper(ChatSession chatSession) {
        return new ChatSessionWrapper(chatSession);
    }

    public IChatSession getChatSession(String contactName) {
        ChatMgr chatMgr = mHostConnection
                                .getSessionContext()
                                .getChatManager();
        ChatSession chatSession = chatMgr.getChatSession(contactName);
        // This returns null when no session exists for the contact. Otherwise each call wraps the
        // session in a new ChatSessionWrapper.
        return chatSession == null ? null : createChatSessionWrapper(chatSession);
    }

    /*  Send a batch request for presence of the entire buddy list
     *
     */
    public void requestBatchedBuddyPresence() {
        //  Create a batch presence request object
        XMPPConnection conn = mHostConnection.getConnection();
        // Without a connected XMPP connection, the request is skipped and not queued.
        if ( conn == null || !conn.isConnected() )
        {
            log("requestBatchedBuddyPresence: not connected to server, bail");
            return;
        }

        BatchPresence batchPresence = new BatchPresence(BatchPresence.Type.GET);
        batchPresence.setAccountId(getAccountId());
        batchPresence.setTo(mHostConnection.getUsername());

        //  Send out the request
        try {
            // As in sendPresence, an IllegalStateException is logged and the request is dropped.
            getHostConnection().sendPacket(batchPresence, false);
        } catch (IllegalStateException ex) {
            Log.w("GTalkService", "sendPresence caught " + ex);
        }
    }


   // General Session support

    public void sendSessionStanza(String sessionContents) {
        VideoChatSessionManager sessionMgr = mHostConnection.getSessionContext()
                .getVideoChatSessionManager();
        sessionMgr.sendSessionStanza(sessionContents);
    }

    public void addRemoteSessionStanzaListener(ISessionStanzaListener remoteListener) {
        VideoChatSessionManager sessionMgr = mHostConnection.getSessionContext()
                .getVideoChatSessionManager();
        sessionMgr.addRemoteSessionListener(remoteListener);
    }

    public void removeRemoteSessionStanzaListener(ISessionStanzaListener remoteListener) {
        VideoChatSessionManager sessionMgr = mHostConnection.getSessionContext()
                .getVideoChatSessionManager();
        sessionMgr.removeRemoteSessionListener(remoteListener);
    }

    // Video chat support

    public void queryJingleInfo() {
        VideoChatSessionManager sessionMgr = mHostConnection.getSessionContext()
                .getVideoChatSessionManager();
        sessionMgr.queryJingleInfo();
    }

    public void addRemoteJingleInfoStanzaListener(IJingleInfoStanzaListener remoteListener) {
        VideoChatSessionManager sessionMgr = mHostConnection.getSessionContext()
                .getVideoChatSessionManager();
        sessionMgr.addRemoteJingleInfoListener(remoteListener);
    }

    public void removeRemoteJingleInfoStanzaListener(IJingleInfoStanzaListener remoteListener) {
        VideoChatSessionManager sessionMgr = mHostConnection.getSessionContext()
                .getVideoChatSessionManager();
        sessionMgr.removeRemoteJingleInfoListener(remoteListener);
    }

    // sends CallPerformanceStats to server
    public void sendCallPerfStatsStanza(String callPerfStatsXml) {
        VideoChatSessionManager sessionMgr = mHostConnection.getSessionContext()
                .getVideoChatSessionManager();
        sessionMgr.sendCallPerfStatsStanza(callPerfStatsXml);
    }
    
    //RawStanza support
    public void sendIqStanza(Intent intent) {
    	mHostConnection.getSessionContext().getRawStanzaSendReceiveManager().sendIqStanza(intent);
    }
    
    public void sendMessageStanza(Intent intent) {
    	mHostConnection.getSessionContext().getRawStanzaSendReceiveManager().sendMessageStanza(intent);
    }

    public void sendPresenceStanza(Intent intent) {
    	mHostConnection.getSessionContext().getRawStanzaSendReceiveManager().sendPresenceStanza(intent);
    }
    
    
    private static void log(String msg) {
        Log.v("GTalkService", "[ImSession] " + msg);
    }
}
