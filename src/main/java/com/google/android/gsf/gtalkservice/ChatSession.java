/*
 * Manages one conversation, either one-to-one or a multi-user room, for a single account: it
 * stores sent and received messages and the chat summary row through the ContentResolver, sends
 * packets over the connection and reports events to remote IChatListener callbacks. Received
 * packets enter through onReceiveMessage or onReceiveGroupMessage; local sends enter through
 * sendChatMessage. Both paths write a message row, may merge messages that arrive within a minute
 * into one combined row, then update the chats table and notify listeners and the status bar. An
 * observed cursor keeps mOffTheRecordValue current, and that value decides whether rows go to the
 * normal or the off-the-record message URI. initialize must run before the off-the-record value is
 * known. Converting to a group chat rewires mTo to the room and re-queries that cursor. closeChat
 * and prepareToClose release the cursor.
 */
package com.google.android.gsf.gtalkservice;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.google.android.gsf.R;
import com.google.android.gsf.TalkContract;
import com.google.android.gsf.gtalkservice.extensions.ChatRead;
import com.google.android.gsf.gtalkservice.service.StatusBarNotifier;
import com.google.android.gtalkservice.IChatListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

/**
 * One instance per open conversation, created and removed by ChatMgr. Most state is plain fields
 * touched from the caller's thread, background threads and the ChatMgr handler, with some sections
 * synchronized on the instance.
 */
public class ChatSession {

    // helper class
    private class Consolidation {
        /**
         * Uri of the last message row inserted in this direction. When null, checkMatch returns
         * false, so the next message starts a fresh run instead of being merged.
         */
        Uri mPreviousUri;
        /**
         * _id of the combined row, parsed from the last path segment of mConsolidatedRowUri. 0
         * means no combined row exists for the current run.
         */
        long mConsolidationKey;
        /**
         * Combined row for the current run. When null, the next match inserts a new combined row
         * instead of updating one.
         */
        Uri mConsolidatedRowUri;
        /**
         * Text of the current run, joined with newlines. The non-matching branch of consolidate
         * seeds it with the first message body.
         */
        String mConsolidatedBody;
        /**
         * Adjusted date of the last message in this direction. It is compared with the next
         * message's date against the 60-second gap, and with the other direction's value to detect
         * interleaving.
         */
        long mConsolidationRowTimeStamp;
        /**
         * Full sender nickname of the previous group message. checkMatch compares it
         * case-insensitively, so runs only form from one sender.
         */
        String mPreviousGroupchatNickname;
        /**
         * A zero key means no combined row has been created yet.
         */
        Consolidation() {
            mConsolidationKey = 0;
        }
    }

    /**
     * Single column read at index 0 by getUnsentComposedMessage.
     */
    final static String[] UNSENT_COMPOSED_MESSAGE_PROJECTION = {
        "unsent_composed_message"
    };

    /**
     * initialize reads index 0 as the stored unread text and index 1 as the "local" flag, where 1
     * means locally initiated.
     */
    private static final String[] EXISTING_CHAT_PROJECTION = new String[] {
        "last_unread_message",
        "local",
    };

    /**
     * Only the row count matters: checkInitialOtrStatus uses it to tell whether any messages exist
     * for the contact.
     */
    private static final String[] MESSAGE_HISTORY_PROJECTION = new String[] {
        "_id",
    };

    final static String[] CHATS_ID_PROJECTION = {
        "_id",
    };

    // ChangeObserver needs mToBareJid during chat init
    private String mToBareJid;

    /**
     * Remote callbacks for this chat. Mutations lock on the list itself. Entries whose calls throw
     * RemoteException are dropped by the notify helpers.
     */
    private ArrayList<IChatListener> mChatListeners;
    /**
     * Last known presence per room nickname. A missing entry means a join, and an entry with the
     * same mode means the update is ignored.
     */
    private Map<String, Presence> mGroupchatParticipants = new HashMap<String, Presence>();
    /**
     * Outgoing and incoming runs are tracked separately so each direction merges only with itself.
     */
    private Consolidation mOutgoingConsolidation = new Consolidation();
    private Consolidation mIncomingConsolidation = new Consolidation();

    private Context mContext;
    private ContentResolver mResolver;
    private long mAccountId;
    private String mUsername;
    /**
     * Contact's address, possibly with a resource, or the room address in a group chat. It is
     * rewritten by incoming messages, by the bare-address fallback in sendChatMessage and by
     * convertToGroupChat.
     */
    private String mTo;
    /**
     * Nickname used for outgoing group rows and passed to notifyChat when the room is created.
     */
    private String mGroupChatNickname;
    // used to see if we got a message from ourself in a groupchat.
    private String mMyGroupChatNickname;
    private String mGroupChatPassword;
    /**
     * contacts row id of the room, set by createGroupChatInDatabase. Group message rows and member
     * rows are keyed by it.
     */
    private long mGroupContactId;

    private boolean mGroupChat;
    /**
     * elapsedRealtime of the last message handled by onReceiveMessage. It starts at 0, so before
     * any receipt the gap checked in sendChatMessage is the whole time since boot.
     */
    private long mLastChatReceivedTsMs;
    /**
     * Wall-clock time of the last chat-row write that carried content.
     */
    private long mLastMessageTimestamp;
    /**
     * Mirrors the forOtherClient flag of the most recent chat-row insert.
     */
    private boolean mForOtherClient;
    // The last message we receive from a chat partner since the chat window is opened.
    // It's null if the chat window has been in view since the last message is received.
    private String mLastUnreadMessage;
    /**
     * Written to the chats "local" column on every insert; restored from that column by
     * initialize.
     */
    private boolean mInitiatedbyLocal;
    
    /**
     * Makes initialize run its work at most once per instance.
     */
    private boolean mInitialized;
    /**
     * Cursor on the contact's off-the-record setting. It is replaced together with
     * mOtrCursorContentObserver under the instance lock in queryOtrCursor and closeOtrCursor.
     */
    private Cursor mOtrCursor;
    /**
     * 0 means not off the record. Values 1, 2 and 3 select distinct status types in
     * addOffTheRecordStatusChange.
     */
    private int mOffTheRecordValue;
    private ChangeObserver mOtrCursorContentObserver;
    /**
     * Last status text reported for the contact. It is loaded lazily from the database on first
     * use so an unchanged status isn't logged again.
     */
    private String mCachedStatusMessage;
    private boolean mStatusMessageReadFromDb;

    private ChatMgr mChatMgr;

