package com.google.android.gsf;

import android.content.Intent;
import android.net.ConnectivityManager;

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

        Device.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        say("settings store", Gservices.getStringsByPrefix(Device.app().getContentResolver(), "")
                .size() + " settings");
    }

    private static void say(String part, String what) {
        System.out.println("[start] " + part + ": " + what);
    }
}
