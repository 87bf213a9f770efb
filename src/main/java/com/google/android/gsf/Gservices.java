/*
 * Static reads of the check-in's name/value settings from the Gservices provider. getString(cr,
 * key, defValue) does the one query, and the typed getters parse its result. They fall back to the
 * default when the setting is missing or does not parse. Nothing is cached, so every call queries
 * the provider again. getStringsByPrefix reads many settings at once through the prefix URI.
 */
package com.google.android.gsf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The name/value settings that the check-in delivers, read from {@code GservicesProvider}.
 */
public class Gservices {
    public static final Uri CONTENT_URI = Uri.parse("content://com.google.android.gsf.gservices");
    public static final Uri CONTENT_PREFIX_URI =
            Uri.parse("content://com.google.android.gsf.gservices/prefix");

    private static final Pattern TRUE_PATTERN =
            Pattern.compile("^(1|true|t|on|yes|y)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE_PATTERN =
            Pattern.compile("^(0|false|f|off|no|n)$", Pattern.CASE_INSENSITIVE);

    public static String getString(ContentResolver cr, String key) {
        return getString(cr, key, null);
    }

    public static String getString(ContentResolver cr, String key, String defValue) {
        // The key goes in the selection arguments with no selection; the value is read from column
        // 1 of the first row.
        Cursor cursor = cr.query(CONTENT_URI, null, null, new String[] { key }, null);
        if (cursor == null) {
            return defValue;
        }
        try {
            String value = cursor.moveToFirst() ? cursor.getString(1) : null;
            // A missing row and a stored null both give defValue.
            return value == null ? defValue : value;
        } finally {
            cursor.close();
        }
    }

    public static int getInt(ContentResolver cr, String key, int defValue) {
        String value = getString(cr, key);
        try {
            // E.g. "12" gives 12, while "12a" throws inside and gives defValue.
            return value == null ? defValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static long getLong(ContentResolver cr, String key, long defValue) {
        String value = getString(cr, key);
        try {
            return value == null ? defValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * Matching is whole-string and case-insensitive: "Yes" gives true, "OFF" gives false, and
     * "maybe" or "" gives defValue.
     */
    public static boolean getBoolean(ContentResolver cr, String key, boolean defValue) {
        String value = getString(cr, key);
        if (value == null) {
            return defValue;
        } else if (TRUE_PATTERN.matcher(value).matches()) {
            return true;
        } else if (FALSE_PATTERN.matcher(value).matches()) {
            return false;
        }
        return defValue;
    }

    /** Every setting whose name starts with one of the prefixes, by its full name. */
    public static Map<String, String> getStringsByPrefix(ContentResolver cr, String... prefixes) {
        // A TreeMap, so the names come back sorted; a repeated name keeps its last value.
        Map<String, String> values = new TreeMap<String, String>();
        // The prefixes travel as selection arguments; with no cursor the map stays empty.
        Cursor cursor = cr.query(CONTENT_PREFIX_URI, null, null, prefixes, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    values.put(cursor.getString(0), cursor.getString(1));
                }
            } finally {
                cursor.close();
            }
        }
        return values;
    }
}