    /**
     * One-to-one constructor. It only stores state and derives mToBareJid, for example
     * "u1@host/res" becomes "u1@host". No database work happens until initialize.
     */
    public ChatSession(ChatMgr chatMgr, Context context, ContentResolver contentResolver,
            GTalkConnection connection, long accountId, String username, String contact) {
        mChatMgr = chatMgr;
        mChatListeners = new ArrayList<IChatListener>();
        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            log("create ChatSession for contact " + contact);
        }
        mContext = context;
        mResolver = contentResolver;
        mGTalkConnection = connection;
        mAccountId = accountId;
        mUsername = username;
        mTo = contact;
        mToBareJid = StringUtils.parseBareAddress(contact);
    }

    /**
     * Room constructor. The nickname is set before setIsGroupChat(true) because that call creates
     * the room contact and passes mGroupChatNickname to notifyChat.
     */
    public ChatSession(ChatMgr chatMgr, Context context, ContentResolver contentResolver,
            GTalkConnection connection, long accountId, String username, String room,
            String myNickname, String password) {
        this(chatMgr, context, contentResolver, connection, accountId, username, room);
        mMyGroupChatNickname = myNickname;
        setGroupChatNickname(myNickname);
        mGroupChatPassword = password;
        setIsGroupChat(true);
    }

    /**
    * Ensures that the state of the chat is initialized.
    * @param initiatedLocally True if the chat is initiated by local user
    * @param async True if we should truly do the initialization asynchronously.
    */
    public void initialize(final boolean initiatedLocally, boolean async) {
        // The flag is set before the work runs, so a second call returns even if the first
        // asynchronous run hasn't finished.
        if (!mInitialized)
            mInitialized = true;
        else {
            log("initialized: already initialized!");
            return;
        }

        // Loads the off-the-record value first so checkInitialOtrStatus sees it. Then it either
        // restores unread text and the local flag from an existing chat row or inserts a fresh
        // one.
        final Runnable r = new Runnable() {
            public void run() {
                queryOtrCursor();
                checkInitialOtrStatus();
                String fromAddress = getContactBareAddress();

                // Contact row id for the bare address. addChatToDatabase rejects values of 0 or
                // less, so an unknown contact gets no chat row.
                long threadId = DatabaseHelper.getIdForContact(mResolver, fromAddress, getAccountId());
                Uri threadUri = ContentUris.withAppendedId(TalkContract.Chats.CONTENT_URI, threadId);
                Cursor cursor  = mResolver.query(threadUri,
                    EXISTING_CHAT_PROJECTION, null , null, null);
                
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            setUnreadMessage(cursor.getString(0));
                            mInitiatedbyLocal = cursor.getInt(1) == 1;
                            // Returning inside try still runs the finally block, so the cursor is
                            // closed. The fallback insert below is skipped because the row exists.
                            return;
                        }
                    } finally {
                        cursor.close();
                    }
                } else {
                    logEmptyCursor("initializeChat");
                }
                // Only a new chat row takes the caller's initiatedLocally value; an existing row
                // keeps its stored flag.
                mInitiatedbyLocal = initiatedLocally;
                // Empty resource and content with lastMessageRead true gives a row with no unread
                // text and a last_message_date of 0.
                addChatToDatabase(threadId, "", "", true, false);
            }
        };

        // Runs on a named background thread when async is true; otherwise the database work blocks
        // the caller.
        if (async)
            new Thread(r, "ChatSession.initialize").start();
        else
            r.run();
    }

    public boolean isInitiatedByLocal() {
        return mInitiatedbyLocal;
    }

    public boolean isForOtherClient() {
        return mForOtherClient;
    }

    /**
     * Adds an off-the-record status row only for a conversation with no stored messages, so
     * history that already exists isn't given a status line. Nothing is added when the query
     * returns null.
     */
    private void checkInitialOtrStatus() {
        Cursor cursor = mResolver.query(TalkContract.Messages.getContentUriByContact(mAccountId, mTo), 
                MESSAGE_HISTORY_PROJECTION, null, null, null);

        if (cursor != null) {
            try {
                // Any existing message means the status was recorded before, or history exists;
                // return without adding.
                if (cursor.getCount() > 0) {
                    if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                        log("checkInitialOtrStatus: not empty, bail");
                    }
                    return;
                }
            } finally {
                cursor.close();
            }

            // Reached only after the cursor is closed and found empty.
            if (isOffTheRecord()) {
                log("checkInitialOtrStatus: add OTR status");
                addOffTheRecordStatusChange();
            }
        }
    }

    /**
     * Closes any previous cursor first, so at most one observer stays registered. The new observer
     * delivers onChange on ChatMgr's handler. If the helper returns null, mOffTheRecordValue keeps
     * its old value.
     */
    private void queryOtrCursor() {
        synchronized(this) {
            closeOtrCursor();
            mOtrCursor = DatabaseHelper.getOffTheRecordCursor(
                mResolver, mAccountId, mToBareJid);
            if (mOtrCursor != null) {
                // register for changes to the OTR setting
                mOtrCursorContentObserver = new ChangeObserver(mChatMgr.getHandler());
                mOtrCursor.registerContentObserver(mOtrCursorContentObserver);
                updateOffTheRecordFromCursor();
            }
        }
    }
    
    public boolean isOffTheRecord() {
        return (mOffTheRecordValue != 0);
    }

    /**
     * Requires a non-null mOtrCursor. An empty cursor is treated as not off the record (0).
     * getColumnIndexOrThrow throws if the "otr" column is absent.
     */
    private void updateOffTheRecordFromCursor() {
        boolean hasFirstRow = mOtrCursor.moveToFirst();
        if (!hasFirstRow) {
            Log.e("GTalkService", "updateOffTheRecordFromCursor, mOtrCursor.moveToFirst() failed");
            mOffTheRecordValue = 0;
        } else {
            mOffTheRecordValue = mOtrCursor.getInt(
                mOtrCursor.getColumnIndexOrThrow("otr"));
            if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                String otrContact = mOtrCursor.getString(
                    mOtrCursor.getColumnIndexOrThrow("username"));
                log("updateOffTheRecordFromCursor: otr_contact=" + otrContact +
                    ", otr_status=" + mOffTheRecordValue);
            }
        }
    }
    
    private void setOffTheRecordValue(int val) {
        synchronized(this){
            mOffTheRecordValue = val;
        }
    }
    
    /**
     * Unregisters before closing so the observer isn't left on a closed cursor. Repeat calls do
     * nothing once the field is null.
     */
    private void closeOtrCursor(){
        synchronized(this){
            if (mOtrCursor != null){
                mOtrCursor.unregisterContentObserver(mOtrCursorContentObserver);
                mOtrCursor.close();
                mOtrCursor = null;
                mOtrCursorContentObserver = null;
            }
        }
    }

    /**
     * Maps the current value to a status row type: 1 to 10, 2 to 11, 3 to 12, and 0 or any other
     * value to 9. isOtrMessageType treats all four as off-the-record types. The row goes to the
     * room or contact table, and listeners get newMessageSent with a null body.
     */
    public void addOffTheRecordStatusChange() {
        int type;
        switch (mOffTheRecordValue) {
            case 1:
                type = 10;
                break;
            case 2:
                type = 11;
                break;
            case 3:
                type = 12;
                break;
            default:
                type = 9;
                break;
        }
        if (mGroupChat) {
            addGroupMessageToDatabase(null, null, type);
        } else {
            addMessageToDatabase(null, type);
        }
        notifyMessageSent(null);
    }

    public long getAccountId() {
        return mAccountId;
    }

    private String getUsername() {
        return mUsername;
    }

    public boolean isGroupChat() {
        return mGroupChat;
    }

    /**
     * @return The time when the last message is received or sent.
     */
    public long getLastMessageTimestamp() {
        return mLastMessageTimestamp;
    }

    /**
     * @return true if there is a message not read in the chat since last "markAsRead" call.
     */
    public boolean hasUnreadMessage() {
        // Both null and "" count as read.
        return !TextUtils.isEmpty(mLastUnreadMessage);
    }

    private void setUnreadMessage(String msg) {
        mLastUnreadMessage = msg;
    }

    /**
     * A room address is used as is; a contact such as "u1@host/res" becomes "u1@host".
     */
    private String getContactBareAddress() {
        return (mGroupChat) ? mTo : StringUtils.parseBareAddress(mTo);
    }

    /**
     * Acts only on a change. Turning group mode on creates the room contact and chat row, then
     * notifies. Turning it off only clears the flag.
     */
    private void setIsGroupChat(boolean groupChat) {
        if (mGroupChat != groupChat) {
            mGroupChat = groupChat;
            if (mGroupChat) {
                createGroupChatInDatabase(mTo);
                notifyChat(mTo, mTo, mGroupChatNickname, null, mGroupContactId, false);
            }
        }
    }

    void setMyGroupChatNickname(String myNick) {
        mMyGroupChatNickname = myNick;
    }

    /**
     * nickname we used to join the group chat
     */
    String getGroupChatNickname() {
        return mGroupChatNickname;
    }

    void setGroupChatNickname(String nickName) {
        mGroupChatNickname = nickName;
    }

    String getGroupChatPassword() {
        return mGroupChatPassword;
    }

    long getGroupContactId() {
        return mGroupContactId;
    }

    /**
     * Marks all messages in this chat session as read.
     */
    public void markAsRead() {
        markAsRead(true);
    }

    /**
     * Builds the chats Uri from the contact row id. An unknown contact gives whatever id
     * getIdForContact returns for a miss.
     */
    private Uri getChatUri(String fromAddress) {
        long threadId = DatabaseHelper.getIdForContact(mResolver, fromAddress, getAccountId());
        return ContentUris.withAppendedId(TalkContract.Chats.CONTENT_URI, threadId);
    }

    /**
     * Marks all messages in this chat session as read.
     */
    void markAsRead(boolean sendChatRead) {
        // Returns early when nothing is unread, so repeated calls neither touch the database nor
        // resend a read receipt.
        if (!hasUnreadMessage()) {
            return;
        }
        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            log("markAsRead for " + mTo + ", sendToServer=" + sendChatRead);
        }

        // In-memory state is cleared at once on the caller's thread while the database update runs
        // on a background thread. The Uri is computed beforehand so the thread needs no further
        // session state.
        final ContentValues values = new ContentValues();
        values.put("last_unread_message", (String) null);
        setUnreadMessage(null);
        String fromAddress = getContactBareAddress();
        final Uri uri = getChatUri(fromAddress);
        new Thread(new Runnable() {
            public void run() {
                if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                    log("markAsRead for " + mTo + ", update db...");
                }
                mResolver.update(uri, values, null, null);
            }
        }).start();

        // handleChatRead passes false because the read came from the server and should not be
        // echoed back.
        if (sendChatRead) {
            sendChatRead(fromAddress);
        }
    }

    /**
     * Duplicates are detected by comparing binders rather than listener objects, so two proxies
     * for the same remote callback are stored once.
     */
    public void addRemoteChatListener(IChatListener listener) {
        IBinder listenerIBinder = listener.asBinder();
        synchronized (mChatListeners) {
            for (IChatListener l : mChatListeners) {
                if (l.asBinder() == listenerIBinder) {
                    return;
                }
            }
            mChatListeners.add(listener);
        }
    }

    /**
     * Removes the first listener with the same binder. The break stops iteration right after
     * remove, avoiding a ConcurrentModificationException.
     */
    public void removeRemoteChatListener(IChatListener listener) {
        IBinder listenerIBinder = listener.asBinder();
        synchronized (mChatListeners) {
            for (IChatListener l : mChatListeners) {
                if (l.asBinder() == listenerIBinder) {
                    mChatListeners.remove(l);
                    break;
                }
            }
        }
    }

    /**
     * Applies only to rooms and ignores our own nickname. Unavailable from an unknown nickname is
     * dropped. Unavailable from a known one removes the member and records type 5. Otherwise a new
     * nickname is added, or a known one is kept only if its mode changed, and the row type follows
     * the mode: away or extended away gives 3, do-not-disturb gives 4, anything else gives 2. A
     * newcomer who joins while away is therefore recorded as 3.
     */
    void groupChatParticipantPresenceChanged(String participant, Presence presence) {
        if (!mGroupChat) {
            return;
        }

        if (participant.equals(mMyGroupChatNickname)) {
            // our own presence in the room, ignore it
            return;
        }

        int type;
        if (presence.getType() == Presence.Type.UNAVAILABLE) {
            Presence p = mGroupchatParticipants.get(participant);
            if (p == null) {
                Log.w("GTalkService", "groupChatParticipantPresenceChanged: presence=unavailable, " +
                        "can't find " + participant + " in mGroupchatParticipants");
                return;
            }
            mGroupchatParticipants.remove(participant);
            removeParticipant(participant);
            type = 5;
        } else {
            Presence.Mode mode = presence.getMode();
            Presence p = mGroupchatParticipants.get(participant);
            if (p == null) {
                if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                    log("groupChatParticipantPresenceChanged: add participant " + participant);
                }
                // If the member insert fails, the presence is not stored in the map, so a later
                // update for the same nickname is treated as a join again.
                if (!addParticipant(participant)) {
                    Log.e("GTalkService", "groupChatParticipantPresenceChanged: " +
                            " add participant failed");
                    return;
                }
            } else {
                // ignore a presence update that doesn't change the mode
                if (p.getMode() == mode) {
                    if (Log.isLoggable("GTalkService", Log.VERBOSE)) {
                        log("groupChatParticipantPresenceChanged: presence unchanged " + mode);
                    }
                    return;
                }
            }
            // Stored before choosing the type so the next update can be compared against this
            // mode.
            mGroupchatParticipants.put(participant, presence);
            if (mode == Presence.Mode.AWAY || mode == Presence.Mode.EXTENDED_AWAY) {
                type = 3;
            } else if (mode == Presence.Mode.DO_NOT_DISTURB){
                type = 4;
            } else {
                type = 2;
            }
        }
        // Status row carries the participant nickname and no body.
        addGroupMessageToDatabase(participant, null, type);
        notifyMessageSent(null);
    }

    /**
     * Inserts the member, tells listeners, recomputes the room display name and returns the insert
     * result. Notifications happen even when the insert fails. When the member count reaches
     * exactly 1, the room contact's presence is set to 5 and the roster manager is told.
     */
    private boolean addParticipant(String nickName) {
        boolean res = DatabaseHelper.insertGroupMember(
                mResolver, mGroupContactId, nickName);
        // mTo is the room address
        notifyParticipantPresence(mTo, nickName, true);
        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            log("participant joined, now getParticipants()=" + getParticipants());
        }

        updateGroupChatDisplayName();

        if (getParticipants().size() == 1) {
            DatabaseHelper.setPresence(mResolver, TalkContract.Presence.CONTENT_URI,
                    mGroupContactId, 5);
            mGTalkConnection.getSessionContext().getRosterManager().notifyPresenceChanged();
        }
        return res;
    }

    /**
     * Mirror of addParticipant. When the member list becomes empty, the room contact's presence is
     * set to 0.
     */
    private boolean removeParticipant(String nickName) {
        boolean res = DatabaseHelper.deleteGroupMember(
                mResolver, mGroupContactId, nickName);
        notifyParticipantPresence(mTo, nickName, false);
        updateGroupChatDisplayName();
        if (getParticipants().size() == 0) {
            DatabaseHelper.setPresence(mResolver, TalkContract.Presence.CONTENT_URI, mGroupContactId,
                    0);
            mGTalkConnection.getSessionContext().getRosterManager().notifyPresenceChanged();
        }
        return res;
    }

    /**
     * Queries the member table on every call; addParticipant and removeParticipant may each run it
     * twice.
     */
    public List<String> getParticipants() {
        return DatabaseHelper.getGroupMemberList(mResolver, mGroupContactId);
    }

    /**
     * Joins short names with ", ". For example, members "u1@host" and "u2_host" become "u1, u2".
     * No members gives "".
     */
    private String getGroupChatDisplayName() {
        int count = 0;
        List<String> participants = getParticipants();
        StringBuilder sb = new StringBuilder();
        for (String p : participants) {
            p = getGroupChatShortName(p);
            if (count++ > 0) {
                sb.append(", ");
            }
            sb.append(p);
        }
        return sb.toString();
    }

    /**
     * Connection used for sending packets and for reaching the session context, service and
     * settings. Set once in the constructor.
     */
    private GTalkConnection mGTalkConnection;
    String getToAddress() {
        return mTo;
    }

    /**
     * Sends the decline with the localized default reason from resources.
     */
    public void declineGroupChatInvitation(String room, String inviter) {
        XmppUtils.declineGroupChatInvitation(mGTalkConnection, room, mUsername, inviter,
                mContext.getText(R.string.default_decline_reason).toString());
    }

    /**
     * In a one-to-one chat, ChatMgr is asked to convert the session, with both the current contact
     * and the invitee as chatters. In a room, only a direct invitation with an empty reason is
     * sent.
     */
    public void inviteContact(String to) {
        if (!mGroupChat) {
            // convert to group chat
            String[] chatters = new String[] {mTo, to};
            mChatMgr.convertToGroupChatSession(this, getUsername(), chatters);
        } else {
            // add one more contact to group chat
            XmppUtils.sendGroupChatInvitationTo(mGTalkConnection, mTo, to, "");
        }
    }

    /**
     * Fans newMessageSent out to all listeners. Status rows pass a null body. A listener that
     * throws is removed and reports false.
     */
    public void notifyMessageSent(final String body) {
        mChatMgr.mChatListenerCallback.call(mChatListeners,
            new RemoteListenerCallback.Callable<IChatListener>() {
                public boolean call(IChatListener listener) {
                    try {
                        listener.newMessageSent(body);
                        return true;
                    } catch (RemoteException e) {
                        Log.w("GTalkService", "[ChatSession] notifyChat caught " + e +
                                ", removing listener " + listener);
                        tryRemoveChatListener(listener);
                    }
                    return false;
                }
            });
    }

    public void sendChatMessage(String content) {
        // Empty or null content sends and stores nothing.
        if (TextUtils.isEmpty(content)) {
            return;
        }

        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            // for testing purpose, bring up xmpp query jingleinfo command...
            if (content.equalsIgnoreCase("::queryjingleinfo")) {
                log("found '::queryjingleinfo' ==> send JingleInfo query...");
                mGTalkConnection.getDefaultImSessionImpl().queryJingleInfo();
                return;
            }
        }

        // too long
        if (content.length() > 2000) {
            addMessageToDatabase(mContext.getString(R.string.message_too_long),
                    7);
            notifyMessageSent(null);
            return;
        }

        Message msg = new Message();
        msg.setBody(content);
        // The returned id is discarded; addMessageToDatabase calls getPacketID again and stores
        // that id as packet_id.
        msg.getPacketID();

        // Send to the bare JID if nothing has been received from the contact
        // within the timeout.
        if (!isGroupChat()) {
            long timeout = mChatMgr.getUserBareJidTimeout();
            // With no receipt within the timeout, mTo is reduced to the bare address, for example
            // "u1@host/r1" to "u1@host". The change persists until onReceiveMessage sets a full
            // address again.
            if (SystemClock.elapsedRealtime() - mLastChatReceivedTsMs > timeout) {
                if (LogTag.sDebug) {
                    log("sendChatMessage: it's been " + (timeout / 60000) + " mins since"
                            + " receiving a message from " + mTo + ". Use bareJid to send message");
                }
                mTo = StringUtils.parseBareAddress(mTo);
            }
        }

        msg.setType(mGroupChat ? Message.Type.GROUP_CHAT : Message.Type.CHAT);
        msg.setTo(mTo);
        // Debug hook that marks the outgoing packet as an error from a fixed address.
        if (Log.isLoggable("FAKE_ERROR_MSG", Log.DEBUG)) {
            // for debugging: pretend we got an error message
            msg.setError(new XMPPError(400));
            msg.setFrom("unknown_jid@gmail.com");   // set up a fake jid
        }

        // when we are sending it from here
        msg.setIsIncoming(false);

        // Rows are stored and listeners notified before sending, so a failed send still leaves the
        // message in history.
        if (mGroupChat) {
            addGroupMessageToDatabase(msg, mGroupChatNickname,
                    getGroupChatShortName(mGroupChatNickname), true);
        } else {
            addMessageToDatabase(
                    msg, StringUtils.parseBareAddress(mTo), true);
            // Chat row is written as read, with the resource of the current mTo, empty after a
            // bare-address fallback.
            addChatToDatabase(
                    StringUtils.parseBareAddress(mTo), getAccountId(),
                    StringUtils.parseResource(mTo), msg.getBody(), true, false);
        }
        notifyMessageSent(content);

        // Send failures surface as IllegalStateException and are only logged; the stored row
        // stays.
        try {
            mGTalkConnection.sendPacket(msg);
        } catch (IllegalStateException e) {
            Log.w("GTalkService", "sendChatMessage caught " + e);
        }
    }

    /**
     * Builds a ChatRead for the contact's bare address and addresses the packet to the server, not
     * to the contact.
     */
    private void sendChatRead(String to) {
        final ChatRead chatRead = new ChatRead(to);
        chatRead.setTo(mGTalkConnection.getServerAddress());

        try {
            mGTalkConnection.sendPacket(chatRead,false);
        } catch (IllegalStateException e) {
            Log.w("GTalkService", "sendChatRead caught " + e);
        }
    }

    /**
     * Leaves a room by sending unavailable presence to room/nickname, for example "room@conf/me".
     * Failures are only logged.
     */
    private void leaveGroupChat() {
        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            log("leave group chat for room " + mTo);
        }
        Presence presence = new Presence(Presence.Type.UNAVAILABLE);
        presence.setTo(mTo + "/" + mMyGroupChatNickname);
        try {
            mGTalkConnection.sendPacket(presence);
        } catch (IllegalStateException e) {
            Log.w("GTalkService", "leaveGroupChat caught " + e);
        }
    }

    /**
     * Called when receives a 1-to-1 chat message.
     * @param message message received
     */
    void onReceiveMessage(Message message) {
        // Own-account messages are those whose bare sender equals the connection's username. Other
        // clients of the same account deliver copies of what they sent.
        String fromAddress = message.getFrom();
        String fromJabberID = StringUtils.parseBareAddress(fromAddress);
        // a message from our own account was sent by another client of ours
        boolean incoming = !mGTalkConnection.getUsername().equals(fromJabberID);
        String toBareAddress;
        String nickName = null;
        
        if (incoming) {
            // A reply then goes to the exact resource that wrote, since mTo takes the full sender
            // address.
            mTo = fromAddress;
            toBareAddress = fromJabberID;
            nickName = DatabaseHelper.getNicknameForContact(mResolver, fromJabberID, mAccountId);
        } else {
            toBareAddress = StringUtils.parseBareAddress(mTo);
        }
        
        // store last incoming or outgoing chat event timestamp
        mLastChatReceivedTsMs = SystemClock.elapsedRealtime();
        
        // For own copies the row is stored as outgoing (!incoming is true).
        Uri insertedMessageUri = addMessageToDatabase(message, toBareAddress, !incoming);

        /*
         *  If we failed to insert the message into the database, don't bother
         *  to do anything else since it's probably just a duplicate message
         */
        if (insertedMessageUri != null) {
            boolean messageIsReadByUser = message.isRead();
            boolean addForOtherClient;
            boolean notify = false;
            if (incoming) {
                if (Log.isLoggable("GTalkService", Log.VERBOSE)) {
                    log("onReceiveMessage: got incoming msg from " + fromAddress
                                + ", isRead=" + messageIsReadByUser + ", ts=" + message.getTimestamp());
                }

                // store if this msg is targeted for another client.
                addForOtherClient = messageTargetedForAnotherClient(message.getTo());
                // notify if hasn't been read (by another client) and it's not targeted for another
                // one
                if (!messageIsReadByUser && !addForOtherClient) {
                    notify = true;
                }
            } else {
                if (Log.isLoggable("GTalkService", Log.VERBOSE)) {
                    log("onReceiveMessage: got own msg for chat with " + mTo +
                        ", ts=" + message.getTimestamp());
                }
                // msg has been sent by another client of ours
                addForOtherClient = true;
            }

            if (Log.isLoggable("GTalkService", Log.VERBOSE)) {
                log("onReceiveMessage: add to chats for " + toBareAddress +
                        ", forOtherClient=" + addForOtherClient);
            }
            // The last argument decides whether the chat row keeps unread text. Own copies are
            // marked read and for another client.
            addChatToDatabase(toBareAddress, getAccountId(),
                    StringUtils.parseResource(fromAddress), message.getBody(),
                    !incoming, addForOtherClient);

            if (incoming) {
                notifyChat(mTo, toBareAddress, nickName, message.getBody(), 0, notify);
            } else {
                notifyMessageSent(null);
            }
        }
    }

    /**
     * Short display form of a nickname: up to the first '@' or, without one, up to the last '_'.
     * For example "u1@host" gives "u1", "u2_x_y" gives "u2_x", and "u3" stays "u3". Null gives
     * null.
     */
    private String getGroupChatShortName(String nickName) {
        if (nickName == null) {
            return null;
        }

        int pos = nickName.indexOf('@');
        if (pos == -1) {
            pos = nickName.lastIndexOf('_');
        }
        return (pos < 0) ? nickName : nickName.substring(0, pos);
    }

    /**
     * Called when receives a MUC chat message.
     * @param message message received
     * @param room the room address
     * @param from the sender's full nickname in the room
     */
    void onReceiveGroupMessage(Message message, String room, String from) {
        // check if it's from ourself in the GroupChat. MUC sends us back
        // what we send. If so, just drop it
        if (mMyGroupChatNickname != null && mMyGroupChatNickname.equals(from)) {
            return;
        }

        // check if this msg is targeted for another client, in such case, drop it
        if (messageTargetedForAnotherClient(message.getTo())) {
            return;
        }

        // The room address is passed, so an off-the-record change is applied to the room's contact
        // row.
        handleOffTheRecordExtension(message, room);

        String groupChatShortName = getGroupChatShortName(from);
        Uri insertedMessageUri = addGroupMessageToDatabase(
                message, from, groupChatShortName, false);

        // A null Uri means an empty body or a failed insert; nothing is notified then. Stored room
        // messages always request a notification.
        if (insertedMessageUri != null) {
            notifyChat(mTo, mTo, groupChatShortName, message.getBody(), mGroupContactId, true);
        }
    }

    /**
     * Acts only when the message carries the no-save element and its flag differs from the current
     * state. It then stores 1 or 0, adds a status row, and updates contacts whose username equals
     * from. A change made here sets 1, never 2 or 3, so the status type is 10 or 9.
     */
    private void handleOffTheRecordExtension(Message message, String from) {
        boolean newOtr = false;
        boolean oldOtr = false;
        if (message.hasNoSave()) {
            newOtr = message.getNoSave();
            oldOtr = isOffTheRecord();
            if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                log("handleOffTheRecordExtension: new=" + newOtr + ", old=" + oldOtr);
            }
            if (newOtr != oldOtr) {
                int newOtrInt = newOtr ? 1 : 0;
                setOffTheRecordValue(newOtrInt);
                addOffTheRecordStatusChange();
                mUpdateOtrStatusSelectionArgs[0] = from;
                DatabaseHelper.updateOtrForContacts(mResolver, newOtrInt, "username=?",
                        mUpdateOtrStatusSelectionArgs);
            }
        }
    }

    /**
     * Checks if a message should be consolidated (combined) with the previous one.
     * This happens when it comes within one minute of the previous message and,
     * for a group chat, from the same nickname.
     * @param consolidation holds data used to decide if a consolidation should occur
     * @param timeStamp the time stamp of the message to be inserted
     * @param recordedGroupChatNickname nick to consider as part of the match.
     * 	If it is null, means this is a normal chat, otherwise, a group chat)
     * @return if the two mesages are to be combined in our UX
     */
    private boolean checkMatch(Consolidation consolidation, long timeStamp, String recordedGroupChatNickname) {
    	final long CONSOLIDATE_TIME_GAP = 60000;

    	boolean match = false;
        if (consolidation.mPreviousUri != null) {
            if ((timeStamp - consolidation.mConsolidationRowTimeStamp) >= CONSOLIDATE_TIME_GAP ) {
                consolidation.mConsolidationKey = 0; //Reset which means reset the uri too.
            } else if (recordedGroupChatNickname != null &&
                       !recordedGroupChatNickname.equalsIgnoreCase(consolidation.mPreviousGroupchatNickname)) {
                consolidation.mConsolidationKey = 0; //Reset which means reset the uri too.
            } else {
            	match = true;
            }
        }
        return match;
    }
    
    /**
     * Cuts the last segment's text off the string and keeps the slash, for example
     * ".../messages/42" becomes ".../messages/". This gives the collection Uri for a
     * selection-based update.
     */
    private Uri getUriSansLeaf(Uri uri) {
    	final String uriString = uri.toString();
		final String leaf = uri.getLastPathSegment();
		final String newUri = uriString.substring(0,  uriString.length() - leaf.length());
		return Uri.parse(newUri);
    }

    /**
     * Consolidates consecutive messages into the same row in the database.
     * @param consolidation contains data about cached messages to consolidate
     * @param match true if there should be a consolidation between the current message
     * 			and the last message.
     * @param nickName used for group chat.
     * @param toBareAddress recipient address, not used if nickName exists.
     * @param content body of the message to consolidate
     * @param outgoing true if the message is outgoing, false if it's incoming
     * @param realDate actual timestamp when message arrived
     * @param date adjusted timestamp
     * @param accountId 
     * @param newUri Uri of ths record being consolidated
     * @param previousUri Uri of the previous record being consolidated.
     */
    private void consolidate(Consolidation consolidation, boolean match, String nickName,
            String toBareAddress, String content, boolean outgoing, long realDate, long date,
            long accountId, Uri newUri, Uri previousUri) {
    	// On a match the new body is appended to the run. The first match inserts a combined row
    	// one millisecond after the current message and tags both constituent rows with its id.
    	// Later matches rewrite the combined row and tag only the new row. Trace A, B, C within a
    	// minute: after A the body is "A"; B inserts row 50 with "A\nB" and tags A and B with 50;
    	// C updates row 50 to "A\nB\nC" and tags C.
    	if (match) {
    		final long now = SystemClock.uptimeMillis();
            consolidation.mConsolidatedBody =
                    String.format("%s\n%s", consolidation.mConsolidatedBody, content);

            // Combined rows use the same type as their constituents: 0 outgoing, 1 incoming.
            int type = (outgoing ? 0 : 1);

			final int consolidation_type;
			
            if (consolidation.mConsolidatedRowUri == null) {
            	consolidation_type = 0;	// new record
                if (isGroupChat()) {
                    // Rooms store the combined row under the short nickname, while individual rows
                    // keep the full nickname.
                    consolidation.mConsolidatedRowUri = addGroupMessageToDatabase(nickName, null,
                            consolidation.mConsolidatedBody, realDate+1, date+1, type, accountId, 0);
                } else {
                    consolidation.mConsolidatedRowUri = doAddMessageToDatabase(
                            toBareAddress, null, consolidation.mConsolidatedBody, type,
                            realDate+1, date+1, accountId, 0);
                }
                // The key is the new row's _id; a non-numeric last segment would throw
                // NumberFormatException here.
                consolidation.mConsolidationKey = Long.parseLong(consolidation.mConsolidatedRowUri.getLastPathSegment());

                if (Log.isLoggable("GTalkService", Log.VERBOSE))
                    log("handleConsolidation: match, add 1st consolidation row, key= " +
                            consolidation.mConsolidationKey);
                
                // update the consolidation_key of the previous message rows (probably 2)
                // to point to the consolidation key of the new consolidated row
                ContentValues values = new ContentValues();
                values.put("consolidation_key",
                        Long.valueOf(consolidation.mConsolidationKey));
                // Both rows should match the two ids, so any other count is only logged and the
                // state is kept.
                if (newUri != null && previousUri != null) {
    				final String id1 = newUri.getLastPathSegment();		// new record (NOT consolidated yet!)
    				final String id2 = previousUri.getLastPathSegment();	// previous record that needs consolidation
                	final Uri uri = getUriSansLeaf(newUri);
                	final int count = mResolver.update(uri, values, "(_id==? OR _id==?)", new String[] { id1, id2 });
                	if (count != 2) {
                		Log.e("GTalkService", "expected 2 from update, got " + count);
                	} else {
                		if (Log.isLoggable("GTalkService", Log.VERBOSE)) {
                            log("handleConsolidation: update msgs id1="+id1+" & id2="+id2+" w/ consolidate_key " + consolidation.mConsolidationKey);
                		}
                	}
                }
                
            } else {
            	consolidation_type = 1; // existing
                // Consolidate into the same row in the database
            	if (Log.isLoggable("GTalkService", Log.VERBOSE)) {
                    log("handleConsolidation: match, update consolidation row for key " +
                            consolidation.mConsolidationKey);
            	}
                ContentValues cValues = new ContentValues();
                cValues.put("body", consolidation.mConsolidatedBody);
                // Adding 1 to both dates keeps realDate equal to date when they were equal, so
                // show_ts stays consistent with the constituent rows.
                addTimeStamp(cValues, realDate+1, date+1, type);
                mResolver.update(consolidation.mConsolidatedRowUri, cValues, null, null);

                // make sure the (real) consolidation key points to the
                // consolidated row, which is specified by consolidation.mConsolidationKey
                ContentValues values = new ContentValues();
                values.put("consolidation_key",
                        Long.valueOf(consolidation.mConsolidationKey));
				final String id1 = newUri.getLastPathSegment();		// new record (NOT consolidated yet!)
                final Uri uri = getUriSansLeaf(newUri);
                final int count = mResolver.update(uri, values, "(_id==?)", new String[] { id1 });
                if (count != 1) {
                	Log.e("GTalkService", "expected 1 from update, got " + count);
                } else {
                	if (Log.isLoggable("GTalkService", Log.VERBOSE)){
                		log("handleConsolidation: update msgs id1="+id1+" w/ consolidate_key " + consolidation.mConsolidationKey);
        			}
                }
                
            }
            // Timing is measured only for the debug log.
            final long elapse = SystemClock.uptimeMillis() - now; 
            if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            	log(new StringBuilder().append("consolidate: url=").append(consolidation.mConsolidatedRowUri)
				.append("; type=").append(consolidation_type == 0 ? "new" : "existing")
				.append("; took ").append(elapse).append(" ms to complete")
				.toString());
            }
        } else {
    		if (Log.isLoggable("GTalkService", Log.VERBOSE)) {
                log("handleConsolidation: reset consolidation url and key");
    		}
        	
            // A non-match starts a new run: the body is seeded with this message so a following
            // match can append to it.
            consolidation.mConsolidatedRowUri = null;
            consolidation.mConsolidatedBody = content;
            consolidation.mConsolidationKey = 0;
        }
    }

    /**
     * Force the recyling of the previously consolidation key.
     * Thus, the next call to consolidate() would re-initialize the state.
     */
    public void clearConsolidation() {
		log("clearConsolidation");
    	mOutgoingConsolidation.mConsolidatedRowUri = null;
    	mOutgoingConsolidation.mConsolidationKey = 0;
    	mOutgoingConsolidation.mPreviousUri = null;
    	
    	mIncomingConsolidation.mConsolidatedRowUri = null;
    	mIncomingConsolidation.mConsolidationKey = 0;
    	mIncomingConsolidation.mPreviousUri = null;
    }

    /**
     * Add chat message to the message_table and consolidate it with the
     * previous one if needed.
     */
    private Uri addMessageToDatabase(Message msg, String address, boolean outgoing) {
        synchronized (this) {
	        String body = msg.getBody();
	        String packetId = msg.getPacketID();

	        if (TextUtils.isEmpty(body)) {
	            return null;
	        } else {
	            final long accountId = getAccountId();
	            final int type = (outgoing ? 0 : 1);
	            long realDate, date;
                if ((realDate=msg.getTimestamp()) == 0) {
                    realDate = System.currentTimeMillis();
                    date = realDate;
                } else {
                    date = timeAccountForServerClockSkew(realDate);
                }

                // consolidation
                final Consolidation consolidation = outgoing ? mOutgoingConsolidation : mIncomingConsolidation;
                final boolean match = checkMatch(consolidation, date, null);
	            if (Log.isLoggable("GTalkService", Log.VERBOSE)) {
	            	log("addMessageToDatabase: call doXXX w/ bareJid=" + address +
	            			", ts=" + date + ", consolidationKey=" + consolidation.mConsolidationKey);
	            }
	            final Uri newUri = doAddMessageToDatabase(
	                    address, packetId, body, type, realDate, date, accountId, 0);
	            if (newUri == null) {
	                log("addMessageToDatabase: failed, probably a dup! " + msg.toLogString());
	                return null;
	            }
	            
	            // The other direction's run, used to detect interleaving.
	            final Consolidation mirror = outgoing ? mIncomingConsolidation : mOutgoingConsolidation;
	            
	            final Uri previousUri;
	            
	            synchronized (this) {
		            final long myTime = consolidation.mConsolidationRowTimeStamp;
		            final long mirrorTime = mirror.mConsolidationRowTimeStamp;
		            // Merging also requires that this direction's last message is newer than the
		            // other direction's. For example, out at 0, in at 10 s, out at 20 s: 0 is not
		            // greater than 10 s, so the reply breaks the outgoing run. Equal times also
		            // block merging.
		            final boolean consolidate = match && (myTime > mirrorTime) && (consolidation.mPreviousUri != null);
	
		            
		            // Captured before being overwritten, because consolidate needs the previous
		            // row to tag it.
		            previousUri = consolidation.mPreviousUri;
		            
		            // set the previous message for consolidation.
		            consolidation.mPreviousUri = newUri;
		            consolidation.mConsolidationRowTimeStamp = date;
		            
		            consolidate(consolidation, consolidate, null, address, body, outgoing, realDate, date, accountId, newUri,
	                    previousUri);
	            }
	            return newUri;
	        }
        }
    }

    /**
     * Causes 0 to 3 select a voice or video notice formatted with from and stored as type 16; any
     * other cause stores nothing. Listeners are told the call ended in every case.
     */
    public void reportEndCause(String from, boolean isVideo, int cause) {
        int resourceId = -1;
        switch (cause) {
            case 0:
                resourceId = isVideo
                        ? R.string.end_cause_user_unavailable_video
                        : R.string.end_cause_user_unavailable_voice;
                break;
            case 1:
                resourceId = isVideo
                        ? R.string.end_cause_sent_terminate_video
                        : R.string.end_cause_sent_terminate_voice;
                break;
            case 2:
                resourceId = isVideo
                        ? R.string.end_cause_received_terminate_video
                        : R.string.end_cause_received_terminate_voice;
                break;
            case 3:
                resourceId = isVideo
                        ? R.string.end_cause_network_problem_video
                        : R.string.end_cause_network_problem_voice;
                break;
            default:
                break;
        }

        if (resourceId > 0) {
            addMessageToDatabase(
                    mContext.getResources().getString(resourceId, from),
                    16);
        }
        mChatMgr.mChatListenerCallback.call(mChatListeners,
            new RemoteListenerCallback.Callable<IChatListener>() {
                public boolean call(IChatListener listener) {
                    try {
                        listener.callEnded();
                        return true;
                    } catch (RemoteException e) {
                        Log.w("GTalkService", "[ChatSession] callEnded caught " + e +
                                ", removing listener " + listener);
                        tryRemoveChatListener(listener);
                    }
                    return true;
                }
            });
    }

    /**
     * Stores one of four notices, by video or voice and by whether the call was over the phone, as
     * type 15, then posts a notification.
     */
    public void reportMissedCall(String jid, String from, boolean isVideo, boolean talkingOverPhone) {
        int resourceId = talkingOverPhone
        ? (isVideo
                ? R.string.missed_video_chat_message_no_wifi
                : R.string.missed_voice_chat_message_no_wifi)
        : (isVideo
                ? R.string.missed_video_chat_message
                : R.string.missed_voice_chat_message);
        addMessageToDatabase(mContext.getResources().getString(resourceId, from),
                    15);
        postMissedCallNotification(jid, from, isVideo, talkingOverPhone);
    }

    /**
     * Each listener hears missedCall and reports its lightweight preference, or false if it threw.
     * The combined flag from mChatListenerCallback goes to the status-bar notification. An empty
     * from is replaced by the abbreviated jid, and contact id 0 is passed.
     */
    private void postMissedCallNotification(final String jid, final String from, final boolean isVideo,
            final boolean talkingOverPhone) {
        boolean useLightweightNotify =
            mChatMgr.mChatListenerCallback.call(mChatListeners,
                new RemoteListenerCallback.Callable<IChatListener>() {
                    public boolean call(IChatListener listener) {
                        boolean lightweight = false;
                        try {
                            listener.missedCall();
                            lightweight = listener.useLightweightNotify();
                        } catch (RemoteException e) {
                            Log.w("GTalkService", "[ChatSession] missedCall caught " + e +
                                    ", removing listener " + listener);
                            tryRemoveChatListener(listener);
                        }
                        return lightweight;
                    }
                });
        final StatusBarNotifier notifier = mGTalkConnection.getSessionContext()
            .getService().getStatusBarNotifier();
        final String displayName = TextUtils.isEmpty(from)
                ? StringUtils.parseAbbrevAddress(jid) : from;
        final String message = mContext.getResources().getString(
                talkingOverPhone
                        ? (isVideo
                                ? R.string.missed_video_chat_notification_no_wifi
                                : R.string.missed_voice_chat_notification_no_wifi)
                        : (isVideo
                                ? R.string.missed_video_chat_notification
                                : R.string.missed_voice_chat_notification),
                displayName);
        notifier.notifyChat(jid, displayName, message ,
                getAccountId(), getUsername(), 0/*contactId*/,
                useLightweightNotify, mGTalkConnection.getSettingsMap(), false);
    }
    
    /**
     * Stores a locally generated status row. Clearing both previousUri fields keeps the next real
     * message from merging across it. Both dates are now, and the row goes under the bare form of
     * mTo.
     */
    private void addMessageToDatabase(String message, int type) {
        // don't consolidate with the previous message
    	mOutgoingConsolidation.mPreviousUri = null;
    	mIncomingConsolidation.mPreviousUri = null;
    	final long time = System.currentTimeMillis();
        doAddMessageToDatabase(StringUtils.parseBareAddress(mTo), null,
                message, type, time, time, getAccountId(), 0);
    }

    /**
     * consolidation_key is written only when nonzero. The row goes to the off-the-record
     * collection when the session is off the record or the type is an off-the-record status.
     * Returns the provider's insert result; callers treat null as a duplicate.
     */
    private Uri doAddMessageToDatabase(String toAddress, String packetId,
    		String content, int type, long realDate, long date, long accountId, long consolidationKey) {
    	if (Log.isLoggable("DEBUG_CHAT_MSG", Log.DEBUG)) {
    		log("doAddMessageToDatabase:");
    		log("   to= " + toAddress);
    		log("   type=" + type);
    		log("   date= " + date + ", realDate="+realDate);
    		log("   body= " + content);
    	}
        ContentValues values = new ContentValues();
        values.put("body", content);
        values.put("type", type);
        if (consolidationKey != 0) {
            values.put("consolidation_key", Long.valueOf(consolidationKey));
        }
        addTimeStamp(values, realDate, date, type);

        if (packetId != null) {
            values.put("packet_id", packetId);
        }
        Uri messageContentUri = (!isOffTheRecord() && !isOtrMessageType(type)) ?
                TalkContract.Messages.getContentUriByContact(accountId, toAddress) :
                    TalkContract.Messages.getOtrMessagesContentUriByContact(accountId, toAddress);
        return mResolver.insert(messageContentUri, values);
    }

    /**
     *  Put the timestamp into the ContentValues 'values' that will be inserted in the
     *  database.  The real time and "modified" time are added; incoming messages
     *  whose time was not modified are marked to show their timestamp.
     */
    private void addTimeStamp(ContentValues values, long realDate, long date, int type){
        values.put("real_date", realDate);
        values.put("date", date);
        if (type == 1 && realDate == date) {
            values.put("show_ts", 1);
        }
    }

    /**
     * Returns a server adjusted time stamp based on clock skew.  If
     * the timestamp is not positive or not older than the account's clock skew
     * threshold, the message is adjusted to local client time; otherwise, the
     * server timestamp is used.
     * 
     * @param value time in  milliseconds associated with the message
     * @return a clock skew adjusted time 
     */
    private long timeAccountForServerClockSkew(long value){
        final long nowTs = System.currentTimeMillis();

        long threshold = mGTalkConnection.getAccount().getClockSkewThresholdMs();

        if ( (value <= 0)
            || (value >= (nowTs - threshold))
        ) {
            if (Log.isLoggable("gtalk_debug_message_ts", Log.DEBUG)) {
                log("addTimeStamp: set message's ts to 'now'");
                debugMessageTimeStamp(value, nowTs, threshold);
            }
            value = nowTs;
        } else {
            if (Log.isLoggable("gtalk_debug_message_ts", Log.DEBUG)) {
                log("addTimeStamp: use server assigned message time");
                debugMessageTimeStamp(value, nowTs, threshold);
            }
        }
        return value;
    }

    /**
     * Logs the threshold in seconds and both times as hours:minutes:seconds.
     */
    private void debugMessageTimeStamp(long value, long nowTs, long acceptableThreshold) {
        Time msgTs = new Time();
        msgTs.set(value);
        Time nowTime = new Time();
        nowTime.set(nowTs);
        log("debugMessageTimeStamp:");
        log("  clockSkew threshold: " + (acceptableThreshold/1000) + "s");
        log("  message date: " + msgTs.format("%H:%M:%S"));
        log("  now: " + nowTime.format("%H:%M:%S"));
    }

    /**
     * @param msg group chat message
     * @param fromJIDWithResource the sender's full nickname in the room
     * @param nickName the sender's short nickname
     * @param outgoing true if the message is sent by us
     */
    private Uri addGroupMessageToDatabase(
            Message msg, String fromJIDWithResource, String nickName, boolean outgoing) {
        synchronized (this) {
	        String content = msg.getBody();
	
	        if (TextUtils.isEmpty(content)) {
	            return null;
	        } else {
	            final String to = mTo;
	            final long accountId = getAccountId();
	            final int type = (outgoing ? 0 : 1);
	            
	            long realDate, date;
	            if ((realDate=msg.getTimestamp()) == 0) {
	            	realDate = System.currentTimeMillis();
	            	date = realDate;
	            } else {
	            	date = timeAccountForServerClockSkew(realDate);
	            }
	            
                final Consolidation mine = outgoing ? mOutgoingConsolidation : mIncomingConsolidation;
                final boolean match = checkMatch(mine, date, fromJIDWithResource);
		        final Uri newUri = addGroupMessageToDatabase(
		                fromJIDWithResource, msg.getPacketID(), content, realDate, date, type, accountId, 0);
		        
	            if (newUri == null) {
	                return null;
	            }
	            
	            final Consolidation mirror = outgoing ? mIncomingConsolidation : mOutgoingConsolidation;
	            
	            final Uri previousUri;
	            synchronized (this) {
		            final long myTime = mine.mConsolidationRowTimeStamp;
		            final long mirrorTime = mirror.mConsolidationRowTimeStamp;
		            final boolean consolidate = match && (myTime > mirrorTime) && (mine.mPreviousUri != null);
		        	
		            previousUri = mine.mPreviousUri;
		            
		            // set the previous message for consolidation.
		            mine.mPreviousUri = newUri;
		        	mine.mConsolidationRowTimeStamp = date;
		        	// Recorded before consolidate so the next checkMatch compares against this
		        	// sender.
		        	mine.mPreviousGroupchatNickname = fromJIDWithResource;
	    
    		        // The fourth argument becomes lastMessageRead, so only incoming room messages
    		        // leave unread text.
    		        updateGroupChatInDatabase(to, nickName, content, outgoing);
    		        consolidate(mine, consolidate, nickName, null, content, outgoing, realDate, date, accountId, newUri,
	                    previousUri);
		            mine.mPreviousUri = newUri;
	            }
	            return newUri;
	        }
        }
    }
    
    /**
     * Status-row form for rooms. The body may be null, as for presence and status changes.
     * Clearing both previousUri fields blocks merging across the row.
     */
    private void addGroupMessageToDatabase(String nickName, String content, int type) {
        mIncomingConsolidation.mPreviousUri = null;
        mOutgoingConsolidation.mPreviousUri = null;
        final long time = System.currentTimeMillis();
        addGroupMessageToDatabase(
                nickName, null, content, time, time, type, getAccountId(), 0);
    }

    /**
     * add groupchat message to group chat db
     *
     * @param nickName
     * @param packetId
     * @param content
     * @param realDate
     * @param date
     * @param type
     * @param accountId
     * @param consolidationKey
     */
    private Uri addGroupMessageToDatabase(String nickName, String packetId, String content,
            long realDate, long date, int type, long accountId, long consolidationKey) {
        // Only logged; the insert still uses the thread id.
        if (mGroupContactId <= 0) {
            Log.e("GTalkService", "addGroupMessageToDb: invalid group id " + mGroupContactId);
        }

        ContentValues values = new ContentValues();
        // A missing nickname is stored as "", not null.
        values.put("nickname", nickName != null ? nickName : "");
        values.put("body", content);
        values.put("type", type);
        values.put("is_muc", 1);
        addTimeStamp(values, realDate, date, type);

        if (packetId != null) {
            values.put("packet_id", packetId);
        }

        if (consolidationKey != 0) {
            values.put("consolidation_key", consolidationKey);
        }
        Uri messageContentUri = (!isOffTheRecord() && !isOtrMessageType(type)) ?
                TalkContract.Messages.getContentUriByThreadId(mGroupContactId) :
                    TalkContract.Messages.getOtrMessagesContentUriByThreadId(mGroupContactId);
        return mResolver.insert(messageContentUri, values);
    }

    /**
     * Types 9, 10, 11 and 12, the ones addOffTheRecordStatusChange produces, count as
     * off-the-record.
     */
    private boolean isOtrMessageType(int type) {
        boolean isOtr = false;
        switch (type) {
            case 10:     // fall-through
            case 11:    // fall-through
            case 12:  // fall-through
            case 9:
                isOtr = true;
        }
        return isOtr;
    }

    /**
     * Saves the draft only while ChatMgr still holds a session for the bare address. It first
     * updates the chat row found through the contacts subquery. If no row changed and the draft is
     * non-null, it inserts a chat row for the contact. A null draft with no row does nothing.
     */
    public void saveUnsentComposedMessage(String unsentComposedMessage) {
        String bareAddr = StringUtils.parseBareAddress(mTo);
        ChatSession session = mChatMgr.getChatSession(bareAddr);

        // only save the unsent composed message if the chat sesion
        // is alive still
        if (session != null) {
            String selection = "contact_id in (select _id from contacts where account=? AND username=?)";
            String[] selectionArgs = { Long.toString(getAccountId()), bareAddr };
            ContentValues values = new ContentValues();
            values.put("unsent_composed_message", unsentComposedMessage);

            int num = mResolver.update(TalkContract.Chats.CONTENT_URI, values, selection, selectionArgs);

            // only insert the unsentcomposed message is it's not null
            if (num <= 0 && unsentComposedMessage != null) {
                String jidResource = StringUtils.parseResource(mTo);
                values.put("contact_id", DatabaseHelper.getIdForContact(
                        mResolver, bareAddr, getAccountId()));
                values.put("jid_resource", jidResource);
                values.put("groupchat", mGroupChat);
                values.put("last_message_date", new Long(System.currentTimeMillis()));

                mResolver.insert(TalkContract.Chats.CONTENT_URI, values);
            }
        }
    }

    /**
     * Returns column 0 of the first chat row for this account and bare address, or null when there
     * is no row or the query fails.
     */
    public String getUnsentComposedMessage() {
        String bareAddr = StringUtils.parseBareAddress(mTo);
        String selection = "contact_id in (select _id from contacts where account=? AND username=?)";
        String[] selectionArgs = { Long.toString(getAccountId()), bareAddr };

        Cursor cursor = mResolver.query(TalkContract.Chats.CONTENT_URI,
                UNSENT_COMPOSED_MESSAGE_PROJECTION, selection, selectionArgs, null);
        try {
            if (cursor != null) {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } else {
                logEmptyCursor("getUnsentComposedMessage");
                return null;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Keys the chat row by contact id. Ids of 0 or less are logged and skipped. forOtherClient is
     * false.
     */
    private void addChatToDatabase(long threadId, String resource,
            String content, boolean lastMessageRead, boolean groupChat) {
        if (threadId <= 0) {
            Log.e("GTalkService", "addChatToDatabase: bad contactId " +
                    threadId + ", groupChat=" + groupChat);
            return;
        }

        ContentValues values = new ContentValues();
        values.put("contact_id", threadId);
        addChatToDatabase(values, resource, content, lastMessageRead, groupChat, false);
    }

    /**
     * Keys the chat row by username and account instead of contact id. groupChat is false.
     */
    private void addChatToDatabase(String contact, long account, String resource,
            String content, boolean lastMessageRead, boolean forOtherClient) {
        if (Log.isLoggable("GTalkService", Log.VERBOSE))
            log("addChatToDatabase: insert new chat for " + contact + ", resource=" + resource +
                    ", forOtherClient=" + forOtherClient);
        ContentValues values = new ContentValues();
        values.put("username", contact);
        values.put("account", account);
        addChatToDatabase(values, resource, content, lastMessageRead, false, forOtherClient);
    }

    /**
     * Shared insert. last_message_date, and mLastMessageTimestamp, are set to now only when there
     * is content or it is a group chat; otherwise 0 is stored and the field keeps its value.
     * Unread text is the content, but null when the message was for another client, and null when
     * lastMessageRead is true.
     */
    private void addChatToDatabase(ContentValues values, String resource,
            String content, boolean lastMessageRead, boolean groupChat, boolean forOtherClient) {
        mForOtherClient = forOtherClient;
        values.put("otherClient", forOtherClient);

        values.put("local",mInitiatedbyLocal ? 1 : 0);

        values.put("jid_resource", resource);
        values.put("groupchat", groupChat);
        long messageTs = 0;
        if (!TextUtils.isEmpty(content) || groupChat) {
            messageTs = System.currentTimeMillis();
            mLastMessageTimestamp = messageTs;
        }
        values.put("last_message_date", messageTs);

        if (!lastMessageRead) {
            String msg = forOtherClient ? null : content;
            setUnreadMessage(msg);
            values.put("last_unread_message", msg);
        } else {
            // Set last unread message to null for read unread status.
            setUnreadMessage(null);
            values.put("last_unread_message", (String) null);
        }

        mResolver.insert(TalkContract.Chats.CONTENT_URI, values);
    }

    /**
     * Reusable one-element argument array for updateChatInDatabase.
     */
    private String[] mChatSelectionArgs = new String[1];
    /**
     * Updates the chat rows whose contact username matches the bare address with LIKE, so '%' or
     * '_' in the address act as wildcards. The timestamp always moves to now, and unread text
     * follows lastMessageRead.
     */
    private void updateChatInDatabase(String contact, String resource,
            String content, boolean lastMessageRead, boolean groupChat) {
        ContentValues values = new ContentValues();

        values.put("jid_resource", resource);
        values.put("groupchat", groupChat);
        mLastMessageTimestamp = System.currentTimeMillis();
        values.put("last_message_date", mLastMessageTimestamp);

        if (!lastMessageRead) {
            setUnreadMessage(content);
            values.put("last_unread_message", content);
        } else {
            setUnreadMessage(null);
            values.put("last_unread_message", (String) null);
        }
        mChatSelectionArgs[0] = StringUtils.parseBareAddress(contact);
        mResolver.update(TalkContract.Chats.CONTENT_URI, values,
                "contact_id in (select _id from contacts where (username LIKE ?))",
                mChatSelectionArgs);
    }

    /**
     * Adds the room as a contact with the room address as username and the current member list as
     * display name. It stores the new id in mGroupContactId and inserts an unread group chat row.
     * If the insert fails, mGroupContactId keeps its previous value.
     */
    private void createGroupChatInDatabase(String room) {
        String groupChatDisplayName = getGroupChatDisplayName();

        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            log("createGroupChatInDatabase for " + room + ",  displayName=" + groupChatDisplayName);
        }

        // always put the room address in the "username".
        Uri contactUri = DatabaseHelper.addContact(mResolver, getAccountId(), 0,
                    room, groupChatDisplayName, 2,
                    0, 4);
        if (contactUri != null) {
            mGroupContactId = ContentUris.parseId(contactUri);
            if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                log("createGroupChatInDatabase: added " + room +
                        " to contacts table, mGroupContactId=" + mGroupContactId);
            }
            addChatToDatabase(mGroupContactId, null, null, false, true);
        } else {
            Log.e("GTalkService", "##### createGroupChatInDatabase: add " +
                    room + " to contacts table failed!");
        }
    }

    /**
     * Rewrites the room contact's display name from the member list and tells the roster handler;
     * it runs on every join and leave.
     */
    private void updateGroupChatDisplayName() {
        String newName = getGroupChatDisplayName();
        DatabaseHelper.updateContact(mResolver, getAccountId(), 0,
                mTo, newName, 2,
                0, 4);
        mGTalkConnection.getSessionContext().getRosterHandler().notifyRosterChanged();
    }

    /**
     * Stores the "nick: body" summary as the room's last message.
     */
    private void updateGroupChatInDatabase(String room, String nickName, String content,
            boolean updateWhenOpened) {
        String newContent = getNameAndMessageBody(nickName, content);
        updateChatInDatabase(room, null, newContent, updateWhenOpened, true);
    }

    /**
     * Reusable argument array for the username selection in handleOffTheRecordExtension.
     */
    private String[] mUpdateOtrStatusSelectionArgs = new String[1];
    /**
     * Prefixes the sender. For example "u1_host" with "hi" gives "u1@host: hi". An empty sender
     * gives the body unchanged.
     */
    private String getNameAndMessageBody(String fromJabberId, String body) {
        return !TextUtils.isEmpty(fromJabberId) ?
                new StringBuilder(fixMucUnderscore(fromJabberId)).append(": ").append(body).toString() :
                    body;
    }

    /**
     * Without an '@', the last '_' becomes '@', for example "u1_host" becomes "u1@host". Names
     * that already have '@' or have no '_' are returned unchanged.
     */
    private String fixMucUnderscore(String fromJabberId) {
        String formatedFromJabberId = fromJabberId;
        if (formatedFromJabberId.indexOf('@') == -1) {
            // XMPP ID only allows @ but there are presence out there using _.
            int at = formatedFromJabberId.lastIndexOf('_');
            if (at > -1) {
                formatedFromJabberId = formatedFromJabberId.substring(0, at) + '@'
                        + formatedFromJabberId.substring(at + 1);
            }
        }
        return formatedFromJabberId;
    }

    /**
     * Convert a single user chat into a multi-user chat.
     *
     * @param room the room address, e.g. <group_name>@groupchat.google.com
     * @return a Runnable that notifies the listeners of the conversion, or null
     *         if this is already a group chat
     */
    Runnable convertToGroupChat(final String room, String myNickname, String password) {
        if (mGroupChat) {
            return null;
        }
        final String oldBareJid = StringUtils.parseBareAddress(mTo);
        // let the listeners know this conversion is about to happen.
        notifyWillConvertToGroupChat(oldBareJid, room, mGroupContactId);

        // close out session in database.
        long threadId = DatabaseHelper.getIdForContact(mResolver, oldBareJid, getAccountId());
        if (threadId > 0) {
            DatabaseHelper.closeChatForContactId(mResolver, threadId);
        }

        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            log("convertToGroupChat: mTo=" + mTo + ", myNickname=" + myNickname);
        }

        mMyGroupChatNickname = myNickname;
        mGroupChatPassword = password;
        // Outgoing rows show the account username, while mMyGroupChatNickname, set above, is used
        // to drop the room's echoes.
        setGroupChatNickname(mUsername);
        mTo = room;

        // from now on, we are a group chat.
        mToBareJid = StringUtils.parseBareAddress(mTo);

        setIsGroupChat(true);

        // add invitation message to the new chat
        addGroupMessageToDatabase(null, null, 6);

        closeOtrCursor();
        queryOtrCursor();

        return new Runnable() {
            public void run() {
                notifyConversionToGroupChat(oldBareJid, room, mGroupContactId);
            }
        };
    }

    /**
     * Closes the database state and unregisters from ChatMgr before leaving the room, then tells
     * listeners using mTo, which is still the room or contact address.
     */
    public void leave() {
        closeChat();
        if (isGroupChat()) {
            leaveGroupChat();
        }
        notifyChatClosed(mTo);
    }

    /**
     * Closes the chat row for the contact or room. For a room it also deletes the room contact,
     * then releases the cursor and removes this session from ChatMgr.
     */
    public void closeChat() {
        // mTo is room@groupchat.google.com for groupchat
        String to = mTo;
        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            log("closeChat: mTo=" + mTo);
        }
        long accountId = getAccountId();
        if (!mGroupChat) {
            to = StringUtils.parseBareAddress(to);
        }
        long contactId = DatabaseHelper.getIdForContact(mResolver, to, accountId);
        if (contactId > 0) {
            DatabaseHelper.closeChatForContactId(mResolver, contactId);
        }
        if (mGroupChat) {
            log("closeChat: remove room \"" + to + "\" from contacts, account=" + accountId);
            DatabaseHelper.deleteContact(mResolver, accountId, to);
        }

        closeOtrCursor();

        // close chat session
        mChatMgr.removeChatSession(this);
    }

    /**
     * Leaves the room and releases the cursor, but keeps the database rows and the ChatMgr
     * registration.
     */
    public void prepareToClose() {
        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            log("prepareToClose for " + mTo);
        }
        if (isGroupChat()) {
            leaveGroupChat();
        }

        closeOtrCursor();
    }

    /**
     * True only when the destination names a resource other than this client's. For example "me@h"
     * gives false, "me@h/r1" with own resource "r1" gives false, and "me@h/r2" gives true.
     */
    private boolean messageTargetedForAnotherClient(String messageTo) {
        if (TextUtils.isEmpty(messageTo)) {
            return false;
        }
        String messageToResource = StringUtils.parseResource(messageTo);
        if (TextUtils.isEmpty(messageToResource)) {
            // no resource: not targeted at a specific client
            return false;
        }
        if (messageToResource.equals(mGTalkConnection.getGTalkService().getJidResource())) {
            return false;
        }
        if (Log.isLoggable("GTalkService", Log.VERBOSE)) {
            log("messageTargetedForAnotherClient: true, toAddr=" + messageTo);
        }
        return true;
    }

    /**
     * Reads the size without the list lock.
     */
    public boolean hasChatListeners() {
        return mChatListeners.size() > 0;
    }

    /**
     * Delivers newMessageReceived to each listener and collects its lightweight preference, false
     * on failure. It forwards the event to ChatMgr and posts a status-bar notification only when
     * notify is true, named by the nickname or else the abbreviated bare address.
     */
    private void notifyChat(
            final String from, final String fromBareAddress, final String nickName, final String body, final long contactId, final boolean notify) {
        final boolean useLightweightNotify =
            mChatMgr.mChatListenerCallback.call(mChatListeners,
                new RemoteListenerCallback.Callable<IChatListener>() {
                    public boolean call(IChatListener listener) {
                        try {
                            listener.newMessageReceived(from, body, notify);
                            return listener.useLightweightNotify();
                        } catch (RemoteException e) {
                            Log.w("GTalkService", "[ChatSession] notifyChat caught " + e +
                                    ", removing listener " + listener);
                            tryRemoveChatListener(listener);
                        }
                        return false;
                    }
                });

        if (Log.isLoggable("GTalkService", Log.VERBOSE))
            log("notifyChat for " + from + ", useLightweightNotify=" +
                    useLightweightNotify + ", # chat session listeners=" + mChatListeners.size());

        mChatMgr.notifyChat(from, body, notify);

        if (notify) {
            String displayName = TextUtils.isEmpty(nickName)
                ? StringUtils.parseAbbrevAddress(fromBareAddress) : nickName;
            mGTalkConnection.getSessionContext().getService().getStatusBarNotifier()
                .notifyChat(fromBareAddress, displayName, body, getAccountId(), getUsername(),
                        contactId, useLightweightNotify, mGTalkConnection.getSettingsMap(), false);
        }

    }

    /**
     * Asks each listener for its lightweight preference, dropping any that throw, and returns the
     * flag that mChatListenerCallback combines from them.
     */
    public boolean getLightweightNotify() {
        final boolean useLightweightNotify =
            mChatMgr.mChatListenerCallback.call(mChatListeners,
                new RemoteListenerCallback.Callable<IChatListener>() {
                    public boolean call(IChatListener listener) {
                        try {
                            return listener.useLightweightNotify();
                        } catch (RemoteException e) {
                            Log.w("GTalkService", "[ChatSession] getLightweightNotify caught " + e +
                                    ", removing listener " + listener);
                            tryRemoveChatListener(listener);
                        }
                        return false;
                    }
                });

        if (Log.isLoggable("GTalkService", Log.VERBOSE))
            log("getLightweightNotify chatActive=" + useLightweightNotify +
                    ", # chat session listeners=" + mChatListeners.size());
        return useLightweightNotify;
    }

    /**
     * Records a status-change row (type 13) only for non-empty status text that differs from the
     * cached value. The cache is loaded from the database on first use, and only the in-memory
     * cache is updated afterwards.
     */
    void handlePresenceChanged(Presence presence) {
        String status = presence.getStatus();

        // don't report empty status
        if (TextUtils.isEmpty(status)) {
            return;
        }

        if (!mStatusMessageReadFromDb) {
            loadStatusMessageFromDatabase();
        }
        // if it's the same, don't do anything
        if (status.equals(mCachedStatusMessage)) {
            if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                log("status message of \"" + status + "\" did not change");
            }
            return;
        }

        addMessageToDatabase(status, 13);
        notifyMessageSent(null);
        mCachedStatusMessage = status;
    }

    private void loadStatusMessageFromDatabase() {
        mCachedStatusMessage = DatabaseHelper.getStatusMessage(mResolver, mAccountId, mToBareJid);
        mStatusMessageReadFromDb = true;
        if (Log.isLoggable("GTalkService", Log.DEBUG))
            log("loadStatusMessageFromDatabase: mCachedStatusMessage=" + mCachedStatusMessage);
    }

    /**
     * Handles a read receipt from the server: clears unread state without echoing a receipt back,
     * tells listeners, then tells ChatMgr for this account.
     */
    void handleChatRead() {
        // sender is a bareJid
        final String bareJid = StringUtils.parseBareAddress(mTo);
        if (Log.isLoggable("GTalkService", Log.VERBOSE))
            log("handleChatRead for " + bareJid);
        markAsRead(false);
        mChatMgr.mChatListenerCallback.call(mChatListeners,
            new RemoteListenerCallback.Callable<IChatListener>() {
                public boolean call(IChatListener listener) {
                    try {
                        listener.chatRead(bareJid);
                        return true;
                    } catch (RemoteException e) {
                        Log.w("GTalkService", "[ChatSession] handleChatRead caught " + e +
                                ", removing listener " + listener);
                        tryRemoveChatListener(listener);
                    }
                    return false;
                }
            });
        mChatMgr.notifyChatRead(getAccountId(), bareJid);
    }

    /*package*/ void notifyChatClosed(final String from) {
        if (LogTag.sVerbose) {
            log("notifyChatClosed: " + from);
        }

        // Listeners that throw are removed; ChatMgr is then told for this account.
        mChatMgr.mChatListenerCallback.call(mChatListeners,
            new RemoteListenerCallback.Callable<IChatListener>() {
                public boolean call(IChatListener listener) {
                    try {
                        listener.chatClosed(from);
                        return true;
                    } catch (RemoteException e) {
                        Log.w("GTalkService", "[ChatSession] notifyChatClosed caught " + e +
                                ", removing listener " + listener);
                        tryRemoveChatListener(listener);
                    }
                    return false;
                }
            });
        mChatMgr.notifyChatClosed(getAccountId(), from);
    }

    /**
     * Removes by equals under the list lock. Any exception is logged rather than thrown into the
     * notify loop.
     */
    private void tryRemoveChatListener(IChatListener listener) {
        try {
            synchronized (mChatListeners) {
                mChatListeners.remove(listener);
            }
        } catch (Exception e) {
            Log.e("GTalkService", "tryRemoveChatListener " + listener + " caught " + e);
        }
    }

    /**
     * Every listener hears the conversion; the helper drops listeners that throw.
     */
    private void notifyConversionToGroupChat(final String oldJid, final String room,
            final long groupId) {
        mChatMgr.mChatListenerCallback.call(mChatListeners,
            new RemoteListenerCallback.Callable<IChatListener>() {
                public boolean call(IChatListener listener) {
                    notifyConvertedToGroupChat(listener, oldJid, room, groupId);
                    return true;
                }
            });
    }

    /**
     * Sent before any database change, with the group id from before conversion.
     */
    private void notifyWillConvertToGroupChat(final String oldJid, final String room,
            final long groupId) {
        mChatMgr.mChatListenerCallback.call(mChatListeners,
            new RemoteListenerCallback.Callable<IChatListener>() {
                public boolean call(IChatListener listener) {
                    notifyWillConvertToGroupChat(listener, oldJid, room, groupId);
                    return true;
                }
            });
    }

    /**
     * Reports the finished conversion; a RemoteException removes the listener under the list lock.
     */
    private void notifyConvertedToGroupChat(
            IChatListener listener, String oldJid, String room, long groupId) {
        try {
            listener.convertedToGroupChat(oldJid, room, groupId);
        } catch (RemoteException e) {
            Log.w("GTalkService", "[ChatSession] notifyConvertedToGroupChat caught " + e +
                    ", removing listener " + listener);
            synchronized (mChatListeners) {
                mChatListeners.remove(listener);
            }
        }
    }

    /**
     * Reports the upcoming conversion; a RemoteException removes the listener under the list lock.
     */
    private void notifyWillConvertToGroupChat(
            IChatListener listener, String oldJid, String room, long groupId) {
        try {
            listener.willConvertToGroupChat(oldJid, room, groupId);
        } catch (RemoteException e) {
            Log.w("GTalkService", "[ChatSession] notifyConvertedToGroupChat caught " + e +
                    ", removing listener " + listener);
            synchronized (mChatListeners) {
                mChatListeners.remove(listener);
            }
        }
    }

    /**
     * Reports a join or leave in the room to every listener.
     */
    private void notifyParticipantPresence(final String room, final String nickName, final boolean joined) {
        mChatMgr.mChatListenerCallback.call(mChatListeners,
            new RemoteListenerCallback.Callable<IChatListener>() {
                public boolean call(IChatListener listener) {
                    notifyParticipantPresence(listener, room, nickName, joined);
                    return true;
                }
            });
    }

    /**
     * Chooses participantJoined or participantLeft by the joined flag; failing listeners are
     * removed.
     */
    private void notifyParticipantPresence(
            IChatListener l, String roomAddress, String nickName, boolean joined) {
        try {
            if (joined) {
                l.participantJoined(roomAddress, nickName);
            } else {
                l.participantLeft(roomAddress, nickName);
            }
        } catch (RemoteException e) {
            Log.w("GTalkService", "[ChatSession] notifyParticipantPresence caught " + e +
                    ", removing listener " + l);
            synchronized (mChatListeners) {
                mChatListeners.remove(l);
            }
        }
    }

    /**
     * Debug-level log under the GTalkService tag with a "[ChatSession]" prefix.
     */
    private void log(String s) {
        Log.d("GTalkService", "[ChatSession] " + s);
    }

    /**
     * Logged when a query returns a null cursor.
     */
    private void logEmptyCursor(String method) {
        Log.e("GTalkService", "[ChatSession] " + method + ": empty cursor, possibly low memory");
    }

    /**
     * Watches the off-the-record cursor. When the setting changes, it re-queries on a new thread
     * and adds a status row if the value flipped.
     */
    private class ChangeObserver extends ContentObserver {

        public ChangeObserver(Handler handler) {
            super(handler);
        }
        
        /**
         * Changes made through this same process also trigger onChange.
         */
        public boolean deliverSelfNotifications() {
            return true;
        }

        public void onChange(boolean selfChange) {
            // The old value is captured on the handler thread before the re-query replaces it.
            final boolean oldOtr = isOffTheRecord();
            
            new Thread(new Runnable() {
                public void run() {
                    if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                        log("requeryOtrCursor for " + mToBareJid);
                    }
        
                    synchronized (this) {
                        // queryOtrCursor closes the cursor this observer is registered on and
                        // registers a fresh observer on the new cursor.
                        queryOtrCursor();
                    }
                    
                    // A status row is added only when the setting actually moved between zero and
                    // nonzero.
                    if (oldOtr != isOffTheRecord()){
                        addOffTheRecordStatusChange();
                    }
                }
                
            }, "requeryOtrCursor").start();
        }
    }
}
