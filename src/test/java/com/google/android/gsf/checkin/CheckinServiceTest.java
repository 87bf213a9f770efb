/*
 * Runs real check-ins against a local CheckinServer through the Device harness, and checks what
 * the app applies, broadcasts, schedules and sends. Each test starts a fresh server and points the
 * app's check-in URL at it before any trigger. waitForCheckins also waits until every started
 * service is gone, so background work ends before the server stops.
 */
package com.google.android.gsf.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.google.android.gsf.Device;
import com.google.android.gsf.Gservices;
import com.google.android.gsf.update.SystemUpdateService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckinServiceTest {
    private static final String COMPLETE = "com.google.android.checkin.CHECKIN_COMPLETE";
    private static final String TRIGGER = "android.server.checkin.CHECKIN";
    private static final String INVALIDATE = "com.google.android.checkin.INVALIDATE";

    private CheckinServer mServer;

    /**
     * Runs before each test, so the settings rule points at this run's server.
     */
    @Before
    public void startServer() throws Exception {
        // On SDK 35 background data is always allowed; Robolectric's default says otherwise.
        shadowOf(Device.app().getSystemService(ConnectivityManager.class))
                .setBackgroundDataSetting(true);
        mServer = new CheckinServer().start();
        Device.settings(mServer.urlRule());
    }

    @After
    public void stopServer() {
        // Stops the server after each test, once waitForCheckins has waited out the app's
        // services.
        mServer.stop();
    }

    /**
     * Every intent the app has broadcast during the test, in the order they were sent, as the
     * shadow records them.
     */
    private List<Intent> broadcasts() {
        return shadowOf(Device.app()).getBroadcastIntents();
    }

    /** Sends a broadcast that starts a check-in, and waits for the check-in to end. */
    private void checkin(Intent trigger) {
        Device.broadcast(trigger);
        waitForCheckins(1);
    }

    /**
     * Runs the device until the given number of check-ins have ended and the services they
     * started (CHECKIN_COMPLETE starts the system update) have stopped, so that no background
     * work outlives the test.
     */
    private void waitForCheckins(long count) {
        // The count covers the whole test, so a test waits for a second check-in by asking for 2.
        Device.waitFor(count + " CHECKIN_COMPLETE", () -> broadcasts().stream()
                .filter(i -> COMPLETE.equals(i.getAction())).count() >= count
                && Device.service(CheckinService.class) == null
                && Device.service(SystemUpdateService.class) == null);
    }

    @Test
    public void triggerChecksInAppliesSettingsAndBroadcastsIntents() {
        // The server is told to return one setting and one intent with data, a type and an extra,
        // so the test can check that each is carried over.
        mServer.setting("gtalk_hostname", "127.0.0.1").intent(new Intent("test.ACTION")
                .setDataAndType(Uri.parse("content://x/1"), "text/plain").putExtra("k", "v"));
        checkin(new Intent(TRIGGER));

        assertEquals(1, mServer.requests().size());
        ContentResolver cr = Device.app().getContentResolver();
        assertEquals("127.0.0.1", Gservices.getString(cr, "gtalk_hostname"));
        // A successful check-in leaves a nonzero android_id in the settings store.
        assertNotEquals(0, Gservices.getLong(cr, "android_id", 0));
        assertTrue(CheckinService.getLastCheckinSuccessTime(Device.app()) > 0);
        List<Intent> sent = broadcasts();
        Intent intent = sent.stream().filter(i -> "test.ACTION".equals(i.getAction()))
                .findFirst().get();
        assertEquals("content://x/1", intent.getDataString());
        assertEquals("text/plain", intent.getType());
        assertEquals("v", intent.getStringExtra("k"));
        // Intents from the response must be broadcast before CHECKIN_COMPLETE.
        assertTrue(sent.indexOf(intent) < sent.indexOf(sent.stream()
                .filter(i -> COMPLETE.equals(i.getAction())).findFirst().get()));
    }

    @Test
    public void refusedSecretCodeCheckinNotifiesAndBacksOffEvenWhenTheAlarmFires() {
        // The server is set to refuse. The value in before bounds the retry alarm that is checked
        // below.
        mServer.refuse(true);
        long before = System.currentTimeMillis();
        // Sent to the receiver, as the system sends it (Robolectric leaves the data out of
        // manifest filters).
        checkin(new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://2432546"))
                .setClass(Device.app(), CheckinService.SecretCodeReceiver.class));

        NotificationManager nm = Device.app().getSystemService(NotificationManager.class);
        assertEquals("checkin failed", shadowOf(nm).getAllNotifications().get(0).tickerText);
        AlarmManager alarms = Device.app().getSystemService(AlarmManager.class);
        long next = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime;
        // The retry alarm must fall between 5 s and 30 s after the trigger.
        assertTrue(next >= before + 5000 && next < before + 30000);
        Device.fireAlarms();
        waitForCheckins(2);
        // The fired alarm ends a second check-in, yet the server still holds one request, so the
        // check-in the alarm started did not reach it.
        assertEquals(1, mServer.requests().size());
        assertEquals(0, CheckinService.getLastCheckinSuccessTime(Device.app()));
    }

    @Test
    public void aDeviceUpgradedFromAnOldReleaseChecksInUnderItsOldId() {
        // Builds the meta table of an older release's gls.db, holding androidId 987654321, before
        // the app first runs.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                Device.app().getDatabasePath("gls.db"), null);
        db.execSQL("CREATE TABLE meta (name TEXT PRIMARY KEY, intValue INTEGER)");
        db.execSQL("INSERT INTO meta VALUES ('androidId', 987654321)");
        db.close();
        checkin(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // The first request must carry the id from the old database.
        assertEquals(987654321, mServer.requests().get(0).getLong(2));
    }

    @Test
    public void invalidateClearsTheAccountTokensAndIsNotBroadcast() {
        Account account = new Account("user@gmail.com", "com.google");
        AccountManager am = AccountManager.get(Device.app());
        shadowOf(am).addAccount(account);
        // The account gets a cached SID token, which the check-in reports and the INVALIDATE
        // response clears.
        am.setAuthToken(account, "SID", "sid-token");
        mServer.intent(new Intent(INVALIDATE));
        checkin(new Intent(TRIGGER));

        assertEquals("[sid-token]",
                mServer.requests().get(0).getAccountCookieList().toString());
        assertNull(am.peekAuthToken(account, "SID"));
        // INVALIDATE is handled inside the app and must not be sent on as a broadcast.
        assertFalse(broadcasts().stream().anyMatch(i -> INVALIDATE.equals(i.getAction())));
    }
}
