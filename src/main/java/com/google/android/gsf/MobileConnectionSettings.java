package com.google.android.gsf;

/**
 * Settings of the device's connection to the mobile connection server.
 */
public class MobileConnectionSettings {
    /** The device id the chat login gives, made from the android id. */
    public static String getDeviceId(long androidId) {
        return "android-" + Long.toHexString(androidId);
    }
}
