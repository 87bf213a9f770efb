/*
 * Names the Google settings provider and its partner table. Partner reads one value by name
 * through a query and writes one through the inherited NameValueTable helper.
 */
package com.google.android.gsf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

/**
 * The Google settings tables, kept by {@code settings.GoogleSettingsProvider}.
 */
public final class GoogleSettingsContract {
    public static final String AUTHORITY = "com.google.android.gsf.settings";

    private GoogleSettingsContract() {
    }

    /** The partner name/value settings. */
    public static final class Partner extends Settings.NameValueTable {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/partner");

        /** The value of the setting, or null if it is not set. */
        public static String getString(ContentResolver resolver, String name) {
            // The name is a bound selection argument; only the value column is asked for, and only
            // the first matching row is used.
            Cursor cursor = resolver.query(CONTENT_URI, new String[] { VALUE }, NAME + "=?",
                    new String[] { name }, null);
            // No cursor, such as when the provider is absent, reads as unset.
            if (cursor == null) {
                return null;
            }
            try {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }

        public static boolean putString(ContentResolver resolver, String name, String value) {
            // Delegates to the inherited NameValueTable.putString, which inserts a name/value row
            // at the partner URI.
            return putString(resolver, CONTENT_URI, name, value);
        }
    }
}
