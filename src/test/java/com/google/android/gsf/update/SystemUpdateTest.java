/*
 * Exercises the system update flow. An UpdateServer serves a package, a CHECKIN_COMPLETE broadcast
 * sets off a check by SystemUpdateService, and the tests wait on the status kept in the update
 * preferences. DeviceRecovery records install requests and cache wipes and is reset in setUp,
 * since its state would otherwise carry over to the next test. The screen and dialog tests write a
 * status into the same preferences and check the text, buttons and started services that follow.
 */
package com.google.android.gsf.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.EventLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gsf.Device;
import com.google.android.gsf.R;
import com.google.android.gsf.checkin.CheckinService;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceRecovery.class, DeviceUsers.PendingIntents.class,
        DeviceUsers.Notifications.class})
public class SystemUpdateTest {
    // The broadcast sent when a check-in completes; each broadcast in these tests sets off one
    // update check.
    private static final String CHECKIN_COMPLETE = "com.google.android.checkin.CHECKIN_COMPLETE";

    private UpdateServer mServer;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        // Robolectric runs no resetter of a shadow the tests name, so the last test's installs go.
        DeviceRecovery.reset();
        // The device is marked provisioned before any check runs.
        Settings.Global.putInt(Device.app().getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        // This package is served unless a test calls serve with another one.
        mServer = new UpdateServer(UpdateServer.updatePackage(300000)).start();
        // The service's preferences; tests read and write the status, approvals and progress here.
        mPrefs = Device.app().getSharedPreferences("update", 0);
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    private void waitForStatus(int status) {
        // A check counts as over only once the status is reached and the service has stopped, so
        // later steps never overlap a running check.
        Device.waitFor("status " + status + " at the end of a check", () -> mPrefs.getInt("status", -1)
                == status && Device.service(SystemUpdateService.class) == null);
    }

    /**
     * Waits for recovery to be asked to install. The check that asked keeps the service up: one more
     * check finds the install under way and stops it, and a check-in the screen asked for ends too,
     * so none of their work outlives the test.
     */
    private static void waitForInstall() {
        Device.waitFor("the install", () -> !DeviceRecovery.installed().isEmpty());
        Device.app().startService(new Intent(Device.app(), SystemUpdateService.class));
        Device.waitFor("the service and the check-in to stop", () ->
                Device.service(SystemUpdateService.class) == null
                        && Device.service(CheckinService.class) == null);
    }

    /** The checks the service has made (each ends with its state in event 201001). */
    private static int checks() {
        List<EventLog.Event> events = new ArrayList<>();
        try {
            // 201001 is the event each check ends with; reading into a new list counts all of them
            // so far.
            EventLog.readEvents(new int[] {201001}, events);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return events.size();
    }

    @Test
    public void checkinBringsAnUpdateThatIsDownloadedVerifiedAndInstalledOnApproval() {
        // With urgency 3 the download runs without the user's approval, unlike the no-urgency
        // screen test below.
        Device.settings("update_url", mServer.url(), "update_urgency", "3");
        Device.broadcast(new Intent(CHECKIN_COMPLETE));
        waitForStatus(4);

        // One request with an empty range entry: the whole package came in a single download.
        assertEquals(List.of(""), mServer.requests());
        // A null receiver returns the sticky status broadcast, whose status extra must match the
        // stored one.
        assertEquals(4, Device.app().registerReceiver(null,
                new IntentFilter("com.google.android.update.SYSTEM_UPDATE")).getIntExtra("status", -1));
        NotificationManager nm = Device.app().getSystemService(NotificationManager.class);
        assertEquals("System update downloaded", shadowOf(nm).getAllNotifications().get(0)
                .extras.getString(Notification.EXTRA_TITLE));

        // Approved as the screens approve it.
        mPrefs.edit().putBoolean("install_approved", true).commit();
        Device.app().startService(new Intent(Device.app(), SystemUpdateService.class));
        waitForInstall();
        // Status 5 follows the install request; recovery receives the file named in
        // pending_filename.
        assertEquals(5, mPrefs.getInt("status", -1));
        assertEquals(mPrefs.getString("pending_filename", null),
                DeviceRecovery.installed().get(0).getPath());
    }

    @Test
    public void anInterruptedDownloadResumesWithRange() {
        // The server cuts the first download after 100000 bytes, so the service schedules a retry
        // alarm.
        mServer.cutAfter(100000);
        Device.settings("update_url", mServer.url(), "update_urgency", "3");
        Device.broadcast(new Intent(CHECKIN_COMPLETE));
        AlarmManager alarms = Device.app().getSystemService(AlarmManager.class);
        Device.waitFor("the retry alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // Firing the alarm by hand resumes at once; the second request asks for the bytes from
        // 100000 on.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        waitForStatus(4);

        assertEquals(List.of("", "bytes=100000-"), mServer.requests());
    }

    @Test
    public void aPackageThatFailsVerificationIsDownloadedAgainAfterTheDelay() throws Exception {
        byte[] good = UpdateServer.updatePackage(300000);
        byte[] damaged = good.clone();
        // Flipping one bit keeps the size the same but makes verification fail, which leads to
        // status 7.
        damaged[150000] ^= 1;
        mServer.serve(damaged);
        Device.settings("update_url", mServer.url(), "update_urgency", "3");
        Device.broadcast(new Intent(CHECKIN_COMPLETE));
        waitForStatus(7);
        mServer.serve(good);
        // Counted before the next broadcast, so the wait ends on that check's own event.
        int checks = checks();
        Device.broadcast(new Intent(CHECKIN_COMPLETE));
        Device.waitFor("the next check", () -> checks() > checks);
        // Still status 7 and still one request: within the delay, a check does not download again.
        assertEquals(7, mPrefs.getInt("status", -1));
        assertEquals(1, mServer.requests().size());

        // A download asked for now (the TV screen's try-again) lifts the delay.
        Device.app().startService(new Intent(Device.app(), SystemUpdateService.class)
                .putExtra("download_now", true));
        waitForStatus(4);
        assertEquals(2, mServer.requests().size());
    }

    @Test
    public void theSecretCodeWipesTheCache() {
        // Sent to the receiver, as the system sends it (Robolectric leaves the data out of manifest
        // filters).
        Device.broadcast(new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://947322243"))
                .setClass(Device.app(), SystemUpdateService.SecretCodeReceiver.class));
        // Counted by DeviceRecovery, which setUp cleared.
        assertEquals(1, DeviceRecovery.cacheWipes());
    }

    @Test
    public void theScreenShowsTheStatusAndItsButtonDownloadsThenInstalls() {
        // No urgency: the user approves the download and the install.
        Device.settings("update_url", mServer.url());
        Device.broadcast(new Intent(CHECKIN_COMPLETE));
        // Without update_urgency the check stops at status 1 and offers the download.
        waitForStatus(1);
        Activity screen = Robolectric.buildActivity(SystemUpdateActivity.class,
                new Intent(Settings.ACTION_SYSTEM_UPDATE_SETTINGS)).setup().get();
        TextView status = screen.findViewById(R.id.status);
        Button button = screen.findViewById(R.id.action_button);
        assertEquals("Download", button.getText().toString());

        // Clicking approves the download, and the check runs through to status 4.
        button.performClick();
        waitForStatus(4);
        assertEquals("The update is ready to install.", status.getText().toString());
        assertEquals("Restart and install", button.getText().toString());
        // Restart and install starts a 10-second countdown.
        button.performClick();
        assertEquals("Restarting in 10 seconds", status.getText().toString());
        // The screen turning off during the countdown installs at once.
        Device.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitForInstall();
    }

    @Test
    public void theTvScreenShowsTheFragmentForEachStatusAndDrivesIt() {
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "com.google.android.canvas";
        shadowOf(Device.app().getPackageManager()).installPackage(launcher);
        // A package with the launcher's name makes SystemUpdateActivity hand off to the TV screen;
        // status 2 with progress 40 shows as 40%.
        mPrefs.edit().putInt("status", 2).putInt("download_progress", 40).commit();
        ActivityController<SystemUpdateActivity> handing =
                Robolectric.buildActivity(SystemUpdateActivity.class).setup();
        // The intent the phone screen started is reused to build the TV activity.
        Intent tv = shadowOf(handing.get()).getNextStartedActivity();
        handing.stop();
        // The phone screen is stopped and the started services cleared, so the checks below see
        // only what the TV screen starts.
        shadowOf(Device.app()).clearStartedServices();
        Activity screen = Robolectric.buildActivity(SystemUpdatePanoActivity.class, tv).setup().get();
        assertEquals("40%", text(screen, R.id.right_progress_text));

        // Each status write is picked up by the screen, which swaps in the matching fragment once
        // the main looper idles.
        mPrefs.edit().putInt("status", 3).putInt("verify_progress", 50).commit();
        assertEquals(50, ((ProgressBar) fragmentView(screen, OtaPanoSetupVerifying.class)
                .findViewById(R.id.progress)).getProgress());

        mPrefs.edit().putInt("status", 4).commit();
        fragmentView(screen, OtaPanoSetupUpdateReady.class);
        assertEquals("Restarting in 10 seconds", text(screen, R.id.action_text));
        // Letting the 10 seconds pass approves the install and starts the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(mPrefs.getBoolean("install_approved", false));
        assertEquals(SystemUpdateService.class.getName(),
                shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());

        mPrefs.edit().putInt("status", 6).commit();
        // The first choice in the unable-to-download list approves the download and asks for it at
        // once.
        ListView choices = (ListView) ((ViewGroup) fragmentView(screen,
                OtaPanoSetupUnableToDownload.class).findViewById(R.id.action)).getChildAt(0);
        choices.performItemClick(null, 0, 0);
        assertTrue(mPrefs.getBoolean("download_approved", false));
        assertTrue(shadowOf(Device.app()).getNextStartedService().getBooleanExtra("download_now", false));

        // Status 0 closes the screen.
        mPrefs.edit().putInt("status", 0).commit();
        assertTrue(screen.isFinishing());
    }

    /** The view of the fragment the screen shows, which must be of the given class. */
    private static View fragmentView(Activity screen, Class<?> fragment) {
        // Idles first, so the fragment swap caused by the last preference write has run.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = screen.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(fragment, shown.getClass());
        return shown.getView();
    }

    private static String text(Activity screen, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theInstallDialogInstallsWhenTheScreenTurnsOffDuringItsCountdown() {
        mPrefs.edit().putInt("status", 4).putString("url", mServer.url()).commit();
        Activity dialog = Robolectric.buildActivity(SystemUpdateInstallDialog.class).setup().get();
        Button now = dialog.findViewById(R.id.now);
        // Clicking starts the countdown and turns the button into Cancel.
        now.performClick();
        assertEquals("Cancel", now.getText().toString());
        // The screen turning off during the countdown approves the install and closes the dialog.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mPrefs.getBoolean("install_approved", false));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void theDownloadDialogStaysOnlyForAnOfferedDownloadAndStartsIt() {
        Device.settings("update_urgency", "5");
        // At status 4 there is nothing to download, so the dialog finishes at once; at status 1 it
        // stays, and its button approves and starts the download.
        mPrefs.edit().putInt("status", 4).commit();
        assertTrue(Robolectric.buildActivity(SystemUpdateDownloadDialog.class).setup().get()
                .isFinishing());
        mPrefs.edit().putInt("status", 1).commit();
        Activity dialog = Robolectric.buildActivity(SystemUpdateDownloadDialog.class).setup().get();
        assertFalse(dialog.isFinishing());
        dialog.findViewById(R.id.download_now).performClick();
        assertTrue(mPrefs.getBoolean("download_approved", false));
        assertTrue(shadowOf(Device.app()).getNextStartedService().getBooleanExtra("download_now", false));
    }

    @Test
    public void theCompleteDialogShowsTheInstallResult() {
        Activity dialog = Robolectric.buildActivity(CompleteDialog.class, new Intent()
                .putExtra("message", "Update <b>failed</b>")).setup().get();
        // The message extra is shown as HTML, so the bold tags do not appear in the text.
        assertEquals("Update failed", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.ok).performClick();
        assertTrue(dialog.isFinishing());
    }
}
