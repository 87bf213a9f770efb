/*
 * Uses the chat service through its bound AIDL interface, with accounts on a ChatServer. It covers
 * presence, one-to-one and room chat, contact requests and approval, avatars, per-connection
 * alarms, the permission check and recovery from a refused token. The online helper keeps a fixed
 * order: add accounts, bind, create each connection through createGTalkConnection, wait for both
 * server connections, then log in and wait for state 4. Results are read back from the Talk
 * content provider through query, from the shadow NotificationManager, or from the server's logs.
 * setUp makes a fresh ChatDevice, and tearDown closes it.
 */
package com.google.android.gsf.gtalkservice;

import static com.google.android.gsf.gtalkservice.ChatDevice.ANN;
import static com.google.android.gsf.gtalkservice.ChatDevice.BOB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import com.google.android.gsf.Device;
import com.google.android.gsf.TalkContract;
import com.google.android.gsf.gtalkservice.service.GTalkService;
import com.google.android.gsf.stubs.ChatServer;
import com.google.android.gsf.stubs.DeviceAccountManager;
import com.google.android.gtalkservice.GroupChatInvitation;
import com.google.android.gtalkservice.IChatListener;
import com.google.android.gtalkservice.IGTalkConnection;
import com.google.android.gtalkservice.IGTalkConnectionListener;
import com.google.android.gtalkservice.IGTalkService;
import com.google.android.gtalkservice.IGroupChatInvitationListener;
import com.google.android.gtalkservice.IImSession;
import com.google.android.gtalkservice.Presence;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The chat service as client apps use it: bound, with two accounts on the chat stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceAccountManager.class, ChatServer.DeviceSocketFactory.class})
public class GTalkServiceTest {
    private ChatDevice mDevice;

    /** A chat app's listener: it keeps what it is told and leaves the notifying to the service. */
    private static final class ChatListener extends IChatListener.Stub {
        /**
         * Entries are "from: body". In a room the sender is the room address, which is what the
         * room test looks for.
         */
        final List<String> received = new ArrayList<>();

        public void newMessageReceived(String from, String body, boolean notify) {
            received.add(from + ": " + body);
        }

        public void newMessageSent(String body) {
        }

        public void chatRead(String from) {
        }

        public void chatClosed(String from) {
        }

        public void callEnded() {
        }

        public void missedCall() {
        }

        public boolean useLightweightNotify() {
            return false;
        }

        public void convertedToGroupChat(String oldJid, String room, long groupId) {
        }

        public void willConvertToGroupChat(String oldJid, String room, long groupId) {
        }

        public void participantJoined(String room, String nickname) {
        }

        public void participantLeft(String room, String nickname) {
        }
    }

    @Before
    public void setUp() throws Exception {
        mDevice = new ChatDevice();
    }

    @After
    public void tearDown() {
        mDevice.close();
    }

    /** The account's connection, created through the service as a client app asks for it. */
    private static IImSession connect(IGTalkService service, String account) throws Exception {
        // Creation is asynchronous. The created connection comes back through this one-element
        // array.
        IGTalkConnection[] created = new IGTalkConnection[1];
        service.createGTalkConnection(account, new IGTalkConnectionListener.Stub() {
            public void onConnectionCreated(IGTalkConnection connection) {
                created[0] = connection;
            }

            public void onConnectionCreationFailed(String username) {
                throw new AssertionError("no connection for " + username);
            }
        });
        // The callback must have arrived before getDefaultImSession can be called on the
        // connection.
        Device.waitFor("connection of " + account, () -> created[0] != null);
        return created[0].getDefaultImSession();
    }

