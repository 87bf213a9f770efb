/*
 * Reads and writes the chat provider's accounts, contacts, presence, group members, chats,
 * messages and etag tables through a ContentResolver, with one static method per operation and no
 * per-instance state. Most writes catch SQLException, log it under "GTalkService" and return 0,
 * null or false, so callers see failure as an empty result rather than an exception. Contact
 * lookups resolve a username plus account id to a row id that later calls (presence, status
 * message, chats) key on. Bulk roster deletes are split into batches by
 * applyDatabaseOperationOnRosterEntries, which fills in and runs a DatabaseOperationRunnable once
 * per batch.
 */
package com.google.android.gsf.gtalkservice;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gsf.TalkContract;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.util.StringUtils;

/**
 * This class contains helper functions for database read/write operations.
 */
public class DatabaseHelper {
    /**
     * Shared monitor held by addAccountIfNotExist across its query and its insert, so two threads
     * logging in the same username cannot both see no row and both insert one. No other method
     * takes it.
     */
    private static Object sAddAcccountLock = new Object();

    /**
     * Return accountId for the account when logged in. If the account does
     * not exist in the table, add the account.
     * @param resolver
     * @param providerId the chat provider the account belongs to
     * @param username
     * @return the account id, or 0 if the account could not be added
     */
    public static final long addAccountIfNotExist(ContentResolver resolver, long providerId,
            String username) {
        if (LogTag.sVerbose) log("addAccountIfNotExist: username=" + username);

        long accountId = 0;
        synchronized (sAddAcccountLock) {
            // Column 0 of ACCOUNT_PROJECTION is "_id"; if several rows share the username, the
            // "name ASC" order picks the first by name.
            Cursor cursor = resolver.query(TalkContract.Account.CONTENT_URI,
                    ACCOUNT_PROJECTION, "username=?",
                    new String[] { username },
                    "name ASC");
            // A null cursor leaves accountId at 0, which falls through to addAccount below just as
            // if no row had been found.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        accountId = cursor.getLong(0);

                        if (LogTag.sVerbose) {
                            log("addAccountIfNotExist: found account"
                                    + " for username=" + username
                                    + " accountId=" + accountId);
                        }
                    } 
                } finally {
                    cursor.close();
                }
            } else {
                logEmptyCursor("addAccountIfNotExist");
            }

            // Zero means either no matching row or a failed query; addAccount itself returns 0 on
            // failure, so callers still get 0 when nothing could be added.
            if (accountId == 0) {
                accountId = addAccount(resolver, providerId, username);
            }
        }
        return accountId;
    }

    /**
     * Add the account to the Talk table, using the username as the
     * account name.
     * @param resolver
     * @param username
     * @return the new account id, or 0 on failure
     */
    private static final long addAccount(ContentResolver resolver, long providerId,
            String username) {

        log("addAccount (in Talk db) username=" + username);

        long accountId = 0;
        ContentValues values = new ContentValues(1);
        // The account name is simply the username, so both columns hold the same value for
        // accounts created here.
        String accountName = username;
        values.put("name", accountName);
        values.put("username", username);
        values.put("provider", providerId);

        try {
            Uri result = resolver.insert(TalkContract.Account.CONTENT_URI, values);
            if (result != null) {
                // parseId reads the trailing numeric path segment of the returned row URI, e.g.
                // ".../7" gives 7.
                accountId = ContentUris.parseId(result);
            }
        } catch (SQLException e) {
            Log.e("GTalkService", "addAccount caught ", e);
        }

        return accountId;
    }

    /**
     * Returns the contact's row id, or 0 when there is no match or the query returned null;
     * rosterHasContact and getStatusMessage depend on 0 meaning "absent".
     */
    public static final long getIdForContact(ContentResolver resolver,
            String user, long accountId) {
        long retVal = 0;
        // The username is bound as an argument while the numeric account id is appended literally,
        // e.g. accountId 7 gives "username=? AND account=7".
        StringBuilder where = new StringBuilder("username");
        where.append("=? AND ").append("account");
        where.append('=').append(accountId);

        Cursor c = resolver.query(TalkContract.Contacts.CONTENT_URI_CONTACTS_BAREBONE,
                CONTACT_PROJECTION, where.toString(), new String[] {user}, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    retVal = c.getLong(0);
                }
            } finally {
                c.close();
            }
        } else {
            logEmptyCursor("getIdForContact");
        }

        return retVal;
    }

    /**
     * Caller owns the returned cursor, which may be null, and must close it; getNicknameForContact
     * reads column 1 ("nickname") of CONTACT_PROJECTION from it.
     */
    public static final Cursor getNicknameCursor(
            ContentResolver resolver, String user, long accountId) {
        StringBuilder where = new StringBuilder("username");
        where.append("=? AND ").append("account");
        where.append('=').append(accountId);

        return resolver.query(TalkContract.Contacts.CONTENT_URI_CONTACTS_BAREBONE,
                CONTACT_PROJECTION, where.toString(), new String[] {user}, null);
    }

    public static final String getNicknameForContact(ContentResolver resolver,
            String user, long accountId) {
        String retVal = null;
        Cursor c = getNicknameCursor(resolver, user, accountId);
        // With a null cursor retVal stays null and the fallback below supplies the name.
        if (c != null) try {
            if (c.moveToFirst()) {
                retVal = c.getString(1);
            }
        } finally {
            c.close();
        }
        // Default to the abbreviated address if we don't know better.
        if (TextUtils.isEmpty(retVal)) retVal = StringUtils.parseAbbrevAddress(user);
        return retVal;
    }

    /**
     * Unlike the two lookups above, both username and account id are bound as arguments here.
     * Returns column 2 ("type"), or 0 when no row matches or the cursor is null; a null cursor is
     * not logged.
     */
    public static final int getContactTypeForUser(ContentResolver resolver,
            String user, long accountId) {
        int retVal = 0;
        StringBuilder where = new StringBuilder("username");
        where.append("=? AND ").append("account");
        where.append("=?");

        Cursor c = resolver.query(TalkContract.Contacts.CONTENT_URI_CONTACTS_BAREBONE,
                CONTACT_PROJECTION,
                where.toString(), new String[]{user, String.valueOf(accountId)},
                null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    retVal = c.getInt(2);
                }
            } finally {
                c.close();
            }
        }

        return retVal;
    }

    public static final boolean rosterHasContact(ContentResolver resolver,
            String contact, long accountId) {
        // Relies on getIdForContact returning 0 for a missing contact and real row ids being
        // positive.
        return getIdForContact(resolver, contact, accountId) > 0;
    }
    
    /**
     * Inserts one contact row; returns the new row URI, or null when the insert throws
     * SQLException or the provider returns null.
     */
    public static Uri addContact(ContentResolver resolver, long accountId,
            long rosterId, String jabberId, String screenName, int status,
            int subscriptionStatus, int subscriptionType) {
        ContentValues cv = new ContentValues();
        cv.put("username", jabberId);
        cv.put("nickname", screenName);
        cv.put("account", accountId);
        cv.put("contactList", rosterId);
        cv.put("type", status);
        cv.put("subscriptionStatus", subscriptionStatus);
        cv.put("subscriptionType", subscriptionType);
        Uri uri = null;

        try {
            uri = resolver.insert(TalkContract.Contacts.CONTENT_URI, cv);
        } catch (SQLException e) {
            Log.e("GTalkService", "addContact caught ", e);
        }
        return uri;
    }

    /**
     * Updates the contact keyed by jabberId and account; username itself is not in the values
     * because it is part of the key. Returns the number of rows changed, 0 on SQLException.
     */
    public static int updateContact(ContentResolver resolver,
            long accountId, long rosterId, String jabberId,
            String screenName, int status, int subscriptionStatus,
            int subscriptionType) {
        ContentValues cv = new ContentValues();
        cv.put("nickname", screenName);
        cv.put("contactList", rosterId);
        cv.put("type", status);
        cv.put("subscriptionStatus", subscriptionStatus);
        cv.put("subscriptionType", subscriptionType);
        int count = 0;
        // The clause comes back with the username already escaped inline, which is why no
        // selection arguments are passed to update.
        String where = constructWhereClause(jabberId, accountId);
        
        try {
            count = resolver.update(TalkContract.Contacts.CONTENT_URI, cv,
                             where, null);
        } catch (SQLException e) {
            Log.e("GTalkService", "updateContact caught ", e);
        }
        return count;
    }

    /**
     * Returns the number of rows deleted. A null user makes constructWhereClause match on account
     * alone, so every contact of that account is deleted.
     */
    public static int deleteContact(ContentResolver resolver, long accountId,
            String user) {
        log("deleteContact: " + user + ", account=" + accountId);

        int count = 0;

        String where = constructWhereClause(user, accountId);

        try {
            count = resolver.delete(TalkContract.Contacts.CONTENT_URI,
                    where, null);
        } catch (SQLException e) {
            Log.e("GTalkService", "deleteContact caught ", e);
        }
        return count;
    }

    /**
     * Deletes the contacts named by the roster entries in batches of at most 100 usernames, one
     * provider delete per batch.
     */
    public static void deleteContacts(final ContentResolver resolver,
            final long accountId, final ArrayList<RosterEntry> rosterEntries) {
        DatabaseOperationRunnable deleteContactsOperationRunable =
            new DeleteContactsOperationRunable(resolver,
                    TalkContract.Contacts.CONTENT_URI, accountId, 100);
        applyDatabaseOperationOnRosterEntries(rosterEntries, deleteContactsOperationRunable);
    }

    /**
     * Batch delete used by deleteContacts: setSelection and setSelectionArgs must both be called
     * before run, which applyDatabaseOperationOnSubsetOfRosterEntries does for every batch.
     */
    static private class DeleteContactsOperationRunable implements DatabaseOperationRunnable {
        private ContentResolver mResolver;
        private Uri mContentUri;
        private long mAccountId;
        private int mMaxSelectionArgs;
        private String mSelection;
        private String[] mSelectionArgs;

        public DeleteContactsOperationRunable(ContentResolver resolver, Uri contentUri,
                long accountId, int maxSelectionArgs) {
            mResolver = resolver;
            mContentUri = contentUri;
            mAccountId = accountId;
            mMaxSelectionArgs = maxSelectionArgs;
        }

        public void setSelection(String selection) {
            mSelection = selection;
        }

        public void setSelectionArgs(String[] selectionArgs) {
            mSelectionArgs = selectionArgs;
        }

        /**
         * The batch selection is wrapped in parentheses so its ORs stay under the account test,
         * e.g. account 7 with two users gives "account='7' AND (username=? OR username=?)".
         */
        public void run() {
            StringBuilder where = new StringBuilder();
            where.append("account").append("='").append(mAccountId).append("' AND (").
                        append(mSelection).append(')');
            String selection = where.toString();
            try {
                if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                    DatabaseHelper.log("DeleteContactsOperationRunable.run: selection is " +
                            selection);
                    for (int i = 0; i < mSelectionArgs.length; i++) {
                        DatabaseHelper.log("  selectionArg[" + i + "]=" + mSelectionArgs[i]);
                    }
                }
                // Exceptions other than SQLException are not caught here and reach the batching
                // loop's caller.
                mResolver.delete(mContentUri, where.toString(), mSelectionArgs);
            } catch (SQLException e) {
                Log.e("GTalkService", "DeleteContactsOperationRunable.run caught ", e);
            }
        }

        public int getMaxSelectionArgs() {
            return mMaxSelectionArgs;
        }
    }

    /**
     * Contract for an operation applied to roster entries in batches: the driver reads
     * getMaxSelectionArgs once, then for each batch sets a selection of "?" placeholders and the
     * matching arguments, then calls run.
     */
    public static interface DatabaseOperationRunnable {
        public void setSelection(String selection);
        public void setSelectionArgs(String[] selectionArgs);
        public void run();
        public int getMaxSelectionArgs();
    }

    /**
     * Splits the entries into consecutive batches no larger than the runnable's limit. For 250
     * entries and a limit of 100 the batches are offset 0 count 100, offset 100 count 100, offset
     * 200 count 50. The limit must be positive, since a limit of 0 would give zero-size batches
     * and the loop would never finish.
     */
    public static void applyDatabaseOperationOnRosterEntries(
            final ArrayList<RosterEntry> rosterEntries,
            final DatabaseOperationRunnable databaseOperationRunnable) {
        int numEntries = rosterEntries.size();

        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            log("applyDatabaseOperationOnRosterEntries for "
                    + numEntries + " entries,, runnable="
                    + databaseOperationRunnable);
        }

        // An empty list returns before any runnable call, so run is never invoked with an empty
        // selection.
        if (numEntries == 0) {
            return;
        }

        int subsetStart = 0;

        final int maxSelectionArgs = databaseOperationRunnable.getMaxSelectionArgs();

        while (numEntries > 0) {
            int subsetEntries = numEntries > maxSelectionArgs ?
                    maxSelectionArgs : numEntries;

            applyDatabaseOperationOnSubsetOfRosterEntries(
                    databaseOperationRunnable,
                    rosterEntries,
                    subsetStart,
                    subsetEntries);

            subsetStart += subsetEntries;
            numEntries -= subsetEntries;
        }
    }

    /**
     * Builds one "username=?" term per entry joined by " OR ", with the matching user strings in
     * the same order. For count 3 at offset 100 the selection is "username=? OR username=? OR
     * username=?" and the arguments are the users of entries 100, 101 and 102. subsetCount must be
     * at least 1.
     */
    private static void applyDatabaseOperationOnSubsetOfRosterEntries(
            final DatabaseOperationRunnable databaseOperationRunnable,
            final ArrayList<RosterEntry> rosterEntries, int subsetStart, int subsetCount) {
        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            log("applyDatabaseOperationOnSubsetOfRosterEntries: offset="
                    + subsetStart
                    + ", count="
                    + subsetCount);
        }

        String[] selectionArgs = new String[subsetCount];

        StringBuilder where = new StringBuilder();

        // The loop adds every term but the last with a trailing " OR "; the last term is appended
        // separately below so the clause never ends in a dangling OR.
        if (subsetCount > 1) {
            for (int i = 0; i < subsetCount - 1; i++) {
                RosterEntry rosterEntry = rosterEntries.get(i + subsetStart);
                where.append("username").append("=?").append(" OR ");

                selectionArgs[i] = rosterEntry.getUser();
            }
        }

        RosterEntry rosterEntry = rosterEntries.get(subsetCount - 1 + subsetStart);
        where.append("username").append("=?");
        selectionArgs[subsetCount - 1] = rosterEntry.getUser();
        String selection = where.toString();

        databaseOperationRunnable.setSelection(selection);
        databaseOperationRunnable.setSelectionArgs(selectionArgs);
        databaseOperationRunnable.run();
    }

    /**
     * Stores the roster etag in the "etag" column of the account's ContactsEtag row.
     */
    public static void setRosterEtag(ContentResolver resolver,
            long accountId, String etag) {
        setEtag(resolver, "etag", accountId, etag);
    }

    /**
     * The account id is quoted as a string literal and the jabber id is escaped by
     * appendEscapedSQLString, which wraps it in single quotes and doubles any embedded quote. For
     * example, account 7 with user a'b gives "account='7' AND username='a''b'". A null jabber id
     * leaves only the account test.
     */
    private static String constructWhereClause(String jabberId, long accountId) {
        StringBuilder where = new StringBuilder();
        where.append("account").append("='").append(accountId)
             .append("'");
        if (jabberId != null) {
            where.append(" AND ").append("username")
                 .append("=");
            DatabaseUtils.appendEscapedSQLString(where, jabberId);
        }
        return where.toString();
    }

    /**
     * A null projection asks for all columns; the result is true as soon as one presence row
     * exists for the contact, and false on a null cursor.
     */
    public static boolean presenceHasUser(ContentResolver resolver, long contactId) {
        boolean userExists = false;
        StringBuilder where = new StringBuilder();
        where.append("contact_id").append("=")
             .append(contactId);
        Cursor c = resolver.query(TalkContract.Presence.CONTENT_URI, null, 
                where.toString(), null, null);
        if (c != null) {
            try {
                userExists = c.moveToFirst();
            } finally {
                c.close();
            }
        } else {
            logEmptyCursor("presenceHasUser");
        }

        return userExists;
    }

    /**
     * Update-then-insert: the row for rowId is updated first, and only when no row changed is a
     * new one inserted. contact_id is in the values so the inserted row carries it.
     */
    public static void setPresence(ContentResolver resolver, Uri presenceUri,
            long rowId, int presenceType) {
        ContentValues cv = new ContentValues();
        cv.put("contact_id", rowId);
        cv.put("mode", presenceType);

        try {
            int count = resolver.update(presenceUri, cv,
                    "contact_id=" + rowId, null);
            if (count < 1) {
                resolver.insert(presenceUri, cv);
            }
        } catch (SQLException e) {
            Log.e("GTalkService", "setPresence caught ", e);
        }
    }

    /**
     * Always inserts; whether this adds or replaces a row per account is decided by the provider,
     * not here.
     */
    public static void setAccountStatus(ContentResolver resolver, long accountId,
            int presenceStatus, int connStatus) {
        ContentValues cv = new ContentValues();
        Uri uri = TalkContract.AccountStatus.CONTENT_URI;

        cv.put("account", accountId);
        cv.put("presenceStatus", presenceStatus);
        cv.put("connStatus", connStatus);

        try {
            resolver.insert(uri, cv);
        } catch (SQLException e) {
            Log.e("GTalkService", "setAccountStatus caught ", e);
        }
    }

    /**
     * Remove all groupchat contacts of the given account.
     * @param accountId the current account id
     */
    static final void deleteGroupchatContacts(ContentResolver resolver,
            long accountId) {
        // Account id 0 is what addAccountIfNotExist returns on failure, so it is skipped instead
        // of being used in a delete.
        if (accountId != 0) {
            StringBuilder where = new StringBuilder("account");
            where.append('=').append(accountId);
            where.append(" AND ").append("type");
            where.append('=').append(2);

            try {
                int count = resolver.delete(TalkContract.Contacts.CONTENT_URI,
                        where.toString(), null);
                if (Log.isLoggable("GTalkService", Log.DEBUG))
                    log("deleteGroupchatContacts: acct=" + accountId + ", deleted " + count);
           } catch (SQLException e) {
               Log.e("GTalkService", "deleteGroupchatContacts caught ", e);
           }
        }
    }

    /**
     * Adds a member nickname to the group identified by contactId only if no member with that
     * nickname exists. Returns true when the insert was attempted, even if it then threw, and
     * false when the name was already present or the query returned null.
     */
    static final boolean insertGroupMember(ContentResolver resolver,
            long contactId, String who) {
        StringBuilder where = new StringBuilder("nickname");
        where.append("=?");
        String[] selectionArgs = new String[] {who};
        // The group is addressed by appending contactId to the URI, so the inserted values only
        // need the nickname.
        Uri push = ContentUris.withAppendedId(TalkContract.GroupMembers.CONTENT_URI,
                contactId);
        Cursor c = resolver.query(push, GROUP_MEMBERS_PROJECTION,
                where.toString(), selectionArgs, null);
        boolean doAdd = false;
        if (c == null) {
            logEmptyCursor("insertGroupMember");
        } else {
            try {
                doAdd = (c.getCount() == 0);
            } finally {
                c.close();
            }
        }

        if (doAdd) {
            ContentValues values = new ContentValues(2);
            values.put("nickname", who);

            try {
                resolver.insert(push, values);
            } catch (SQLException e) {
                Log.e("GTalkService", "insertGroupMember caught ", e);
            }
        }

        return doAdd;
    }

    /**
     * Returns true only when at least one member row was deleted; a SQLException also gives false.
     */
    static final boolean deleteGroupMember(ContentResolver resolver,
            long contactId, String who) {
        StringBuilder where = new StringBuilder("nickname");
        where.append("=?");
        String[] selectionArgs = new String[] { who };
        Uri push = ContentUris.withAppendedId(TalkContract.GroupMembers.CONTENT_URI,
                contactId);
        boolean doDel = true;
        try {
            int result = resolver.delete(push,
                    where.toString(), selectionArgs);
            doDel = result > 0;
        } catch (SQLException e) {
            Log.e("GTalkService", "deleteGroupMember caught ", e);
            doDel = false;
        }
        return doDel;
    }

    /**
     * Returns the nicknames of the group's members in cursor order, or an empty list when the
     * query returns null. The column index is looked up by name rather than assumed from the
     * projection order.
     */
    static final List<String> getGroupMemberList(ContentResolver resolver,
            long contactId) {
        Uri uri = ContentUris.withAppendedId(TalkContract.GroupMembers.CONTENT_URI,
                contactId);
        Cursor c = resolver.query(uri, GROUP_MEMBERS_PROJECTION,
                null, null, null);
        List<String> users = new ArrayList<String>();
        if (c == null) {
            logEmptyCursor("getGroupMemberList");
        } else {
            try {
                int col = c.getColumnIndex("nickname");
                while (c.moveToNext()) {
                    users.add(c.getString(col));
                }
            } finally {
                c.close();
            }
        }
        return users;
    }

    /**
     * Reads column 1 ("last_login_state") of the account row; any positive value counts as online,
     * while a missing row or null cursor gives false.
     */
    static boolean isAccountLastOnline(ContentResolver resolver,
            long accountId) {
        boolean lastOnline = false;
        StringBuilder where = new StringBuilder();
        where.append("_id").append("=").append(accountId);
        
        Cursor cursor = resolver.query(TalkContract.Account.CONTENT_URI, 
                ACCOUNT_PROJECTION, where.toString(), null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int lastState = cursor.getInt(1);
                    lastOnline = (lastState > 0);
                }
            } finally {
                cursor.close();
            }
        } else {
            logEmptyCursor("isAccountLastOnline");
        }

        return lastOnline;
    }

    /**
     * Sets the "otr" column on every contact matched by the caller's selection. selectionArgs must
     * be non-null when verbose logging is on, since it is iterated for the log.
     */
    static void updateOtrForContacts(
            ContentResolver resolver,
            int state, 
            String selection, String[] selectionArgs) {
        if (LogTag.sVerbose) {
            log("updateOtrForContacts:");
            log("    selection=" + selection);
            log("    selectionArgs:");
            for (String arg : selectionArgs) {
                log(arg);
            }
        }

        ContentValues values = new ContentValues(1);
        values.put("otr", state);

        try {
            int updated = resolver.update(TalkContract.Contacts.CONTENT_URI,
                    values, selection, selectionArgs);
            if (LogTag.sVerbose) {
                log("updateOtrForContacts for value="
                        + state + ", " + updated + " updated");
            }
        } catch (SQLException e) {
            Log.e("GTalkService", "updateOtrForContacts caught ", e);
        }
    }

    /**
     * True when the contact's "otr" value (column 1 of OTR_PROJECTION) is non-zero; false when the
     * contact is missing or the cursor is null.
     */
    static boolean isOffTheRecordWithContact(
            ContentResolver resolver,
            long accountId,
            String contact) {
        boolean offTheRecord = false;

        Cursor cursor = getOffTheRecordCursor(resolver, accountId, contact);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int offTheRecordSetting = cursor.getInt(1);
                    offTheRecord = (offTheRecordSetting != 0);
                }
            } finally {
                cursor.close();
            }
        }

        return offTheRecord;
    }

    /**
     * Caller owns the returned cursor and must close it; a null result is logged with the URI,
     * selection and both arguments before being returned.
     */
    static Cursor getOffTheRecordCursor(
            ContentResolver resolver,
            long accountId,
            String contact) {
        StringBuilder where = new StringBuilder();
        where.append("account").append("=?").append(" AND ").append("username").append("=?");

        String [] selectionArgs = new String[] { String.valueOf(accountId), contact };
        String selection = where.toString();

        Cursor cursor = resolver.query(TalkContract.Contacts.CONTENT_URI_CONTACTS_BAREBONE,
                OTR_PROJECTION,
                selection,
                selectionArgs,
                null);

        if (cursor == null) {
            Log.e("GTalkService", "getOffTheRecordCursor: query url = "
                    + TalkContract.Contacts.CONTENT_URI_CONTACTS_BAREBONE);
            Log.e("GTalkService", "    selection is " + selection);
            Log.e("GTalkService", "    selectionArg: [0] " + selectionArgs[0] +
                    ", [1] " + selectionArgs[1]);
        }

        return cursor;
    }

    public static void setOtrEtag(ContentResolver resolver, long accountId,
            String etag) {
        setEtag(resolver, "otr_etag", accountId, etag);
    }

    // Updates the etag row of the account, inserting it if no row was updated.
    private static void setEtag(ContentResolver resolver, String publicProjectionName,
            long accountId, String etag) {
        if (LogTag.sDebug) {
            log("update or insert " + publicProjectionName + " '" + etag + "' to db");
        }
        ContentValues values = new ContentValues(2);
        values.put(publicProjectionName, etag);
        values.put("account", accountId);
        try {
            int updated = resolver.update(TalkContract.ContactsEtag.CONTENT_URI, values,
                    "account=" + accountId, null);
            if (updated < 1) {
                resolver.insert(TalkContract.ContactsEtag.CONTENT_URI, values);
            }
        } catch (SQLException e) {
            Log.e("GTalkService", "setEtag caught ", e);
        }
    }

    /**
     * Deletes the chat addressed by the contact id in the URI; unlike most methods here, a
     * SQLException is not caught and reaches the caller.
     */
    public static void closeChatForContactId(ContentResolver resolver, long contactId) {
        Uri deleteChatUri = ContentUris.withAppendedId(TalkContract.Chats.CONTENT_URI, contactId);
        int result = resolver.delete(deleteChatUri, null, null);
        if (LogTag.sDebug) {
            log("closeChatForContactId, contact_id=" + contactId + ", result=" + result);
        }
    }

    /**
     * Deletes chats of one account, narrowed by the optional selection; null selection deletes
     * them all. Returns the deleted count, or 0 on SQLException.
     */
    static final int clearChatsForAccount(ContentResolver resolver, long accountId,
            String selection, String[] selectionArgs) {
        int result = 0;

        Uri deleteChatsUri = ContentUris.withAppendedId(
                TalkContract.Chats.CONTENT_URI_BY_ACCOUNT, accountId);

        try {
            result = resolver.delete(deleteChatsUri, selection, selectionArgs);
            if (Log.isLoggable("GTalkService", Log.DEBUG))
                log("clearChatsForAccount: uri=" + deleteChatsUri + ", deleted " + result);
        } catch (SQLException e) {
            Log.e("GTalkService", "clearChatsForAccount caught ", e);
        }

        return result;
    }
    
    /**
     * Removes group chat data in three steps: group chat messages for the account, chats flagged
     * groupchat=1, then type 2 contacts through deleteGroupchatContacts. The first delete is not
     * wrapped in a try, so a SQLException there stops the later steps.
     */
    public final static void removeOldGroupchatsFromDb(ContentResolver resolver,
            long accountId) {
        if (LogTag.sDebug) log("removeOldGroupchatsFromDb");

        StringBuilder where = new StringBuilder();
        where.append("is_muc").append("=1");
        Uri uri = TalkContract.Messages.getContentUriByAccount(accountId);

        resolver.delete(uri, where.toString(), null);

        where.delete(0, where.length());
        where.append("groupchat").append("=1");

        clearChatsForAccount(resolver, accountId, where.toString(), null);

        deleteGroupchatContacts(resolver, accountId);
    }

    /**
     * Returns only the count of deleted chats; the group chat contacts deleted afterwards are not
     * counted.
     */
    public final static int clearAllChats(ContentResolver resolver, long accountId) {
        int result = clearChatsForAccount(resolver, accountId, null, null);
        deleteGroupchatContacts(resolver, accountId);
        return result;
    }

    public static final int pruneChats(ContentResolver resolver,
            long accountId,
            long expire,
            long expireHard,
            long expireForChatsOnOtherClient,
            boolean closeChatIfTimeStampIsZero,
            boolean respectUnreadStatus) {
        // Expiration times are absolute timestamps compared against "last_message_date".
        // When closeChatIfTimeStampIsZero is true, close chats with "last_message_date" as zero.
        // When set "respectUnreadStatus" true, We will not delete chats
        // with unread messages in it.
        int result = 0;

            // The temp contacts are deleted first because their ids are found by a subquery on the
            // chats table, and those chat rows are removed by the second delete. This first pass
            // always requires no unread message, not local and older than expire; it ignores
            // expireHard, the other-client limit and the zero-date option.
            try {
                StringBuilder where = new StringBuilder();

                // Delete temp contacts in chats that are about to be removed.
                where.append("_id").append(" in (select ").append("contact_id");

                where.append(" from chats where (").append("groupchat").append("=1");
                where.append(" AND ").append("last_unread_message").append(" is NULL");
                where.append(" AND ").append("local").append("=0");
                where.append(" AND ").append("last_message_date").append("<").append(expire).append("))");

                String selection = where.toString();
                int deletedContacts = resolver.delete(TalkContract.Contacts.CONTENT_URI,
                        selection,
                        null);
                if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                    log("pruneChats: delete temp contacts, selection="
                            + selection + ", result=" + deletedContacts);
                }

                where.delete(0, where.length());


                // This test sits outside the local=0 group, so with the flag set, chats with a
                // zero date are closed even when local.
                if (closeChatIfTimeStampIsZero) {
                    where.append("last_message_date").append("=0").append(" OR ");
                }
                where.append("(");
                // Don't prune local chats
                where.append("local").append("=0").append(" AND (");
                where.append("last_message_date").append("<").append(expireHard);
                where.append(" OR (");
                if (respectUnreadStatus) {
                    where.append("last_unread_message").append(" is NULL AND ");
                }
                where.append("last_message_date").append("<").append(expire);
                where.append(") OR (");
                where.append("otherClient").append("=1").append(" AND ");
                where.append("last_message_date").append("<")
                     .append(expireForChatsOnOtherClient);
                where.append(")))");

                // With the zero-date flag and respectUnreadStatus both set, expireHard 500, expire
                // 1000 and the other-client limit 2000, the selection is "last_message_date=0 OR
                // (local=0 AND (last_message_date<500 OR (last_unread_message is NULL AND
                // last_message_date<1000) OR (otherClient=1 AND last_message_date<2000)))".
                selection = where.toString();
                Uri uriChatsByAccount = ContentUris.withAppendedId(
                        TalkContract.Chats.CONTENT_URI_BY_ACCOUNT, accountId);
                // The return value counts deleted chats only; deleted contacts are logged but not
                // returned.
                result = resolver.delete(uriChatsByAccount, selection, null);
                if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                    log("pruneChats: delete " + uriChatsByAccount
                            + ", selection is " + selection + ", result=" + result);
                }
           } catch (SQLException e) {
               Log.e("GTalkService", "pruneChats caught ", e);
           }

        return result;
    }

    /**
     * Two lookups: the sender's contact id, then the "status" column of its presence row. Returns
     * null when the contact is unknown, no presence row exists, or the cursor is null.
     */
    public static String getStatusMessage(ContentResolver resolver, long accountId, String from) {
        String statusMsg = null;
        long contactId = getIdForContact(resolver, from, accountId);

        if (contactId != 0) {
            StringBuilder where = new StringBuilder();
            where.append("contact_id").append("=").append(contactId);

            Cursor c = resolver.query(TalkContract.Presence.CONTENT_URI, STATUS_MESSAGE_PROJECTION, 
                    where.toString(), null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        statusMsg = c.getString(0);
                    }
                } finally {
                    c.close();
                }
            }
        }

        return statusMsg;
    }

    private static final void log(String s) {
        Log.d("GTalkService", "[DbHelper] " + s);
    }

    /**
     * Called where a query returned null instead of a cursor; the method name identifies which
     * lookup failed.
     */
    private static final void logEmptyCursor(String method) {
        Log.e("GTalkService", "[DbHelper] "
                + method + ": empty cursor, possibly low memory");
    }

    /**
     * Column order matters: callers read by index, with 0 as "_id", 1 as "nickname" and 2 as
     * "type".
     */
    private final static String[] CONTACT_PROJECTION =
        new String[] { "_id", "nickname", "type" };

    /**
     * addAccountIfNotExist reads index 0 ("_id"), and isAccountLastOnline reads index 1
     * ("last_login_state").
     */
    private final static String[] ACCOUNT_PROJECTION =
        new String[] { "_id", "last_login_state" };

    /**
     * isOffTheRecordWithContact reads index 1 ("otr") from cursors built with this projection.
     */
    public final static String[] OTR_PROJECTION =
        new String[] { "username", "otr" };

    private final static String[] GROUP_MEMBERS_PROJECTION =
        new String[] { "groupId", "nickname"};

    private final static String[] STATUS_MESSAGE_PROJECTION =
        new String[] { "status" };
}
