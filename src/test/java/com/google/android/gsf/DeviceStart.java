package com.google.android.gsf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.android.gsf.checkin.CheckinServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under its host: the stand-in servers come up on 127.0.0.1, the settings point
 * the app at them, and the device boots, delivering BOOT_COMPLETED and a connectivity change to
 * the receivers the manifest declares. Each part then says what it did.
 * Run it with {@code mvn test -Dtest=DeviceStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStart {

    @Test
    public void boot() throws Exception {
        // The stand-in servers, and the settings that point the app at them.
        Device.settings("device_start", "1");
        // check-in: its stand-in, which hands the settings it is given (checkin.setting(name,
        // value)) to the device, and the rule that sends the app's check-ins there. On SDK 35
        // background data is always allowed; Robolectric's default says otherwise.
        CheckinServer checkin = new CheckinServer().start();
        Device.settings(checkin.urlRule());
        shadowOf(Device.app().getSystemService(ConnectivityManager.class))
                .setBackgroundDataSetting(true);

        Device.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.waitFor("check-in", () -> shadowOf(Device.app()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.google.android.checkin.CHECKIN_COMPLETE".equals(i.getAction())));
        say("check-in", checkin.requests().size() + " check-in(s) at " + checkin.url()
                + ", android_id " + Gservices.getString(Device.app().getContentResolver(), "android_id"));

        say("settings store", Gservices.getStringsByPrefix(Device.app().getContentResolver(), "")
                .size() + " settings");
    }

    private static void say(String part, String what) {
        System.out.println("[start] " + part + ": " + what);
    }
}
