package com.google.android.gsf.gtalkservice.gtalk;

import android.util.Log;

import com.google.android.gsf.gtalkservice.ChatMgr;
import com.google.android.gsf.gtalkservice.GTalkConnection;
import com.google.android.gsf.gtalkservice.GTalkConnectionContext;
import com.google.android.gsf.gtalkservice.ImSession;
import com.google.android.gsf.gtalkservice.LogTag;
import com.google.android.gsf.gtalkservice.RosterManager;
import com.google.android.gsf.gtalkservice.extensions.SharedStatus;
import com.google.android.gtalkservice.ConnectionError;
import com.google.android.gtalkservice.ConnectionState;
import com.google.android.gtalkservice.IGroupChatInvitationListener;
import com.google.android.gtalkservice.Presence;

import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * XmppSession for the GTalk chats.
 */
public class GTalkImSession extends ImSession
                                  implements PacketListener {

    //-------------------------------------------------------------------------
    // Members
    //-------------------------------------------------------------------------
    private PacketFilter mSharedStatusPacketFilter;

    // Information about the "default" presence that we use as a template
    // to store whatever we receive from the server via SharedStatus packet.
    // Most of the fields from this presence don't change very often, so it's
    // okay to just keep the presence object here.
    private Presence mDefaultPresence;
    //-------------------------------------------------------------------------
    // Ctor and init
    //-------------------------------------------------------------------------

    public GTalkImSession(GTalkConnectionContext connCtx, long providerId) {
        super(connCtx, providerId);
    }

    //-------------------------------------------------------------------------
    // Connection setup
    //-------------------------------------------------------------------------
    @Override
    public void initConnection(XMPPConnection conn) {
        // A null connection is ignored. The filter is created once and the same instance is reused
        // on every later connection passed in here.
        if (conn != null) {
            // Set up a handler for various packet types we expect from
            // the server.  (For now we only care about SharedStatus packet.)
            if (mSharedStatusPacketFilter == null) {
                mSharedStatusPacketFilter = new PacketTypeFilter(SharedStatus.class);
            }
            conn.addPacketListener(this, mSharedStatusPacketFilter);
        }
    }

    /**
     * Handles incoming presence packets from the GTalk server.  (See the
     * PacketListener interface.)
     */
    @Override
    public void processPacket(Packet packet) {
        // Only SharedStatus packets are handled; any other packet is ignored.
        if (packet instanceof SharedStatus) {
            SharedStatus sharedStatus = (SharedStatus) packet;
            // remember to keep the entity capabilities info from the existing
            // presence in the new presence.
            Presence sharedPresence =
                new Presence(true, Presence.Show.NONE, null, getPresence().getCapabilities());

            // Only a nonzero status-max makes this stanza the new template. The list limits or the
            // min version on their own never replace it.
            boolean saveDefaultPresence = false;

            // The following statements reconstruct the presence information
            // from the SharedStatus stanza and fill in the GTalk-specific
            // attributes (like status-max, allow-invisiblity, etc.) in the
            // sharedPresence object.

            int statusMax = sharedStatus.getStatusMax();
            // Zero means the field was absent. The value then comes from the template, and if
            // there is no template yet, the new Presence keeps its own default.
            if (statusMax != 0) {
                // If present, we remember the value and save it in the default
                // presence object.
                sharedPresence.setStatusMax(statusMax);
                saveDefaultPresence = true;
            } else if (mDefaultPresence != null) {
                // Get the value from the default presence template if one
                // is available.
                sharedPresence.setStatusMax(mDefaultPresence.getStatusMax());
            }

            int statusListMax = sharedStatus.getStatusListMax();
            // Same fallback rule as status-max, but this value never causes the template to be
            // saved.
            if (statusListMax != 0) {
                sharedPresence.setStatusListMax(statusListMax);
            } else if (mDefaultPresence != null) {
                sharedPresence.setStatusListMax(mDefaultPresence.getStatusListMax());
            }

            int statusListContentsMax = sharedStatus.getStatusListContentsMax();
            if (statusListContentsMax != 0) {
                sharedPresence.setStatusListContentsMax(statusListContentsMax);
            } else if (mDefaultPresence != null) {
                sharedPresence.setStatusListContentsMax(
                        mDefaultPresence.getStatusListContentsMax());
            }
            if (sharedStatus.hasStatusMinVersion()) {
                // Invisibility is allowed only from min version 2, so 1 gives false while 2 or 3
                // gives true. Without a min version, the template's setting is used.
                sharedPresence.setAllowInvisibility(
                        sharedStatus.getStatusMinVersion() >= 2);
            } else if (mDefaultPresence != null) {
                sharedPresence
                        .setAllowInvisibility(mDefaultPresence.allowInvisibility());
            }

            //set status list. set the arbitrary(default) status list
            saveStatusList(sharedStatus.getDefaultStatusList(), sharedPresence,
                    Presence.Show.AVAILABLE);
            //... then DND
            saveStatusList(sharedStatus.getDndStatusList(), sharedPresence,
                    Presence.Show.DND);

            // set the other fields
            String show = sharedStatus.getShow();
            // Any show other than "dnd" (case-insensitive), including null, becomes AVAILABLE.
            if (show != null && show.equalsIgnoreCase("dnd")) {
                sharedPresence.setShow(Presence.Show.DND);
            } else {
                sharedPresence.setShow(Presence.Show.AVAILABLE);
            }
            sharedPresence.setStatus(sharedStatus.getStatus());
            sharedPresence.setInvisible(sharedStatus.isInvisible());

            // copy the caps info over from the default presence
            if (mDefaultPresence != null) {
                // This replaces the capabilities taken from the current presence in the
                // constructor. They survive only while no template exists.
                sharedPresence.setCapabilities(mDefaultPresence.getCapabilities());
            }

            if (saveDefaultPresence) {
                // The template is rebuilt after the capabilities copy, so it always carries the
                // template's previous capabilities forward.
                mDefaultPresence = new Presence(sharedPresence);
            }

            // Update our current presence and notify the roster handler.
            // However, if the user is idle, we just stash the presence away
            // to be used later.
            Presence intendedPresence = getIntendedPresence();
            // If the user has not asked to be available, the stanza updates at most the template;
            // the current presence and the roster are left alone.
            if (intendedPresence.isAvailable()) {
                Presence.Show presShow = intendedPresence.getShow();
                if (presShow == Presence.Show.AWAY
                        || presShow == Presence.Show.EXTENDED_AWAY) {
                    if (LogTag.sDebug) {
                        log("User is IDLE. stash the new shared presence away for later");
                    }
                    // While idle, the presence is only stashed and the roster handler is not
                    // notified.
                    setSharedPresence(sharedPresence);
                } else {
                    setPresence(sharedPresence);
                    getHostConnectionContext().getRosterHandler().notifySelfPresenceChanged();
                }
            }
        }
    }

    /**
     * A null list leaves the presence untouched. Entries are applied from last to first, so the
     * first entry of the list is applied last.
     */
    private void saveStatusList(List<String> statusList, Presence p, Presence.Show presShow) {
        if (statusList == null) {
            return;
        }
        // Set each status of the list on the presence, from the last one
        // to the first one.
        for (int i = statusList.size() -1 ; i >= 0; --i) {
           String oneStatus = statusList.get(i);
           p.setStatus(presShow, oneStatus);
        }
    }

    //-------------------------------------------------------------------------
    // Common APIs callable from the service
    //-------------------------------------------------------------------------
    @Override
    public long getAccountId() {
        return getHostConnection().getAccountId();
    }

    @Override
    public String getUsername() {
        return getHostConnection().getAccount().getUsername();
    }

    // A login was attempted if the intended presence is available.
    private boolean isLoginAttempted() {
        // Locks on this, like login() and logout(), so the check cannot interleave with their
        // state changes.
        synchronized(this) {
            return getIntendedPresence().isAvailable();
        }
    }

    @Override
    public void login(String username, String password, boolean autoLogin) {
        boolean notifyConnState = false;
        int connState;
        int connError;

        boolean requestRoster = false;
        // The lock-step operations that must be done together in this
        // synchronized block.
        synchronized (this) {
            // The event is recorded and the last login state is set before the connection state is
            // read, all under the same lock.
            getHostConnection().addConnectionEvent(
                    new GTalkConnection.SpecialConnectionEvent(2));
            setLastLoginState(true);

            setUsername(username);

            GTalkConnection hostConn = getHostConnection();
            connState = hostConn.getConnectionState().getState();
            connError = hostConn.getConnectionError();

            log("login: " + username
                    + ", hostConn.connState = " + ConnectionState.toString(connState)
                    + ", hostConn.error=" + ConnectionError.toString(connError));

            switch (connState) {
                case 0:
                    notifyConnState = true;

                    if (connError == 4 || connError == 5) {
                        // perhaps it's a token expiration issue,
                        // activate the token refresh procedure now.
                        getHostConnection().requestToRefreshAutoToken();
                    }
                    break;

                case 1:
                case 2:
                    if (connState == 1) {
                        // connect() runs while this is locked. On failure, the real state and
                        // error are re-read for the listeners; on success, state 2 is reported
                        // with no error.
                        if (!hostConn.connect()) {
                            // failed to connect
                            connState = hostConn.getConnectionState().getState();
                            connError = hostConn.getConnectionError();
                        } else {
                            connState = 2;
                            connError = 0;
                        }
                    } else {
                        // Already in state 2, so any stale error is cleared before listeners are
                        // told.
                        connError = 0;
                    }
                    notifyConnState = true;
                    requestRoster = true;
                    break;

                case 4:
                    if (LogTag.sDebug) {
                        log("login: already ONLINE, no-op");
                    }
                    // Returns without a roster request and without notifying listeners.
                    return;

                default:
                    // Any other state sends a heartbeat and requests the roster but does not
                    // notify connection listeners.
                    requestRoster = true;
                    // send a heart beat to server
                    getHostConnection().sendHeartbeatToServer();
                    break;
            }

            // Take care of accomplishing the "login" side-effects.
            if (requestRoster) {
                // The roster request and onLoggedIn() run inside the lock, before listeners hear
                // of the new state.
                getHostConnection().requestRoster();
                onLoggedIn();
            }
        }

        // Listeners are notified only after the lock on this is released.
        if (notifyConnState) {
            // Notify the connection listeners on the new connection
            // state.
            setConnectionStateAndError(connState, connError, true);
        }
    }

    protected void onLoggedIn() {
        GTalkConnectionContext connCtx = getHostConnectionContext();
        connCtx.getRosterHandler().onLoggedIn();
    }

    @Override
    public void logout() {
        boolean connStateChanged = false;

        synchronized(this) {
            getHostConnection().addConnectionEvent(
                    new GTalkConnection.SpecialConnectionEvent(3));
            setLastLoginState(false);

            // Detect an edge condition that should never occur.
            if (!isLoginAttempted()) {
                // The event and last-login state are recorded even when logout returns early here.
                // isLoginAttempted() re-enters the lock already held.
                Log.w("GTalkService",
                        "[GTalkImSession] logout: not logged in");
                return;
            }
        }

        log("logout: send unavailable presence");
        // The unavailable presence is sent outside the lock on this.
        setAndSendPresence(new Presence(false, Presence.Show.AVAILABLE, null, 0));

        synchronized (mConnectionState) {
            // If succeeded to send an unavailable presence packet, we're basically
            // done with the logout process.  We mark our session as "logged out".
            if (mConnectionState.getState() == 4) {
                // Only state 4 moves to 3, and the check and change happen under the
                // mConnectionState lock. Listeners are notified later, outside that lock.
                connStateChanged = setConnectionState(3, false);
            }
        }

        if (connStateChanged) {
            notifyConnectionListeners();
        }
        // Runs even when the state did not change, so roster flags are reset and notifications are
        // dismissed on every logout that gets this far.
        onLoggedOut();
    }

    @Override
    protected void onLoggedOut() {
        super.onLoggedOut();
        GTalkConnectionContext connCtx = getHostConnectionContext();
        connCtx.getRosterHandler().setRosterFetched(false);
        connCtx.getRosterHandler().onLoggedOut();

        // dismiss any lingering notifications we might still have.
        connCtx.getService().getStatusBarNotifier().dismissNotificationsForAccount(getAccountId(),
                getHostConnection().getSettingsMap());
    }

    @Override
    protected Packet translatePresence(Presence presence) {
        Packet p = null;
        // Visible AVAILABLE or DND presences, and any invisible presence, become SharedStatus.
        // Null, unavailable and other shows fall through to translateXmppPresence, which also
        // receives null.
        if (presence != null && presence.isAvailable()) {
            // for an invisible presence, we will use a special stanza.
            if (presence.isInvisible()) {
                p = translateSharedPresence(presence);
            } else {
                Presence.Show show = presence.getShow();
                switch (show) {
                case AVAILABLE:
                case DND:
                    p = translateSharedPresence(presence);
                    break;
                default:
                    break;
                }
            }
        }

        if (p == null) {
            p = translateXmppPresence(presence);
        }

        return p;
    }

    /**
     * Translate presence coming from the UI to a SharedStatus stanza.
     * @param p the presence to translate
     * @return the SharedStatus stanza addressed to the user
     */
    private SharedStatus translateSharedPresence(Presence p) {
        SharedStatus ss = new SharedStatus(p);
        // The SharedStatus is addressed to the user's own account.
        ss.setTo(getUsername());
        return ss;
    }


    @Override
    public void hostSessionConnectionStateChanged(int connectedState, int error) {
        // Nothing to do.
    }

    @Override
    public void addContact(String contact, String nickname, String[] groupNames) {
        RosterManager rosterMgr = getHostConnection().getSessionContext().getRosterManager();
        // true creates the contact; editContact passes false for the same call.
        rosterMgr.createContact(contact, nickname, groupNames, true /* add */);
    }

    @Override
    public void editContact(String contact, String nickname, String[] groupNames) {
        RosterManager rosterMgr = getHostConnection().getSessionContext().getRosterManager();
        rosterMgr.createContact(contact, nickname, groupNames, false /* change */);
    }

    @Override
    public void removeContact(String contact) {
        RosterManager rosterMgr = getHostConnection().getSessionContext().getRosterManager();
        rosterMgr.removeContact(getAccountId(), contact);
    }

    @Override
    public void blockContact(String contact) {
        RosterManager rosterMgr = getHostConnection().getSessionContext().getRosterManager();
        rosterMgr.blockContact(getAccountId(), contact);
    }

    @Override
    public void pinContact(String contact)
    {
        RosterManager rosterMgr = getHostConnection().getSessionContext().getRosterManager();
        rosterMgr.pinContact(getAccountId(), contact);
    }

    @Override
    public void hideContact(String contact)
    {
        RosterManager rosterMgr = getHostConnection().getSessionContext().getRosterManager();
        rosterMgr.hideContact(getAccountId(), contact);
    }

    @Override
    public void clearContactFlags(String contact)
    {
        RosterManager rosterMgr = getHostConnection().getSessionContext().getRosterManager();
        rosterMgr.clearContactFlags(getAccountId(), contact);
    }

    @Override
    public void createGroupChatSession(String nickname, String[] contacts) {
        ChatMgr chatMgr = getHostConnection().getSessionContext().getChatManager();
        chatMgr.createGroupChatSession(nickname, contacts);
    }

    @Override
    public void joinGroupChatSession(String roomAddress, String nickname, String password) {
        ChatMgr chatMgr = getHostConnection().getSessionContext().getChatManager();
        chatMgr.joinGroupChatSession(roomAddress, nickname, password);
    }

    @Override
    public void declineGroupChatInvitation(String roomAddress, String inviter) {
        ChatMgr chatMgr = getHostConnection().getSessionContext().getChatManager();
        chatMgr.declineGroupChatInvitation(roomAddress, inviter);
    }

    @Override
    public void addGroupChatInvitationListener(IGroupChatInvitationListener listener) {
        ChatMgr chatMgr = getHostConnection().getSessionContext().getChatManager();
        chatMgr.addGroupChatInvitationListener(listener);
    }

    @Override
    public void removeGroupChatInvitationListener(IGroupChatInvitationListener listener) {
        ChatMgr chatMgr = getHostConnection().getSessionContext().getChatManager();
        chatMgr.removeGroupChatInvitationListener(listener);
    }

    @Override
    public void closeAllChatSessions() {
        ChatMgr chatMgr = getHostConnection().getSessionContext().getChatManager();
        // Same call as pruneOldChatSessions, with all three expiry values set to 0.
        chatMgr.closeChatSessions(getAccountId(), 0 , 0 , 0, true);
    }

    @Override
    public void pruneOldChatSessions(long expire, long expireHard,
            long expireForChatsOnOtherClient) {
        ChatMgr chatMgr = getHostConnection().getSessionContext().getChatManager();
        chatMgr.closeChatSessions(getAccountId(), expire, expireHard, expireForChatsOnOtherClient,
                false);
    }

    @Override
    public void inviteContactsToGroupchat(String room, String[] contacts) {
        getHostConnection().getSessionContext().getChatManager()
                .inviteContactsToGroupchat(room, contacts);
    }

    //-------------------------------------------------------------------------
    // Debug
    //-------------------------------------------------------------------------
    private void log(String msg) {
        Log.d("GTalkService", "[GTalkImSession] " + msg);
    }
}
