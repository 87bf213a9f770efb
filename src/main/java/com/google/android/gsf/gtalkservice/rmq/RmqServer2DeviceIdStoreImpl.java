/*
 * Persists the last RMQ id received from the server as a row in the account-settings provider,
 * keyed by name and stored as a decimal string. The getter reads the value column of that row and
 * parses the first match. It falls back to 0 when the cursor is null, empty or holds text that
 * does not parse. The setter inserts a name/value pair, so whether a repeated set replaces the old
 * row depends on the provider.
 */
package com.google.android.gsf.gtalkservice.rmq;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.google.android.gsf.TalkContract;

/** Implementation of the RmqServer2DeviceIdStore interface that sits on top
 *  of a provider for persistence.
 */
public class RmqServer2DeviceIdStoreImpl implements
        RmqServer2DeviceIdStore {

    private String []SETTING_PROJECTION = {
            "value"
    };
    /**
     * The literal name must match the one written by setLastReceivedRmqIdFromServer, or the getter
     * never finds the row.
     */
    private String SETTING_SELECTION =
            "name = 'last_rmq_rec'";
    private ContentResolver mResolver;

    public RmqServer2DeviceIdStoreImpl(ContentResolver resolver) {
        mResolver = resolver;
    }

    public long getLastReceivedRmqIdFromServer() {
        // 0 is returned on every failure path, so it cannot be told apart from a stored id of 0.
        long retVal = 0;

        Cursor cursor = mResolver.query(
                TalkContract.AccountSettings.CONTENT_URI, SETTING_PROJECTION,
                SETTING_SELECTION, null, null);

        if (cursor != null) {
            try {
                // Only the first matching row is read; any further rows are ignored.
                if (cursor.moveToFirst()) {
                    int valueIdx = cursor.getColumnIndexOrThrow("value");
                    String settingValue = cursor.getString(valueIdx);
                    try {
                        // "12345" parses to 12345. A null value or "abc" throws
                        // NumberFormatException, which is logged here, leaving the result at 0.
                        retVal = Long.parseLong(settingValue);
                    } catch (NumberFormatException e) {
                        Log.e("GTalkService", "getLastReceivedRmqIdFromServer caught " + e);
                    }
                }
            } finally {
                // Closing in finally also covers getColumnIndexOrThrow throwing when the column is
                // absent.
                cursor.close();
            }
        } else {
            logEmptyCursor("getLastReceivedRmqIdFromServer");
        }
        return retVal;
    }

    public void setLastReceivedRmqIdFromServer(long id) {
        ContentValues values = new ContentValues();
        values.put("name", "last_rmq_rec");
        // The id is stored as text, for example 42 becomes "42", which the getter parses back with
        // Long.parseLong.
        values.put("value", Long.toString(id));
        mResolver.insert(TalkContract.AccountSettings.CONTENT_URI, values);
    }

    private void logEmptyCursor(String function) {
        Log.e("GTalkService",
              "[RmqServer2DeviceIdStoreImpl] " + function
                      + ": empty cursor, possibly low memory");
    }
}