    // Each argument goes through String.valueOf, so long account ids and strings can be mixed. For
    // example, (3L, "bob") becomes selection args {"3", "bob"}. Returns the requested column of
    // the first matching row, or null when no row matches.
    private static String query(Uri uri, String column, String selection, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        try (Cursor c = Device.app().getContentResolver().query(uri, new String[] {column},
                selection, values, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A column of the presence the account's roster shows for a contact (mode 5: available), or null. */
    private static String presence(long account, String contact, String column) {
        // Two lookups: the contact's _id in the account's roster, then its presence row by
        // contact_id. If the contact is absent, this returns null without the second query.
        String id = query(TalkContract.Contacts.CONTENT_URI, "_id", "account=? AND username=?",
                account, contact);
        return id == null ? null : query(TalkContract.Presence.CONTENT_URI, column, "contact_id=?", id);
    }

    /** Ann and Bob, each logged in through the bound service. */
    private IImSession[] online() throws Exception {
        mDevice.addAccount(ANN);
        mDevice.addAccount(BOB);
        IGTalkService service = ChatDevice.bind();
        IImSession[] sessions = {connect(service, ANN), connect(service, BOB)};
        // Waits for both server connections after both create calls, so each login below has a
        // connection to use.
        ChatDevice.awaitConnected(2);
        sessions[0].login(ANN, null, true);
        sessions[1].login(BOB, null, true);
        Device.waitFor("online", () -> ChatDevice.state(sessions[0]) == 4
                && ChatDevice.state(sessions[1]) == 4);
        return sessions;
    }

    private static void awaitPresence(long ann, long bob) {
        // Checks both directions: Bob in Ann's roster and Ann in Bob's roster must each show mode
        // 5.
        Device.waitFor("presence", () -> "5".equals(presence(ann, BOB, "mode"))
                && "5".equals(presence(bob, ANN, "mode")));
    }

    @Test
    public void twoAccountsSeeEachOtherAndChat() throws Exception {
        // Befriending happens before the accounts log in, so each roster already holds the other
        // when presence arrives.
        mDevice.chat.befriend(ANN, BOB);
        IImSession[] sessions = online();
        IImSession ann = sessions[0], bob = sessions[1];
        awaitPresence(ann.getAccountId(), bob.getAccountId());

        ChatListener listener = new ChatListener();
        bob.addRemoteChatListener(listener);
        ann.createChatSession(BOB).sendChatMessage("Movie night?");
        Device.waitFor("message", () -> !listener.received.isEmpty());
        // The sender is Ann's full JID as the server assigned it, not her bare account name.
        assertEquals(mDevice.chat.jid(ANN) + ": Movie night?", listener.received.get(0));
        // Read through Bob's per-account messages URI, so the stored row is his copy of the
        // message.
        assertEquals("1", query(TalkContract.Messages.getContentUriByAccount(bob.getAccountId()),
                "type", "body=?", "Movie night?"));
        ShadowNotificationManager notifications =
                shadowOf(Device.app().getSystemService(NotificationManager.class));
        // Notifications are posted under the account id cast to int, so Bob's id finds his notice.
        int id = (int) bob.getAccountId();
        Device.waitFor("notification", () -> notifications.getNotification(id) != null);
        assertTrue(notifications.getNotification(id).tickerText.toString().endsWith("Movie night?"));
    }

    @Test
    public void aContactRequestIsRecordedAndNotified() throws Exception {
        IImSession[] sessions = online();
        // Without befriend, Ann's addContact is a subscription request, which notifies Bob.
        sessions[0].addContact(BOB, "Bob", null);
        ShadowNotificationManager notifications =
                shadowOf(Device.app().getSystemService(NotificationManager.class));
        int id = (int) sessions[1].getAccountId();
        Device.waitFor("request", () -> notifications.getNotification(id) != null);
        assertEquals(ANN + " wants to be able to chat with you.",
                notifications.getNotification(id).tickerText.toString());
        // An incoming request (5) waiting for an answer (1).
        assertEquals("5", query(TalkContract.Contacts.CONTENT_URI, "subscriptionType",
                "account=? AND username=? AND subscriptionStatus=1", id, ANN));
    }

    @Test
    public void anApprovedContactSeesTheOthersStatusAndAvatar() throws Exception {
        IImSession[] sessions = online();
        long ann = sessions[0].getAccountId(), bob = sessions[1].getAccountId();
        ShadowNotificationManager notifications =
                shadowOf(Device.app().getSystemService(NotificationManager.class));
        // Bob approves only after the request has reached him, as his notification shows.
        sessions[0].addContact(BOB, "Bob", null);
        Device.waitFor("request", () -> notifications.getNotification((int) bob) != null);
        sessions[1].approveSubscriptionRequest(ANN, "Ann", null);
        Device.waitFor("Bob's presence", () -> "5".equals(presence(ann, BOB, "mode")));

        // Bob is busy (4), says why, and takes a picture; Ann's roster shows each.
        sessions[1].setPresence(new Presence(true, Presence.Show.DND, "Recording", 0));
        Device.waitFor("busy", () -> "4".equals(presence(ann, BOB, "mode")));
        assertEquals("Recording", presence(ann, BOB, "status"));
        // 150 exceeds 96, and halving gives 75, which fits. The check below expects a stored width
        // of 75.
        sessions[1].uploadAvatar(Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888));
        // The avatars URI carries Ann's account id, so the rows found are the avatars her roster
        // holds, chosen by contact.
        Uri avatars = ContentUris.withAppendedId(TalkContract.Avatars.CONTENT_URI_AVATARS_BY, ann);
        // The hash appears once the upload has reached Ann's device. The data column is read only
        // after that.
        Device.waitFor("avatar", () -> query(avatars, "hash", "contact=?", BOB) != null);
        // The picture went up cut down to fit 96 by 96.
        try (Cursor c = Device.app().getContentResolver().query(avatars, new String[] {"data"},
                "contact=?", new String[] {BOB}, null)) {
            assertTrue(c.moveToFirst());
            byte[] data = c.getBlob(0);
            assertEquals(75, BitmapFactory.decodeByteArray(data, 0, data.length).getWidth());
        }
        // Bob's approval stands: no request pending again, and no notice of it.
        assertNull(query(TalkContract.Contacts.CONTENT_URI, "_id",
                "account=? AND username=? AND subscriptionStatus=1", bob, ANN));
        // The approval must also clear the request notice posted under Bob's account id.
        assertNull(notifications.getNotification((int) bob));
    }

    @Test
    public void twoAccountsChatInARoom() throws Exception {
        IImSession[] sessions = online();
        // The room's address is unknown until the invitation arrives, so the listener stores it
        // here.
        String[] room = new String[1];
        sessions[1].addGroupChatInvitationListener(new IGroupChatInvitationListener.Stub() {
            public boolean onInvitationReceived(GroupChatInvitation invitation) {
                room[0] = invitation.getRoomAddress();
                return true;
            }
        });
        ChatListener bob = new ChatListener();
        sessions[1].addRemoteChatListener(bob);
        // Creates a room with nickname "Ann" and invites Bob. The address is generated elsewhere
        // and only learned through his listener.
        sessions[0].createGroupChatSession("Ann", new String[] {BOB});
        Device.waitFor("invitation", () -> room[0] != null);
        sessions[1].joinGroupChatSession(room[0], "Bob", null);
        // Ann's room lists Bob while he is in it.
        long ann = sessions[0].getAccountId();
        // The room is stored as a contact of Ann's account, and its members are listed under
        // GroupMembers/<that contact's id>.
        Device.waitFor("Bob in the room", () -> member(ann, room[0], "Bob") != null);

        sessions[0].getChatSession(room[0]).sendChatMessage("Popcorn?");
        // Bob's listener receives the room message with the room address as its sender.
        Device.waitFor("room message", () -> bob.received.contains(room[0] + ": Popcorn?"));
        sessions[1].getChatSession(room[0]).leave();
        Device.waitFor("Bob gone", () -> member(ann, room[0], "Bob") == null);
    }

    /** The member of the account's room by that nickname, or null. */
    private static String member(long account, String room, String nickname) {
        // Null when the room has no contact row yet. Otherwise the member row is found by nickname
        // under the room's id.
        String group = query(TalkContract.Contacts.CONTENT_URI, "_id", "account=? AND username=?",
                account, room);
        return group == null ? null : query(Uri.withAppendedPath(TalkContract.GroupMembers.CONTENT_URI,
                group), "nickname", "nickname=?", nickname);
    }

    @Test
    public void aConnectionThatClosesLeavesTheOthersAlarms() throws Exception {
        // Removing Bob's connection must not cancel Ann's alarms: her heartbeat and her reconnect
        // alarm still have to fire afterwards.
        mDevice.addAccount(ANN);
        mDevice.addAccount(BOB);
        IGTalkService service = ChatDevice.bind();
        IImSession ann = connect(service, ANN);
        connect(service, BOB);
        ChatDevice.awaitConnected(2);
        // Both connections drop and come back by their reconnect alarms.
        mDevice.chat.dropConnections();
        // One DISCONNECTED broadcast is expected per account, hence 2.
        Device.waitFor("disconnected",
                () -> ChatDevice.broadcasts("android.intent.action.GTALK_DISCONNECTED") == 2);
        Device.fireAlarms();
        ChatDevice.awaitConnected(2);
        // Bob's account leaves the device, and the service closes his connection.
        AccountManager.get(Device.app()).removeAccountExplicitly(new Account(BOB, "com.google"));
        Device.broadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        Device.waitFor("Bob's connection closed", () -> mDevice.chat.jid(BOB) == null);

        // Thirty minutes makes Ann's heartbeat alarm due. Seeing her heartbeat proves that Bob's
        // close left her alarm in place.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        Device.fireAlarms();
        Device.waitFor("heartbeat", () -> mDevice.chat.seen().contains(ANN + ": heartbeat"));
        mDevice.chat.dropConnections();
        // State 1 means Ann's reconnect is waiting on an alarm, which fireAlarms then runs.
        Device.waitFor("reconnect pending", () -> ChatDevice.state(ann) == 1);
        Device.fireAlarms();
        Device.waitFor("reconnected", () -> mDevice.chat.jid(ANN) != null);
    }

    @Test
    public void aCallerWithoutThePermissionIsRefused() {
        // With the permission denied, the bound service's calls throw SecurityException, as
        // getDefaultConnection must.
        shadowOf(Device.app()).denyPermissions("com.google.android.gtalkservice.permission.GTALK_SERVICE");
        IGTalkService service = ChatDevice.bind();
        assertThrows(SecurityException.class, service::getDefaultConnection);
    }

    @Test
    public void aRefusedTokenShowsTheAuthErrorAndRetryLogsInWithTheNewOne() throws Exception {
        // addAccount returns the valid token, which is replaced by an expired one. With max
        // retries set to 1, the service gives up after the first refusal and posts the auth-error
        // notice.
        String token = mDevice.addAccount(ANN);
        Account account = new Account(ANN, "com.google");
        AccountManager.get(Device.app()).setAuthToken(account, "mail", "expired-token");
        Device.settings("gtalk_max_retries_for_auth_expired", "1");
        IGTalkService service = ChatDevice.bind();
        NotificationManager notifications = Device.app().getSystemService(NotificationManager.class);
        Device.waitFor("auth error", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // The saved intent behind the notice's PendingIntent is the one that launches
        // ConnectionAuthErrorDialog.
        Intent shown = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent)
                .getSavedIntent();

        // The user signs in again; the dialog's retry logs the account in with the new token.
        AccountManager.get(Device.app()).setAuthToken(account, "mail", token);
        // The dialog binds GTalkService; this makes Robolectric hand it the same service binder.
        shadowOf(Device.app()).setComponentNameAndServiceForBindService(
                new ComponentName(Device.app(), GTalkService.class), service.asBinder());
        // Clicking the dialog's positive button asks for a retry. The retry is scheduled as an
        // alarm, which fireAlarms runs once one is pending.
        Robolectric.buildActivity(ConnectionAuthErrorDialog.class, shown).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        Device.waitFor("retry", () -> shadowOf(Device.app().getSystemService(AlarmManager.class))
                .peekNextScheduledAlarm() != null);
        Device.fireAlarms();
        ChatDevice.awaitConnected(1);
        // The bare part of the JID before "/" must be the account, which shows the new token
        // logged in.
        assertEquals(ANN, mDevice.chat.jid(ANN).split("/")[0]);
    }

    @Test
    public void eachRefusedAccountsNoticeOpensItsOwnDialog() throws Exception {
        for (String name : new String[] {ANN, BOB}) {
            mDevice.addAccount(name);
            AccountManager.get(Device.app()).setAuthToken(new Account(name, "com.google"), "mail",
                    "expired-token");
        }
        Device.settings("gtalk_max_retries_for_auth_expired", "1");
        IGTalkService service = ChatDevice.bind();
        connect(service, ANN);
        connect(service, BOB);
        NotificationManager notifications = Device.app().getSystemService(NotificationManager.class);
        // One notice per refused account is expected, so two are active.
        Device.waitFor("both auth errors", () -> notifications.getActiveNotifications().length == 2);
        Intent shown = null;
        for (StatusBarNotification notice : notifications.getActiveNotifications()) {
            shown = shadowOf(notice.getNotification().contentIntent).getSavedIntent();
            // Each notice's id must equal the accountId extra of its intent, so it opens the
            // dialog for its own account.
            assertEquals(notice.getId(), shown.getLongExtra("accountId", -1));
        }

        // The dialog comes back when the user returns to it.
        Robolectric.buildActivity(ConnectionAuthErrorDialog.class, shown).setup()
                .pause().stop().restart().start().resume();
        // After a full pause, stop, restart and resume, the latest dialog must be showing again.
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }
}
