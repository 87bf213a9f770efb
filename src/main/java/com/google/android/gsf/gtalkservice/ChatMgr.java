/*
 * Tracks one-to-one and group (multi-user) chat sessions for one XMPP account. It routes incoming
 * presence, message, ChatClosed and ChatRead packets to the matching ChatSession and forwards chat
 * and invitation events to remote listeners. init must run before initConnection, which registers
 * this object as a packet listener and reads its timeout setting. Joining a room takes two steps:
 * joinGroupChatSession records the full room/nickname address as pending, and the room's answering
 * presence in handleGroupChatPresence then creates a new group session or converts a queued
 * one-to-one session. Each shared map and list is guarded by synchronizing on that collection
 * itself.
 */
package com.google.android.gsf.gtalkservice;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gsf.Gservices;
import com.google.android.gsf.TalkContract;
import com.google.android.gsf.gtalkservice.extensions.ChatClosed;
import com.google.android.gsf.gtalkservice.extensions.ChatRead;
import com.google.android.gsf.gtalkservice.service.StatusBarNotifier;
import com.google.android.gtalkservice.GroupChatInvitation;
import com.google.android.gtalkservice.IChatListener;
import com.google.android.gtalkservice.IGroupChatInvitationListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AccountIdFilter;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.BatchPresence;
import org.jivesoftware.smack.packet.DataMessage;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MUCInitialPresence;
import org.jivesoftware.smackx.packet.MUCUser;

