/*
 * Checks how the settings provider's two update URIs change the store, and how the Gservices
 * getters parse values or fall back to the caller's default.
 */
package com.google.android.gsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.google.android.gsf.gservices.GservicesProvider;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GservicesTest {
    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Takes names and values in alternating order, so an odd count would read past the array. A
     * null value is put as it is.
     */
    private void update(android.net.Uri uri, String... namesAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        mResolver.update(uri, values, null, null);
    }

    @Test
    public void fullReplaceThenDiffThenDefaults() {
        update(GservicesProvider.UPDATE_MAIN_URI, "checkin_interval", "600",
                "gtalk:a", "1", "gtalk:b", "2", "http_stats", "yes", "old", "x");
        assertEquals(600, Gservices.getLong(mResolver, "checkin_interval", 43200));
        assertTrue(Gservices.getBoolean(mResolver, "http_stats", false));
        Map<String, String> byPrefix = Gservices.getStringsByPrefix(mResolver, "gtalk:");
        assertEquals("{gtalk:a=1, gtalk:b=2}", byPrefix.toString());

        // UPDATE_MAIN_URI replaces the whole store, so keys left out here, such as old and
        // gtalk:b, disappear.
        update(GservicesProvider.UPDATE_MAIN_URI, "checkin_interval", "900", "gtalk:a", "3");
        assertNull(Gservices.getString(mResolver, "old"));
        assertEquals("{gtalk:a=3}", Gservices.getStringsByPrefix(mResolver, "gtalk:").toString());

        // The diff URI changes only the keys it is given. A null value deletes checkin_interval,
        // so its default comes back, while gtalk:a keeps 3.
        update(GservicesProvider.UPDATE_MAIN_DIFF_URI, "checkin_interval", null, "http_stats", "off");
        assertEquals(43200, Gservices.getLong(mResolver, "checkin_interval", 43200));
        // The default true is not used here, so off must parse as false.
        assertFalse(Gservices.getBoolean(mResolver, "http_stats", true));
        assertEquals("3", Gservices.getString(mResolver, "gtalk:a", "d"));
    }

    @Test
    public void malformedValuesGiveTheCallersDefault() {
        // Values that cannot parse as an int or a boolean give the passed default, as an absent
        // key does.
        update(GservicesProvider.UPDATE_MAIN_URI, "update_urgency", "soon", "use_test_gaia", "maybe");
        assertEquals(3, Gservices.getInt(mResolver, "update_urgency", 3));
        assertTrue(Gservices.getBoolean(mResolver, "use_test_gaia", true));
        assertEquals("dflt", Gservices.getString(mResolver, "preset_login", "dflt"));
    }
}
