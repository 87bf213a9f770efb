/*
 * Resolves device identifiers from settings stores. getAndroidId prefers the Gservices value and
 * falls back to a locally stored file. getLoggingId normalises the stored logging id to "0" and
 * returns zero.
 */
package com.google.android.gsf.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.google.android.gsf.GoogleSettingsContract;
import com.google.android.gsf.Gservices;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class IdUtils {

    private static final String ANDROID_ID_KEY = "android_id";
    private static final String PRE_FROYO_ANDROID_ID_FILE = "pre_froyo_aid";
    private static final String LOGGING_ID_KEY = "logging_id2";

    public static long getAndroidId(Context context) {
        long androidId = Gservices.getLong(context.getContentResolver(), ANDROID_ID_KEY, 0);
        // Zero is also the Gservices default, so an explicit 0 stored there triggers the fallback
        // as well.
        if (androidId == 0) {
            // No android id in Gservices, fall back to the one stored in the pre-froyo file.
            try {
                DataInputStream in =
                        new DataInputStream(context.openFileInput(PRE_FROYO_ANDROID_ID_FILE));
                try {
                    // Reads the first eight bytes as a big-endian long. A shorter file raises
                    // EOFException, which the IOException branch logs while the id stays 0.
                    androidId = in.readLong();
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException ignore) {
                // nevermind
            } catch (IOException e) {
                Log.w("GoogleSettingsUtils", "error reading pre-froyo android id file", e);
            }
            Log.v("GoogleSettingsUtils", "pre-froyo android id is " + androidId);
        }
        return androidId;
    }

    public static long getLoggingId(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String value = GoogleSettingsContract.Partner.getString(resolver, LOGGING_ID_KEY);
        // A null result also differs from "0", so a missing entry gets written too.
        if (!"0".equals(value)) {
            // Reset the stored logging id; the logging id is always reported as 0.
            GoogleSettingsContract.Partner.putString(resolver, LOGGING_ID_KEY, "0");
        }
        return 0;
    }
}