public class ChatMgr
  implements PacketListener
{
  /**
   * Projection for the lookup in handleErrorMessage, which reads column index 1 as the
   * consolidation key.
   */
  static final String[] CONSOLIDATION_KEY_PROJECTION = { "_id", "consolidation_key" };
  private Context mContext;
  private GTalkConnectionContext mGTalkConnectionContext;
  private Handler mHandler;
  private ContentResolver mResolver;
  /**
   * Set in initConnection from Gservices, defaulting to 600000 ms (ten minutes); this class only
   * exposes it through getUserBareJidTimeout.
   */
  private long mUseBareJidTimeoutMs;
  /**
   * One map holds both session kinds: one-to-one sessions are keyed by bare JID, group sessions by
   * room address. removeChatSession rebuilds the same key, so the two must stay in step.
   */
  private Map<String, ChatSession> mChatSessions = new HashMap<String, ChatSession>();
  private ArrayList<IChatListener> mChatListeners = new ArrayList<IChatListener>();
  public RemoteListenerCallback<IChatListener> mChatListenerCallback = new RemoteListenerCallback<IChatListener>();
  private ArrayList<IGroupChatInvitationListener> mGroupChatInvitationListeners = new ArrayList<IGroupChatInvitationListener>();
  private RemoteListenerCallback<IGroupChatInvitationListener> mGroupChatInvitationListenerCallback = new RemoteListenerCallback<IGroupChatInvitationListener>();
  /**
   * Invitations keyed by room; an entry is removed when the room is joined or the invitation is
   * declined, and stored entries are replayed to listeners that register later.
   */
  private Map<String, GroupChatInvitation> mGroupChatInvitations = new HashMap<String, GroupChatInvitation>();
  /**
   * Keys are the full "room/nickname" addresses sent in join presences. The value is the room
   * password, or "" when there is none, so a null lookup result in handleGroupChatPresence always
   * means the request is not pending.
   */
  private Map<String, String> mPendingGroupChatRequests = new HashMap<String, String>();
  /**
   * Maps a room to the existing one-to-one session that should become that room's group session
   * once the join is confirmed by presence.
   */
  private Map<String, ChatSession> mPendingGroupChatConversions = new HashMap<String, ChatSession>();

  /**
   * Stores the context, resolver, connection context and handler that initConnection and all later
   * calls depend on, then deletes this account's stale group chats from the database.
   */
  public void init(Context context, ContentResolver resolver, GTalkConnectionContext connectionContext, Handler handler)
  {
    this.mContext = context;
    this.mGTalkConnectionContext = connectionContext;
    this.mResolver = resolver;
    this.mHandler = handler;
    DatabaseHelper.removeOldGroupchatsFromDb(context.getContentResolver(), this.mGTalkConnectionContext.getGtalkAccountId());
  }

  void initConnection(XMPPConnection connection)
  {
    if (LogTag.sDebug)
      log("initConnection: set up message packet listeners");
    // Every listener is ANDed with the account filter, so only packets that pass this account's
    // filter reach processPacket.
    AccountIdFilter accountIdFilter = this.mGTalkConnectionContext.getGTalkConnectionAccountIdFilter();
    connection.addPacketListener(this, new AndFilter(new PacketTypeFilter(Presence.class), accountIdFilter));
    connection.addPacketListener(this, new AndFilter(new PacketTypeFilter(BatchPresence.class), accountIdFilter));
    // Accepts Message packets but rejects DataMessage packets; the instanceof DataMessage test
    // runs first, so those packets never reach the Message branch of processPacket.
    connection.addPacketListener(this, new AndFilter(new PacketFilter()
    {
      public boolean accept(Packet packet)
      {
        if ((packet instanceof DataMessage))
          return false;
        return packet instanceof Message;
      }
    }
    , accountIdFilter));
    connection.addPacketListener(this, new AndFilter(new PacketTypeFilter(ChatClosed.class), accountIdFilter));
    connection.addPacketListener(this, new AndFilter(new PacketTypeFilter(ChatRead.class), accountIdFilter));
    this.mUseBareJidTimeoutMs = Gservices.getLong(this.mResolver, "gtalk_use_barejid_timeout_ms", 600000L);
  }

  public long getUserBareJidTimeout()
  {
    return this.mUseBareJidTimeoutMs;
  }

  public Handler getHandler()
  {
    return this.mHandler;
  }

  private void addChatSession(String toAddress, ChatSession chatSession)
  {
    synchronized (this.mChatSessions)
    {
      this.mChatSessions.put(toAddress, chatSession);
      return;
    }
  }

  private ChatSession internalGetChatSession(String toAddress)
  {
    synchronized (this.mChatSessions)
    {
      return this.mChatSessions.get(toAddress);
    }
  }

  /**
   * A one-to-one session's to-address may carry a resource, so it is reduced to its bare address
   * to match the key used by createChatSession; group sessions are stored under the room address
   * as is. A missing entry is only logged.
   */
  void removeChatSession(ChatSession session)
  {
    String toAddress = session.getToAddress();
    if (!session.isGroupChat())
      toAddress = StringUtils.parseBareAddress(toAddress);
    if (Log.isLoggable("GTalkService", 3))
      log("removeChatSession for " + toAddress);
    synchronized (this.mChatSessions)
    {
      if (this.mChatSessions.remove(toAddress) == null)
        Log.w("GTalkService", "removeChatSession: failed for " + toAddress);
      return;
    }
  }

  /**
   * Closes in-memory sessions for one account, then clears or prunes their database rows. expire >
   * 0 selects prune mode, where expire, expireHard and expireForChatsOnOtherClient are timestamp
   * cutoffs compared with each session's last message time; expire <= 0 closes every session of
   * the account that has no chat listener.
   */
  public void closeChatSessions(long accountId, long expire, long expireHard, long expireForChatsOnOtherClient, boolean closeChatIfTimeStampIsZero)
  {
    if (expire > 0L)
      log("closeChatSessions: prune chats, expire=" + expire + ", expireForChatsOnOtherClient=" + expireForChatsOnOtherClient);
    else
      log("closeChatSessions: close all chats for account " + accountId);
    boolean respectUnreadFlag = Gservices.getBoolean(this.mResolver, "gtalk_chat_expire_respect_unread_status", false);
    List<ChatSession> chatsToClose = new ArrayList<ChatSession>();
    synchronized (this.mChatSessions)
    {
      Iterator<ChatSession> iterator = this.mChatSessions.values().iterator();
      while (iterator.hasNext())
      {
        ChatSession chatSession = iterator.next();
        if (chatSession.getAccountId() != accountId)
          continue;
        // Sessions that still have chat listeners are never closed, in either mode.
        if (chatSession.hasChatListeners())
        {
          if (Log.isLoggable("GTalkService", 3))
            log("do not prune active chat session");
          continue;
        }
        if (expire > 0L)
        {
          // A session survives when its timestamp is positive (or zero timestamps are tolerated)
          // and it was started locally, or its timestamp is at least expireHard and also meets its
          // own cutoff. Example: expire=1000, expireHard=500, timestamp=700, remotely started, not
          // for another client, no unread: 700 >= 500 but 700 < 1000, so it is closed.
          long timestamp = chatSession.getLastMessageTimestamp();
          // keep chats that are still recent enough for their kind
          if (((timestamp > 0L) || (!closeChatIfTimeStampIsZero))
              && ((chatSession.isInitiatedByLocal())
                  || ((timestamp >= expireHard)
                      && (chatSession.isForOtherClient()
                          ? timestamp >= expireForChatsOnOtherClient
                          : ((respectUnreadFlag) && (chatSession.hasUnreadMessage())) || (timestamp >= expire)))))
            continue;
        }
        // Sessions are only collected here and closed after the loop, because removeChatSession
        // modifies mChatSessions, which would break the iteration over its values.
        chatsToClose.add(chatSession);
      }
    }
    Iterator<ChatSession> closeIterator = chatsToClose.iterator();
    while (closeIterator.hasNext())
    {
      ChatSession chat = closeIterator.next();
      chat.prepareToClose();
      removeChatSession(chat);
    }
    boolean chatsClosed = false;
    // The database step uses the same thresholds and unread setting as the in-memory pass;
    // listeners hear of it, with a null address, only when at least one row was changed.
    if (expire > 0L)
    {
      if (DatabaseHelper.pruneChats(this.mResolver, accountId, expire, expireHard, expireForChatsOnOtherClient, closeChatIfTimeStampIsZero, respectUnreadFlag) > 0)
        chatsClosed = true;
    }
    else if (DatabaseHelper.clearAllChats(this.mResolver, accountId) > 0)
      chatsClosed = true;
    if (chatsClosed)
      notifyChatClosed(accountId, null);
  }

  /**
   * Creates and initializes a one-to-one session and stores it under the bare form of its
   * to-address; an existing session under that key is replaced.
   */
  public ChatSession createChatSession(String username, String contact, long accountId, boolean initiatedLocally, boolean asyncInit)
  {
    ChatSession chatSession = new ChatSession(this, this.mContext, this.mResolver, this.mGTalkConnectionContext.getGTalkConnection(), accountId, username, contact);
    chatSession.initialize(initiatedLocally, asyncInit);
    addChatSession(StringUtils.parseBareAddress(chatSession.getToAddress()), chatSession);
    return chatSession;
  }

  public ChatSession getChatSession(String jid)
  {
    return internalGetChatSession(StringUtils.parseBareAddress(jid));
  }

  /**
   * Builds and registers a group session keyed by its room address; it is always initialized as
   * not locally initiated and synchronously.
   */
  private ChatSession createGroupChatSession(String username, String room, String myNickname, String groupChatNickname, String password, long accountId)
  {
    ChatSession chatSession = new ChatSession(this, this.mContext, this.mResolver, this.mGTalkConnectionContext.getGTalkConnection(), accountId, username, room, myNickname, password);
    chatSession.initialize(false, false);
    chatSession.setGroupChatNickname(groupChatNickname);
    addGroupChatSession(chatSession);
    return chatSession;
  }

  private void addGroupChatSession(ChatSession chatSession)
  {
    addChatSession(chatSession.getToAddress(), chatSession);
  }

  private ChatSession getGroupChatSession(String room)
  {
    return internalGetChatSession(room);
  }

  /**
   * Makes a random room, sends the join presence and invites the contacts. The session itself does
   * not exist yet; it is created when handleGroupChatPresence sees the room's answer to the join.
   */
  public String createGroupChatSession(String nickname, String[] invitees)
  {
    String room = createGroupChatRoomName();
    joinGroupChatSession(room, nickname, null);
    inviteContactsToGroupchat(room, invitees);
    return room;
  }

  /**
   * Queues chatSession for conversion to the new room, to be carried out when the join presence
   * arrives.
   */
  void convertToGroupChatSession(ChatSession chatSession, String nickname, String[] invitees)
  {
    prepareConvertToGroupChat(createGroupChatSession(nickname, invitees), chatSession);
  }

  private void addGroupChatInvitation(String room, GroupChatInvitation invitation)
  {
    synchronized (this.mGroupChatInvitations)
    {
      this.mGroupChatInvitations.put(room, invitation);
      return;
    }
  }

  private void removeGroupChatInvitation(String room)
  {
    synchronized (this.mGroupChatInvitations)
    {
      this.mGroupChatInvitations.remove(room);
      return;
    }
  }

  GroupChatInvitation getGroupChatInvitation(String room)
  {
    synchronized (this.mGroupChatInvitations)
    {
      return this.mGroupChatInvitations.get(room);
    }
  }

  /**
   * Drops the stored invitation first; if a session already exists for the room, as
   * doHandleInvitation creates one, it declines through that session and leaves the room.
   */
  public void declineGroupChatInvitation(String room, String inviter)
  {
    removeGroupChatInvitation(room);
    ChatSession chatSession = getGroupChatSession(room);
    if (chatSession != null)
    {
      chatSession.declineGroupChatInvitation(room, inviter);
      chatSession.leave();
    }
  }

  // replaces the last '@' of the address with '_'
  private String pickNicknameUsingConvention(String address)
  {
    // For example, "name@host" becomes "name_host".
    int atSign = address.lastIndexOf('@');
    if (atSign >= 0)
      address = address.substring(0, atSign) + "_" + address.substring(atSign + 1);
    return address;
  }

  /**
   * Sends a MUC join presence to "room/nickname", deriving the nickname from the account username
   * when none is given. A pending request is recorded only when no session exists for the room, so
   * rejoining an existing room just resends the presence. If sendPacket throws
   * IllegalStateException, nothing is recorded and the invitation is kept.
   */
  public void joinGroupChatSession(String room, String nickname, String password)
  {
    GTalkConnection connection = this.mGTalkConnectionContext.getGTalkConnection();
    if (TextUtils.isEmpty(nickname))
      nickname = pickNicknameUsingConvention(connection.getUsername());
    if (Log.isLoggable("GTalkService", 3))
      log("joinGroupChatSession: room=" + room + ", nick=" + nickname);
    ChatSession session = getGroupChatSession(room);
    if (session != null)
      session.setMyGroupChatNickname(nickname);
    Presence joinPresence = new Presence(Presence.Type.AVAILABLE);
    StringBuilder toBuilder = new StringBuilder(room);
    toBuilder.append('/').append(nickname);
    String to = toBuilder.toString();
    joinPresence.setTo(to);
    MUCInitialPresence mucInitialPresence = new MUCInitialPresence();
    if (password != null)
      mucInitialPresence.setPassword(password);
    joinPresence.addExtension(mucInitialPresence);
    try
    {
      connection.sendPacket(joinPresence);
      if (getGroupChatSession(room) == null)
      {
        synchronized (this.mPendingGroupChatRequests)
        {
          // A password-less join stores "" rather than null, so handleGroupChatPresence still
          // recognizes the request as pending.
          this.mPendingGroupChatRequests.put(to, password != null ? password : "");
        }
        // If someone invited us to this room and we already chat one-to-one with them, that chat
        // is queued to become the group session.
        checkConvertExistingChatSession(room);
      }
      // Reached only after a successful send, so a stored invitation is dropped once the join
      // presence is out.
      removeGroupChatInvitation(room);
    }
    catch (IllegalStateException ex)
    {
      Log.w("GTalkService", "joinGroupChatSession caught " + ex);
    }
  }

  /**
   * Sends one invitation per contact with an empty reason; an empty array sends nothing.
   */
  public void inviteContactsToGroupchat(String roomAddress, String[] contacts)
  {
    int count = contacts.length;
    for (int i = 0; i < count; i++)
      XmppUtils.sendGroupChatInvitationTo(this.mGTalkConnectionContext.getGTalkConnection(), roomAddress, contacts[i], "");
  }

  private String createGroupChatRoomName()
  {
    // Produces "private-chat-" followed by a random UUID and "@groupchat.google.com", so each call
    // yields a new room address.
    StringBuilder builder = new StringBuilder("private-chat-");
    builder.append(UUID.randomUUID().toString()).append("@" + "groupchat.google.com");
    return builder.toString();
  }

  private void checkConvertExistingChatSession(String room)
  {
    GroupChatInvitation invitation = getGroupChatInvitation(room);
    if (invitation != null)
    {
      String inviter = invitation.getInviter();
      ChatSession chatSession = getChatSession(inviter);
      if (chatSession != null)
        prepareConvertToGroupChat(room, chatSession);
    }
  }

  private void prepareConvertToGroupChat(String room, ChatSession chatSession)
  {
    synchronized (this.mPendingGroupChatConversions)
    {
      this.mPendingGroupChatConversions.put(room, chatSession);
      return;
    }
  }

  /**
   * Resends join presences for every group session. joinGroupChatSession takes the mChatSessions
   * lock again through getGroupChatSession, which Java's reentrant monitors allow; since the
   * sessions exist, no pending requests are recorded.
   */
  void rejoinRoomsForGroupChats()
  {
    synchronized (this.mChatSessions)
    {
      Iterator<String> keys = this.mChatSessions.keySet().iterator();
      while (keys.hasNext())
      {
        ChatSession chatSession = this.mChatSessions.get(keys.next());
        if (chatSession.isGroupChat())
          joinGroupChatSession(chatSession.getToAddress(), chatSession.getGroupChatNickname(), chatSession.getGroupChatPassword());
      }
    }
  }

  /**
   * Presences from group chat addresses go to room handling; all others go to the session of the
   * sender's bare JID.
   */
  private void processPresence(Presence presence)
  {
    String from = presence.getFrom();
    if (XmppUtils.isGroupChat(from))
    {
      handleGroupChatPresence(from, presence);
      return;
    }
    handlePresenceUpdate(from, presence);
  }

  /**
   * Entry point for every packet the filters registered in initConnection accept; all packets are
   * dropped while the default IM session is not logged in. Messages pass in order through these
   * checks: HEADLINE is ignored, ERROR marks the failed sent message, MUC invitations are handled,
   * messages from the server address itself are dropped, and the rest go to
   * processIncomingMessage.
   */
  public void processPacket(Packet packet)
  {
    ImSession session = this.mGTalkConnectionContext.getGTalkConnection().getDefaultImSessionImpl();
    if (!session.isLoggedIn())
      return;
    if ((packet instanceof Presence))
    {
      processPresence((Presence)packet);
      return;
    }
    if ((packet instanceof BatchPresence))
    {
      for (Presence presence : ((BatchPresence)packet).getPresenceStanzaList())
        processPresence(presence);
      return;
    }
    if ((packet instanceof Message))
    {
      Message message = (Message)packet;
      Message.Type messageType = message.getType();
      if (messageType == Message.Type.HEADLINE)
      {
        log("don't handle messages of type=HEADLINE");
        return;
      }
      if (messageType == Message.Type.ERROR)
      {
        handleErrorMessage(message);
        return;
      }
      if (handleGroupChatInvitation(message))
        return;
      String host = this.mGTalkConnectionContext.getGTalkConnection().getServerAddress();
      if ((host != null) && (host.equals(message.getFrom())))
        return;
      processIncomingMessage(message);
      return;
    }
    if ((packet instanceof ChatClosed))
    {
      XMPPError error = packet.getError();
      if (error != null)
      {
        Log.e("GTalkService", "doProcessPacket: received ChatClosed, error=" + error);
        return;
      }
      String user = ((ChatClosed)packet).getUser();
      if (LogTag.sVerbose)
        log("doProcessPacket: got ChatClosed, user=" + user);
      // A peer's ChatClosed closes the matching session and tells its listeners; an unknown user
      // is ignored.
      ChatSession chatSession = getChatSession(user);
      if (chatSession != null)
      {
        chatSession.closeChat();
        chatSession.notifyChatClosed(user);
      }
      return;
    }
    if (!(packet instanceof ChatRead))
      return;
    XMPPError error = packet.getError();
    if (error != null)
    {
      Log.w("GTalkService", "doProcessPacket: received ChatRead, error=" + error);
      return;
    }
    ChatRead chatRead = (ChatRead)packet;
    String user = chatRead.getUser();
    if (LogTag.sVerbose)
      log("doProcessPacket: got ChatRead, user=" + user);
    ChatSession chatSession = getChatSession(user);
    if (chatSession != null)
      chatSession.handleChatRead();
  }

  /**
   * Records a delivery error on the sent message whose packet id the error echoes, which requires
   * both a sender and a packet id. The row's consolidation key, if nonzero, names a consolidated
   * row that is deleted, and other rows pointing at it are unlinked. Then err_code and err_msg are
   * written to rows with that packet id for the contact or group thread, retrying against the
   * off-the-record URI when nothing matched, and the session is told a send finished.
   */
  private void handleErrorMessage(Message message)
  {
    String from = message.getFrom();
    String packetId = message.getPacketID();
    if ((TextUtils.isEmpty(from)) || (TextUtils.isEmpty(packetId)))
    {
      if (LogTag.sDebug)
        log("handleErrorMessage: from=" + from + ", has no packet id, bail");
      return;
    }
    XMPPError error = message.getError();
    int code = error.getCode();
    String errMsg = error.getMessage();
    if (Log.isLoggable("GTalkService", 3))
      log("ERROR Message: from=" + from + ", packetId=" + packetId + ", code=" + code + ", errMsg=" + errMsg);
    ChatSession chatSession = getChatSession(from);
    if (chatSession == null)
    {
      if (Log.isLoggable("GTalkService", 3))
        log("handleErrorMessage: cannot find chat session for " + from);
      return;
    }
    // Cleared before touching the database, so the session stops merging new messages into a
    // consolidated row that this method may delete.
    chatSession.clearConsolidation();
    Uri uri;
    if (chatSession.isGroupChat())
      uri = TalkContract.Messages.getContentUriByThreadId(chatSession.getGroupContactId());
    else
      uri = TalkContract.Messages.getContentUriByContact(this.mGTalkConnectionContext.getGtalkAccountId(), StringUtils.parseBareAddress(from));
    String selection = "packet_id=?";
    String[] selectionArgs = new String[] { packetId };
    Uri messagesTableUri;
    if (chatSession.isOffTheRecord())
      messagesTableUri = TalkContract.Messages.OTR_MESSAGES_CONTENT_URI;
    else
      messagesTableUri = TalkContract.Messages.CONTENT_URI;
    // The lookup goes to the off-the-record table when the session is off the record, otherwise to
    // the normal messages table.
    Cursor cursor = this.mResolver.query(messagesTableUri, CONSOLIDATION_KEY_PROJECTION, selection, selectionArgs, null);
    long consolidationKey = 0L;
    if (cursor != null)
    {
      try
      {
        if (cursor.moveToFirst())
          consolidationKey = cursor.getLong(1);
      }
      finally
      {
        cursor.close();
      }
    }
    if (consolidationKey != 0L)
    {
      // The consolidation key is used as the _id of the consolidated row; a missing row deletes
      // nothing.
      int deletedRowsShouldBeOne = this.mResolver.delete(messagesTableUri, String.format("_id='%d'", new Object[] { Long.valueOf(consolidationKey) }), null);
      ContentValues consolidationValues = new ContentValues();
      consolidationValues.putNull("consolidation_key");
      int consolidationUpdateCount = this.mResolver.update(messagesTableUri, consolidationValues, String.format("%s='%d'", new Object[] { "consolidation_key", Long.valueOf(consolidationKey) }), null);
      if (Log.isLoggable("GTalkService", 3))
        log("handleErrorMessage: consolidationKey=" + consolidationKey + ", deletedRowsShouldBeOne is " + deletedRowsShouldBeOne + "; updateCount is " + consolidationUpdateCount);
    }
    ContentValues values = new ContentValues();
    values.put("err_code", Integer.valueOf(code));
    values.put("err_msg", errMsg);
    int updateCount = this.mResolver.update(uri, values, selection, selectionArgs);
    if (updateCount == 0)
    {
      // the message may be stored in the off-the-record table instead
      uri = Uri.parse(uri.toString().replace("messagesByAcctAndContact", "otrMessagesByAcctAndContact"));
      updateCount = this.mResolver.update(uri, values, selection, selectionArgs);
    }
    if (updateCount == 0)
      Log.e("GTalkService", "handleErrorMessage: could not update message with packetId=" + packetId);
    // Called even when no row was updated, with a null argument.
    chatSession.notifyMessageSent(null);
  }

  /**
   * A message carrying a muc#user extension with an invite element counts as an invitation: the
   * message sender is the room and the invite's from field is the inviter.
   */
  private boolean handleGroupChatInvitation(Message message)
  {
    boolean handled = false;
    MUCUser mucUser = (MUCUser)message.getExtension("x", "http://jabber.org/protocol/muc#user");
    if ((mucUser != null) && (mucUser.getInvite() != null))
    {
      if (Log.isLoggable("GTalkService", 3))
        log("handleGroupChatInvitation: " + mucUser.toString());
      doHandleInvitation(message.getFrom(), mucUser.getInvite().getFrom(), mucUser.getInvite().getReason(), mucUser.getPassword());
      handled = true;
    }
    return handled;
  }

  /**
   * Closes every session of the account using close-all mode (expire 0), then clears its stored
   * chats.
   */
  public void onLogout(long accountId)
  {
    closeChatSessions(accountId, 0L, 0L, 0L, true);
    DatabaseHelper.clearAllChats(this.mResolver, accountId);
  }

  /**
   * True for GROUP_CHAT messages and also for any message whose sender address is a group chat
   * address, whatever its type.
   */
  private boolean isGroupChat(Message message)
  {
    Message.Type messageType = message.getType();
    String from = message.getFrom();
    return (messageType == Message.Type.GROUP_CHAT) || (XmppUtils.isGroupChat(from));
  }

  /**
   * For group messages the sender is split at its last '/': "room@host/alice" gives room
   * "room@host" and nickname "alice". The session is looked up by the buddy JID extracted from the
   * message. With no session, group messages are dropped, invitations are dropped, and any other
   * message starts a new one-to-one session marked as not locally initiated.
   */
  private void processIncomingMessage(Message message)
  {
    String from = message.getFrom();
    String nickname = null;
    boolean groupChat = isGroupChat(message);
    if (groupChat)
    {
      int slash = from.lastIndexOf('/');
      if (slash >= 0)
      {
        nickname = from.substring(slash + 1);
        from = from.substring(0, slash);
      }
    }
    GTalkConnection connection = this.mGTalkConnectionContext.getGTalkConnection();
    String buddyJid = StringUtils.extractBuddyUsername(message, connection.getUsername());
    ChatSession session = getChatSession(buddyJid);
    if (session == null)
    {
      if (groupChat)
      {
        Log.w("GTalkService", "processIncomingMessage: cannot find group chat session for " + from);
        return;
      }
      if (isGroupChatInvitation(message))
        return;
      session = createChatSession(connection.getUsername(), buddyJid, connection.getAccountId(), false, false);
    }
    if (groupChat)
    {
      session.onReceiveGroupMessage(message, from, nickname);
      return;
    }
    session.onReceiveMessage(message);
  }

  private boolean isGroupChatInvitation(Message message)
  {
    MUCUser mucUser = (MUCUser)message.getExtension("x", "http://jabber.org/protocol/muc#user");
    return (mucUser != null) && (mucUser.getInvite() != null);
  }

  /**
   * Duplicates are detected by comparing binders rather than listener objects, so a listener
   * registered twice is kept once.
   */
  public void addRemoteChatListener(IChatListener listener)
  {
    IBinder binder = listener.asBinder();
    synchronized (this.mChatListeners)
    {
      Iterator<IChatListener> iterator = this.mChatListeners.iterator();
      while (iterator.hasNext())
      {
        if (iterator.next().asBinder() == binder)
          return;
      }
      this.mChatListeners.add(listener);
    }
  }

  public void removeRemoteChatListener(IChatListener listener)
  {
    IBinder binder = listener.asBinder();
    synchronized (this.mChatListeners)
    {
      Iterator<IChatListener> iterator = this.mChatListeners.iterator();
      while (iterator.hasNext())
      {
        IChatListener chatListener = iterator.next();
        if (chatListener.asBinder() == binder)
        {
          // The loop breaks right after removing, so the iterator is never advanced over the
          // modified list.
          this.mChatListeners.remove(chatListener);
          break;
        }
      }
    }
  }

  /**
   * Delivers a new message to every registered chat listener; each callable returns true on
   * delivery and false after a RemoteException, which also drops that listener so later
   * notifications skip it.
   */
  void notifyChat(final String from, final String message, final boolean notify)
  {
    this.mChatListenerCallback.call(this.mChatListeners, new RemoteListenerCallback.Callable<IChatListener>()
    {
      public boolean call(IChatListener listener)
      {
        try
        {
          listener.newMessageReceived(from, message, notify);
          return true;
        }
        catch (RemoteException ex)
        {
          Log.w("GTalkService", "[ChatMgr] notifyMewMessage caught " + ex + ", removing listener " + listener);
          ChatMgr.this.tryRemoveChatListener(listener);
        }
        return false;
      }
    });
  }

  void notifyChatRead(final long accountId, final String from)
  {
    this.mChatListenerCallback.call(this.mChatListeners, new RemoteListenerCallback.Callable<IChatListener>()
    {
      public boolean call(IChatListener listener)
      {
        try
        {
          listener.chatRead(from);
          return true;
        }
        catch (RemoteException ex)
        {
          Log.w("GTalkService", "[ChatMgr] handleChatRead caught " + ex + ", removing listener " + listener);
          ChatMgr.this.tryRemoveChatListener(listener);
        }
        return false;
      }
    });
    // After the listeners are told, the chat's status bar notification is removed.
    removeChatNotification(accountId, from);
  }

  /**
   * When called from closeChatSessions, from is null, and that null is passed to listeners and to
   * the notification removal alike.
   */
  void notifyChatClosed(final long accountId, final String from)
  {
    this.mChatListenerCallback.call(this.mChatListeners, new RemoteListenerCallback.Callable<IChatListener>()
    {
      public boolean call(IChatListener listener)
      {
        try
        {
          listener.chatClosed(from);
          return true;
        }
        catch (RemoteException ex)
        {
          Log.w("GTalkService", "[ChatMgr] notifyChatClosed caught " + ex + ", removing listener " + listener);
          ChatMgr.this.tryRemoveChatListener(listener);
        }
        return false;
      }
    });
    removeChatNotification(accountId, from);
  }

  private void removeChatNotification(long accountId, String from)
  {
    if (LogTag.sVerbose)
      log("removeChatNotification for " + from);
    this.mGTalkConnectionContext.getService().getStatusBarNotifier().removeChatNotificationFor(from, accountId, this.mGTalkConnectionContext.getGTalkConnection().getSettingsMap());
  }

  /**
   * Any exception while removing is logged rather than thrown, since this runs inside a listener
   * callback.
   */
  private void tryRemoveChatListener(IChatListener listener)
  {
    try
    {
      synchronized (this.mChatListeners)
      {
        this.mChatListeners.remove(listener);
        return;
      }
    }
    catch (Exception ex)
    {
      Log.e("GTalkService", "tryRemoveChatListener " + listener + " caught " + ex);
    }
  }

  /**
   * Registers the listener once, keyed by binder, then replays every stored invitation to this
   * listener only. The invitations are copied while holding the lock and delivered after releasing
   * it, so no remote call happens under the lock; one invitation skips the array copy.
   */
  public void addGroupChatInvitationListener(IGroupChatInvitationListener listener)
  {
    synchronized (this.mGroupChatInvitationListeners)
    {
      Iterator<IGroupChatInvitationListener> iterator = this.mGroupChatInvitationListeners.iterator();
      while (iterator.hasNext())
        if (iterator.next().asBinder() == listener.asBinder())
          return;
      this.mGroupChatInvitationListeners.add(listener);
    }
    GroupChatInvitation oneInvitation = null;
    GroupChatInvitation[] invitationsCopy = null;
    synchronized (this.mGroupChatInvitations)
    {
      int size = this.mGroupChatInvitations.size();
      if (size == 0)
        return;
      Collection<GroupChatInvitation> invitations = this.mGroupChatInvitations.values();
      if (size == 1)
        oneInvitation = invitations.iterator().next();
      else
        invitationsCopy = invitations.toArray(new GroupChatInvitation[size]);
    }
    if (oneInvitation != null)
    {
      notifyGroupChatinvitation(listener, oneInvitation);
      return;
    }
    int count = invitationsCopy.length;
    for (int i = 0; i < count; i++)
      notifyGroupChatinvitation(listener, invitationsCopy[i]);
  }

  /**
   * Removes the first registered listener with the same binder; an unregistered listener is
   * ignored.
   */
  public void removeGroupChatInvitationListener(IGroupChatInvitationListener listener)
  {
    synchronized (this.mGroupChatInvitationListeners)
    {
    Iterator<IGroupChatInvitationListener> iterator = this.mGroupChatInvitationListeners.iterator();
    while (iterator.hasNext())
    {
      IGroupChatInvitationListener remoteListener = iterator.next();
      if (remoteListener.asBinder() == listener.asBinder())
      {
        this.mGroupChatInvitationListeners.remove(remoteListener);
        break;
      }
    }
    }
  }

  /**
   * Offers the invitation to every invitation listener and then posts a status bar notification,
   * whether or not any listener handled it.
   */
  private void notifyGroupChatInvitation(final GroupChatInvitation invitation)
  {
    this.mGroupChatInvitationListenerCallback.call(this.mGroupChatInvitationListeners, new RemoteListenerCallback.Callable<IGroupChatInvitationListener>()
    {
      public boolean call(IGroupChatInvitationListener listener)
      {
        return ChatMgr.this.notifyGroupChatinvitation(listener, invitation);
      }
    });
    StatusBarNotifier notifier = this.mGTalkConnectionContext.getService().getStatusBarNotifier();
    GTalkConnection connection = this.mGTalkConnectionContext.getGTalkConnection();
    notifier.notifyGroupChatInvitation(invitation, connection.getAccountId(), connection.getSettingsMap());
  }

  private void tryRemoveGroupChatInvitationListener(IGroupChatInvitationListener listener)
  {
    try
    {
      synchronized (this.mGroupChatInvitationListeners)
      {
        this.mGroupChatInvitationListeners.remove(listener);
        return;
      }
    }
    catch (Exception ex)
    {
      Log.e("GTalkService", "removeGroupInvitationListener " + listener + " call " + ex);
    }
  }

  /**
   * Returns true only when the listener reports the invitation as handled; a false answer or a
   * RemoteException gives false, and the exception also drops the listener.
   */
  private boolean notifyGroupChatinvitation(IGroupChatInvitationListener listener, GroupChatInvitation invitation)
  {
    try
    {
      boolean handled = listener.onInvitationReceived(invitation);
      if (handled)
        return true;
    }
    catch (RemoteException ex)
    {
      Log.w("GTalkService", "[ChatMgr] notifyGroupChatInvitation caught " + ex + ", removing listener " + listener);
      tryRemoveGroupChatInvitationListener(listener);
    }
    return false;
  }

  /**
   * Ignores an invitation when one is already stored for the room, when a join to the room is
   * pending under any nickname, or when a group session for the room exists. Otherwise an existing
   * one-to-one chat with the inviter is converted at once, or a new group session is made with our
   * username as own nickname and the inviter as group nickname. The invitation is then stored and
   * broadcast.
   */
  private void doHandleInvitation(String room, String inviter, String reason, String password)
  {
    if (Log.isLoggable("GTalkService", 3))
      log("got muc invite from " + inviter + ", room=" + room + ", reason=" + reason);
    if (getGroupChatInvitation(room) != null)
      return;
    synchronized (this.mPendingGroupChatRequests)
    {
      for (String pendingTo : this.mPendingGroupChatRequests.keySet())
        if (pendingTo.startsWith(room + "/"))
          return;
    }
    if (getGroupChatSession(room) != null)
      return;
    ChatSession chatSession = getChatSession(inviter);
    if (chatSession == null)
    {
      if (Log.isLoggable("GTalkService", 3))
        log("doHandleInvitation: create the group chat session");
      GTalkConnection connection = this.mGTalkConnectionContext.getGTalkConnection();
      String username = connection.getUsername();
      chatSession = createGroupChatSession(username, room, username, inviter, password, connection.getAccountId());
    }
    else
    {
      if (Log.isLoggable("GTalkService", 3))
        log("doHandleInvitation: convert to group chat session");
      // The session's key changes from the inviter's bare JID to the room address, so it is
      // removed before converting and re-added afterwards; the returned runnable runs only after
      // it is stored under the room.
      removeChatSession(chatSession);
      Runnable runnable = chatSession.convertToGroupChat(room, pickNicknameUsingConvention(this.mGTalkConnectionContext.getGTalkConnection().getUsername()), password);
      addGroupChatSession(chatSession);
      if (runnable != null)
        runnable.run();
    }
    GroupChatInvitation invitation = new GroupChatInvitation(room, inviter, reason, password, chatSession.getGroupContactId());
    addGroupChatInvitation(room, invitation);
    notifyGroupChatInvitation(invitation);
  }

  /**
   * Expects from as "room/nickname"; 47 is the '/' character, and a missing slash or one at index
   * 0 is rejected. A pending request under the full address means this presence answers our own
   * join, which converts a queued session or creates a new one. Any other presence updates a
   * participant in the existing room session, or is dropped when no such session exists.
   */
  private boolean handleGroupChatPresence(String from, Presence presence)
  {
    if (Log.isLoggable("GTalkService", 3))
      log("handleGroupChatPresence from " + from);
    int slash = from.indexOf(47);
    if (slash <= 0)
    {
      Log.w("GTalkService", "handleGroupChatPresence: invalid from address " + from);
      return false;
    }
    String room = from.substring(0, slash);
    // Any further resource after the nickname is stripped, so "room@host/alice/x" gives nickname
    // "alice".
    String nickname = StringUtils.parseBareAddress(from.substring(slash + 1));
    String password;
    boolean pendingRequest;
    synchronized (this.mPendingGroupChatRequests)
    {
      // Even a password-less join stored "", so a non-null result always marks the request as
      // pending, and it is consumed here so later presences count as participant updates.
      password = this.mPendingGroupChatRequests.get(from);
      if (password != null)
      {
        this.mPendingGroupChatRequests.remove(from);
        pendingRequest = true;
      }
      else
      {
        pendingRequest = false;
      }
    }
    if (!pendingRequest)
    {
      ChatSession chatSession = getChatSession(room);
      if (chatSession == null)
      {
        log("handleGroupChatPresence: drop stale presence update from " + from);
        return false;
      }
      chatSession.groupChatParticipantPresenceChanged(nickname, presence);
      return true;
    }
    ChatSession session;
    synchronized (this.mPendingGroupChatConversions)
    {
      session = this.mPendingGroupChatConversions.get(room);
    }
    if (session != null)
    {
      if (Log.isLoggable("GTalkService", 3))
        log("found pending muc request, convert old chat session to group chat.");
      removeChatSession(session);
      // The session moves from its bare-JID key to the room key: it is removed, converted, dropped
      // from the pending conversions and added under the room, and only then does the runnable
      // run.
      Runnable runnable = session.convertToGroupChat(room, nickname, password);
      synchronized (this.mPendingGroupChatConversions)
      {
        this.mPendingGroupChatConversions.remove(room);
      }
      addGroupChatSession(session);
      if (runnable != null)
        runnable.run();
    }
    else
    {
      if (Log.isLoggable("GTalkService", 3))
        log("found pending muc request, create new group chat session.");
      GTalkConnection connection = this.mGTalkConnectionContext.getGTalkConnection();
      // With no queued session, a fresh group session is made, using the confirmed nickname as
      // both our own and the group nickname.
      createGroupChatSession(connection.getUsername(), room, nickname, nickname, password, connection.getAccountId());
    }
    return true;
  }

  /**
   * Forwards a one-to-one contact's presence to the session of its bare JID; presences from
   * contacts without a session are ignored.
   */
  private void handlePresenceUpdate(String from, Presence presence)
  {
    ChatSession chatSession = getChatSession(from);
    if (chatSession != null)
      chatSession.handlePresenceChanged(presence);
  }

  private void log(String message)
  {
    Log.d("GTalkService", "[ChatMgr] " + message);
  }
}
