/*
 * Runs the chat service's default connection for one account end to end under Robolectric. setUp
 * adds the account and broadcasts a connectivity change so the service opens a connection. It
 * waits until the server counts one connection, then binds and keeps the default IM session. Each
 * test acts through the server's controls or through the session, then polls with Device.waitFor
 * until the result shows in the server's log, in broadcasts, in the Talk provider or in a
 * callback. Heartbeats and reconnects are driven by moving the shadow clock forward and firing the
 * due alarms by hand.
 */
package com.google.android.gsf.gtalkservice;

import static com.google.android.gsf.gtalkservice.ChatDevice.ANN;
import static com.google.android.gsf.gtalkservice.ChatDevice.BOB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.google.android.gsf.Device;
import com.google.android.gsf.TalkContract;
import com.google.android.gsf.gtalkservice.service.GTalkService;
import com.google.android.gsf.stubs.ChatServer;
import com.google.android.gsf.stubs.DeviceAccountManager;
import com.google.android.gsf.update.UpdateServer;
import com.google.android.gtalkservice.IHttpRequestCallback;
import com.google.android.gtalkservice.IImSession;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The chat connection of the device's account, which the chat service opens on a connectivity
 * change, against the chat stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceAccountManager.class, ChatServer.DeviceSocketFactory.class})
public class GTalkConnectionTest {
    private ChatDevice mDevice;
    private IImSession mSession;

    @Before
    public void setUp() throws Exception {
        mDevice = new ChatDevice();
        mDevice.addAccount(ANN);
        // The service opens the connection in response to this broadcast. awaitConnected(1) then
        // blocks until the server holds it, so bind() below gets a live default connection rather
        // than a pending one.
        Device.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ChatDevice.awaitConnected(1);
        mSession = ChatDevice.bind().getDefaultConnection().getDefaultImSession();
    }

    @After
    public void tearDown() {
        mDevice.close();
    }

    @Test
    public void theConnectionLogsInAndComesOnline() throws Exception {
        // The full JID the server recorded must end in the resource that this GTalkService
        // instance reports, which ties the login to this service.
        assertEquals(ANN + "/" + Device.service(GTalkService.class).getJidResource(),
                mDevice.chat.jid(ANN));
        mSession.login(ANN, null, true);
        // The session's state is polled rather than read once because login completes
        // asynchronously; the test waits for state 4 and labels it online.
        Device.waitFor("online", () -> ChatDevice.state(mSession) == 4);
    }

    @Test
    public void aPushedDataMessageReachesItsAppAsABroadcast() {
        // The app the message names holds its permission; its receiver takes the message.
        List<Intent> received = new ArrayList<>();
        // The filter matches on both the action and a category equal to the package the pushed
        // message names, so this receiver takes only messages for that package.
        IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
        filter.addCategory("com.example.tv.news");
        shadowOf(Device.app()).grantPermissions("com.example.tv.news.permission.C2D_MESSAGE");
        Device.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                setResultCode(Activity.RESULT_OK);
            }
        }, filter);
        // The map's entries are expected to arrive as string extras on the broadcast, next to a
        // "from" extra that the service adds.
        assertTrue(mDevice.chat.pushDataMessage(ANN, "com.example.tv.news",
                Map.of("headline", "Snow tomorrow")));
        Device.waitFor("data message", () -> received.size() == 1);
        assertEquals("Snow tomorrow", received.get(0).getStringExtra("headline"));
        assertEquals("google.com", received.get(0).getStringExtra("from"));
    }

    @Test
    public void theHeartbeatPingsTheServerWhenItsTimeComes() {
        // Thirty minutes on the shadow clock makes the heartbeat alarm due, and fireAlarms runs
        // it. The server then logs "<account>: heartbeat".
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        Device.fireAlarms();
        Device.waitFor("heartbeat", () -> mDevice.chat.seen().contains(ANN + ": heartbeat"));
    }

    @Test
    public void aDroppedConnectionReconnects() {
        // The reconnect is scheduled as an alarm, so nothing reconnects until fireAlarms runs. The
        // CONNECTED count is 2 because setUp's connection already sent one.
        mDevice.chat.dropConnections();
        Device.waitFor("disconnected",
                () -> ChatDevice.broadcasts("android.intent.action.GTALK_DISCONNECTED") == 1);
        Device.fireAlarms();
        Device.waitFor("reconnected",
                () -> ChatDevice.broadcasts("android.intent.action.GTALK_CONNECTED") == 2);
    }

    @Test
    public void anHttpRequestThroughTheConnectionGetsItsResponse() throws Exception {
        // The server holds the 14 bytes "update package". "Range: bytes=7-" asks for offset 7
        // onward: u0 p1 d2 a3 t4 e5 space6, so 7 starts "package". The reply must be a 206 ending
        // in exactly that body.
        UpdateServer update = new UpdateServer("update package".getBytes()).start();
        URI url = URI.create(update.url());
        // A one-element array lets the anonymous callback hand back its result.
        byte[][] response = new byte[1][];
        // A raw HTTP/1.1 request with CRLF line ends and a blank line ending the headers. The
        // connection relays these bytes and returns the raw response bytes.
        ChatDevice.bind().getDefaultConnection().sendHttpRequest(("GET " + url.getPath()
                + " HTTP/1.1\r\nHost: " + url.getAuthority() + "\r\nRange: bytes=7-\r\n\r\n").getBytes(),
                new IHttpRequestCallback.Stub() {
                    public void requestComplete(byte[] data) {
                        response[0] = data;
                    }
                });
        Device.waitFor("response", () -> response[0] != null);
        update.stop();
        // ISO-8859-1 maps each byte to one char, so the raw response converts without loss or
        // decoding errors.
        String answer = new String(response[0], StandardCharsets.ISO_8859_1);
        assertTrue(answer, answer.startsWith("HTTP/1.1 206 ") && answer.endsWith("\r\n\r\npackage"));
    }

    @Test
    public void aMessageSentThroughTheReliableQueueIsAcknowledged() throws Exception {
        mSession.login(ANN, null, true);
        Device.waitFor("online", () -> ChatDevice.state(mSession) == 4);
        mSession.createChatSession(BOB).sendChatMessage("See you at eight");
        // Done only when the server has acked and the outgoing RMQ table is empty again.
        Device.waitFor("ack", () -> !mDevice.chat.acked().isEmpty() && queued() == 0);
        // Sent while the connection is down, it goes out again after the reconnect.
        mDevice.chat.dropConnections();
        // In state 1 the connection is down, so the next message stays queued in the outgoing
        // table until the reconnect.
        Device.waitFor("disconnected", () -> ChatDevice.state(mSession) == 1);
        mSession.createChatSession(BOB).sendChatMessage("Running late");
        // Firing alarms runs the reconnect. The queue empties only after the message goes out
        // again.
        Device.fireAlarms();
        Device.waitFor("resent", () -> queued() == 0
                && mDevice.chat.seen().contains(ANN + ": message to " + BOB + ": Running late"));
    }

    // Counts the rows left in the outgoing reliable-message table. try-with-resources closes the
    // cursor.
    private static int queued() {
        try (Cursor c = Device.app().getContentResolver().query(
                TalkContract.OutgoingRmqMessages.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }
}
