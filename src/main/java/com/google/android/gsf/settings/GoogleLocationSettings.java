/*
 * Keeps the active location package prefix blacklist and whitelist in secure settings in step with
 * the location-for-services state. When location use is off, the master lists are copied over the
 * active ones; when it is on, both active lists are emptied. The broadcast listener reads the
 * state and calls copyPackagePrefixLists. getSecureSettingOrEmpty turns absent entries into empty
 * strings, so both branches can compare values with equals and length without null checks.
 */
package com.google.android.gsf.settings;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.gsf.UseLocationForServices;

public class GoogleLocationSettings {
    private static final String BLACKLIST_NAME = "locationPackagePrefixBlacklist";
    private static final String WHITELIST_NAME = "locationPackagePrefixWhitelist";
    private static final String MASTER_BLACKLIST_NAME = "masterLocationPackagePrefixBlacklist";
    private static final String MASTER_WHITELIST_NAME = "masterLocationPackagePrefixWhitelist";

    static void copyPackagePrefixLists(ContentResolver resolver, boolean useLocationForServices) {
        final String existingPackages =
                getSecureSettingOrEmpty(resolver, BLACKLIST_NAME);
        final String existingPackagesWhitelist =
                getSecureSettingOrEmpty(resolver, WHITELIST_NAME);
        // Each list is written only when it differs from its master. For example, master "com.a"
        // over an active "" writes "com.a", while two absent entries both read as "" and nothing
        // is written.
        if (!useLocationForServices) {
            // copy the blacklist and whitelist, if necessary
            final String masterPackages =
                    getSecureSettingOrEmpty(resolver, MASTER_BLACKLIST_NAME);
            final String masterPackagesWhitelist =
                    getSecureSettingOrEmpty(resolver, MASTER_WHITELIST_NAME);
            if (!masterPackages.equals(existingPackages)) {
                Settings.Secure.putString(resolver, BLACKLIST_NAME, masterPackages);
            }
            if (!masterPackagesWhitelist.equals(existingPackagesWhitelist)) {
                Settings.Secure.putString(resolver, WHITELIST_NAME, masterPackagesWhitelist);
            }
        } else {
            // clear the existing blacklist and whitelist
            if (existingPackages.length() != 0) {
                Settings.Secure.putString(resolver, BLACKLIST_NAME, "");
            }
            if (existingPackagesWhitelist.length() != 0) {
                Settings.Secure.putString(resolver, WHITELIST_NAME, "");
            }
        }
    }

    /** Return a setting or empty string if not present. */
    private static String getSecureSettingOrEmpty(ContentResolver resolver, String settingName) {
        String value = Settings.Secure.getString(resolver, settingName);
        return value == null ? "" : value;
    }

    /**
     * When the Google location preference changes, copies the master package prefix lists
     * or clears them, depending on the new setting.
     */
    public static class LocationSettingsChangedListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean useLocationForServices =
                    UseLocationForServices.getUseLocationForServices(context) == 1;
            final ContentResolver resolver = context.getContentResolver();
            copyPackagePrefixLists(resolver, useLocationForServices);
        }
    }
}
