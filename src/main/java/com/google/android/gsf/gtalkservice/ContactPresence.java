/*
 * Writes instant-messaging presence rows for one account into the contacts provider's
 * StatusUpdates table. Single rows are built and inserted, and arrays of prebuilt rows are bulk
 * inserted. Presence is cleared by updating PRESENCE_STATUS to null on rows matched by protocol,
 * account and handle. All methods are static and share no state, and callers pass the
 * ContentResolver in on every call.
 */
package com.google.android.gsf.gtalkservice;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.StatusUpdates;
import android.util.Log;

public class ContactPresence {
    /**
     * Builds one row tagged with the Im.PROTOCOL_GOOGLE_TALK protocol. The account id is stored as
     * its decimal string, so account 42 becomes "42", the same form the removal methods bind in
     * their where arguments. The values can be inserted singly through updateContactPresence or
     * collected into an array for bulkUpdateContactPresences.
     */
    public static ContentValues buildContactPresenceValues(long accountId,
            String username, int presenceStatus, String statusText, int capability) {
        ContentValues presenceValues = new ContentValues();
        presenceValues.put(StatusUpdates.PROTOCOL,
                ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK);
        presenceValues.put(StatusUpdates.IM_HANDLE, username);
        presenceValues.put(StatusUpdates.IM_ACCOUNT, String.valueOf(accountId));

        presenceValues.put(StatusUpdates.PRESENCE_STATUS, presenceStatus);
        presenceValues.put(StatusUpdates.STATUS, statusText);

        int chatCapability = capability;
        presenceValues.put(StatusUpdates.CHAT_CAPABILITY, chatCapability);
        return presenceValues;
    }

    /**
     * Inserts one row per call. The debug check uses the "GTalkService/p" tag, while the message
     * itself is written under "GTalkService".
     */
    public static void updateContactPresence(ContentResolver resolver, long accountId,
            String username, int presenceStatus, String statusText, int capability) {
        if (Log.isLoggable("GTalkService/p", Log.DEBUG)) {
            log("updateContactPresence for " + username
                    + ", presence=" + presenceStatus + ", status=" + statusText);
        }

        ContentValues presenceValues = buildContactPresenceValues(accountId, username,
                presenceStatus, statusText, capability);
        Uri uri = StatusUpdates.CONTENT_URI;
        resolver.insert(uri, presenceValues);
    }

    /**
     * contentValues must not be null, since its length is read first. If bulkInsert reports fewer
     * rows than the array holds, say 7 of 10, a warning with "7/10" is logged and nothing is
     * retried.
     */
    public static void bulkUpdateContactPresences(ContentResolver resolver,
            ContentValues[] contentValues) {
        final int len = contentValues.length;
        long start = SystemClock.uptimeMillis();
        int nSuccess = resolver.bulkInsert(StatusUpdates.CONTENT_URI, contentValues);
        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            long end = SystemClock.uptimeMillis();
            log("bulkUpdateContactPresences, bulk insert for " + len
                    + ", took " + (end - start) + " ms");
        }
        if (nSuccess != len) {
            Log.w("GTalkService", "bulkUpdateContactPresences: success rate "
                    + nSuccess + "/" + len);
        }
    }

    /**
     * Clears presence for every handle on the account except username itself. The row count is
     * logged whatever the log level.
     */
    public static void removeAllContactsPresence(ContentResolver resolver,
            long accountId, String username) {
        String where = StatusUpdates.PROTOCOL + "=? AND "
                + StatusUpdates.IM_ACCOUNT + "=? AND "
                + StatusUpdates.IM_HANDLE + "!=?";
        int rows = setContactPresenceToNull(resolver, accountId, username, where);
        log("removeAllContactsPresence: account=" + accountId
                + ", set null presence for " + rows);
    }

    public static void removeContactPresenceFor(ContentResolver resolver,
            long accountId, String participant) {
        String where = StatusUpdates.PROTOCOL + "=? AND "
                + StatusUpdates.IM_ACCOUNT + "=? AND "
                + StatusUpdates.IM_HANDLE + "=?";
        int rows = setContactPresenceToNull(resolver, accountId, participant, where);

        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            log("removeContactPresenceFor: " + participant + ", updated " + rows);
        }

    }

    /**
     * The three where arguments bind in the order protocol, account, participant, so any where
     * clause passed in must place its three placeholders in that order. Returns the number of rows
     * the update changed.
     */
    private static int setContactPresenceToNull(ContentResolver resolver,
            long accountId, String participant, String where) {
        ContentValues values = new ContentValues();
        values.putNull(StatusUpdates.PRESENCE_STATUS);

        String[] whereArgs = new String[] {
                String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK),
                String.valueOf(accountId),
                participant
        };

        return resolver.update(StatusUpdates.CONTENT_URI, values, where, whereArgs);
    }

    private static void log(String msg) {
        Log.d("GTalkService", "[ContactPresence] " + msg);
    }
}
