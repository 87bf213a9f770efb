/*
 * A URI is routed through MATCHER, whose match code is an index into ROUTES; the route gives the
 * table and a WHERE fragment whose "?" marks take the path segments after the first. query, update
 * and delete join that fragment to the caller's selection and put the path values ahead of the
 * caller's arguments. insert writes the path values into the new row, links messages, chats and
 * presence to a contact, and upserts the tables with a natural key. Each write notifies the
 * content URI plus the table name, the same URI that query sets on its cursors.
 */
package com.google.android.gsf.talk;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gsf.TalkContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves {@link TalkContract} from one SQLite database. Each URI names a table and, through its
 * path, the rows of it ("column=value" terms); the selections the callers give are plain SQL over
 * those tables. Inserts into chats, presence, account status, settings and avatars replace the
 * row of the same key.
 */
public class TalkProvider extends ContentProvider {
    /** Path, table, and the terms its path values fill in ("?" in path order). */
    private static final String[][] ROUTES = {
        { "accounts", "accounts", null },
        { "accounts/#", "accounts", "_id=?" },
        { "accountStatus", "accountStatus", null },
        { "accountSettings", "accountSettings", null },
        { "providerSettings", "providerSettings", null },
        { "providers", "providers", null },
        { "contacts", "contacts", null },
        { "contactsBarebone", "contacts", null },
        { "contactsEtag", "contactsEtag", null },
        { "presence", "presence", null },
        { "presenceByAccount/#", "presence",
                "contact_id in (select _id from contacts where account=?)" },
        { "chats", "chats", null },
        { "chats/#", "chats", "contact_id=?" },
        { "chatsByAccount/#", "chats",
                "contact_id in (select _id from contacts where account=?)" },
        { "messages", "messages", "otr=0" },
        { "messagesByAccount/#", "messages", "otr=0 AND account=?" },
        { "messagesByThreadId/#", "messages", "otr=0 AND thread_id=?" },
        { "messagesByThreadId/#/#", "messages", "otr=0 AND thread_id=? AND _id=?" },
        { "messagesByAcctAndContact/#/*", "messages", "otr=0 AND account=? AND contact=?" },
        { "messagesByAcctAndContact/#/*/#", "messages",
                "otr=0 AND account=? AND contact=? AND _id=?" },
        { "otrMessages", "messages", "otr=1" },
        { "otrMessagesByThreadId/#", "messages", "otr=1 AND thread_id=?" },
        { "otrMessagesByThreadId/#/#", "messages", "otr=1 AND thread_id=? AND _id=?" },
        { "otrMessagesByAcctAndContact/#/*", "messages", "otr=1 AND account=? AND contact=?" },
        { "otrMessagesByAcctAndContact/#/*/#", "messages",
                "otr=1 AND account=? AND contact=? AND _id=?" },
        { "groupMembers/#", "groupMembers", "groupId=?" },
        { "avatarsBy/#", "avatars", "account=?" },
        { "s2dIds", "s2dIds", null },
        { "outgoingRmqMessages", "outgoingRmqMessages", null },
    };

    /**
     * NO_MATCH is a negative code, which route() treats as an unknown URI.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (int i = 0; i < ROUTES.length; i++) {
            // "#" in a path matches a numeric segment and "*" matches any one segment. The match
            // code is the row's index, so the position of a route in ROUTES is its code.
            MATCHER.addURI(TalkContract.AUTHORITY, ROUTES[i][0], i);
        }
    }

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // The database opens lazily, on the first getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new SQLiteOpenHelper(getContext(), "talk.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE providers (_id INTEGER PRIMARY KEY, name TEXT)");
                // Seeds the one provider row; in the new, empty table it gets _id 1.
                db.execSQL("INSERT INTO providers (name) VALUES (?)", new Object[] { "GTalk" });
                db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, name TEXT,"
                        + " username TEXT, pw TEXT, provider INTEGER,"
                        + " last_login_state INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE accountStatus (account INTEGER PRIMARY KEY,"
                        + " presenceStatus INTEGER, connStatus INTEGER)");
                db.execSQL("CREATE TABLE accountSettings (_id INTEGER PRIMARY KEY,"
                        + " account INTEGER DEFAULT 0, name TEXT, value TEXT)");
                db.execSQL("CREATE TABLE providerSettings (_id INTEGER PRIMARY KEY, name TEXT,"
                        + " value TEXT)");
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, account INTEGER,"
                        + " username TEXT, nickname TEXT, type INTEGER DEFAULT 0,"
                        + " subscriptionStatus INTEGER DEFAULT 0,"
                        + " subscriptionType INTEGER DEFAULT 0, qc INTEGER DEFAULT 0,"
                        + " rejected INTEGER DEFAULT 0, contactList INTEGER,"
                        + " otr INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE contactsEtag (_id INTEGER PRIMARY KEY,"
                        + " account INTEGER, etag TEXT, otr_etag TEXT)");
                db.execSQL("CREATE TABLE presence (contact_id INTEGER PRIMARY KEY,"
                        + " mode INTEGER, status TEXT, priority INTEGER, client_type INTEGER,"
                        + " cap INTEGER)");
                db.execSQL("CREATE TABLE chats (contact_id INTEGER PRIMARY KEY,"
                        + " jid_resource TEXT, groupchat INTEGER, last_message_date INTEGER,"
                        + " last_unread_message TEXT, local INTEGER DEFAULT 0,"
                        + " otherClient INTEGER DEFAULT 0, unsent_composed_message TEXT)");
                // UNIQUE (account, packet_id) makes a plain insert of a packet id already stored
                // for that account fail, so insert returns null. Rows whose packet_id is NULL
                // never clash, because SQLite treats NULLs as distinct.
                db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY, otr INTEGER,"
                        + " account INTEGER, contact TEXT, thread_id INTEGER, nickname TEXT,"
                        + " body TEXT, type INTEGER, date INTEGER, real_date INTEGER,"
                        + " show_ts INTEGER DEFAULT 0, packet_id TEXT, consolidation_key INTEGER,"
                        + " is_muc INTEGER DEFAULT 0, err_code INTEGER, err_msg TEXT,"
                        + " UNIQUE (account, packet_id))");
                db.execSQL("CREATE TABLE groupMembers (_id INTEGER PRIMARY KEY,"
                        + " groupId INTEGER, nickname TEXT)");
                db.execSQL("CREATE TABLE avatars (_id INTEGER PRIMARY KEY, account INTEGER,"
                        + " contact TEXT, data BLOB, hash TEXT)");
                db.execSQL("CREATE TABLE s2dIds (_id INTEGER PRIMARY KEY, rmq_id TEXT)");
                // The composite key means outgoing rows are told apart by account and rmq_id
                // together.
                db.execSQL("CREATE TABLE outgoingRmqMessages (account INTEGER, rmq_id INTEGER,"
                        + " type INTEGER, data BLOB, PRIMARY KEY (account, rmq_id))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String[] route(Uri uri) {
        int match = MATCHER.match(uri);
        // Any URI outside ROUTES fails here, before the database is touched.
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return ROUTES[match];
    }

    /** The route's terms and the caller's selection, both required. */
    private static String where(String[] route, String selection) {
        // Without route terms, the caller's selection is used alone, and null means all rows.
        if (route[2] == null) {
            return selection;
        }
        // The parentheses keep an OR in the caller's selection inside its own group. For example,
        // "otr=0" and "a=1 OR b=2" become "otr=0 AND (a=1 OR b=2)". The route's "?" marks come
        // first, which matches the order args() builds.
        return TextUtils.isEmpty(selection) ? route[2] : route[2] + " AND (" + selection + ")";
    }

    /** The path values after the first segment, then the caller's arguments. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        // For messagesByThreadId/5/9 the segments are [messagesByThreadId, 5, 9]; dropping the
        // first leaves ["5", "9"], one for each "?" of its route.
        List<String> args = new ArrayList<String>(uri.getPathSegments());
        args.remove(0);
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                args.add(arg);
            }
        }
        return args.toArray(new String[args.size()]);
    }

    private void notifyChange(String table) {
        // The URI names the table, not the route, so a change made through otrMessages or chats/7
        // reaches observers of messages or chats.
        getContext().getContentResolver().notifyChange(
                Uri.withAppendedPath(TalkContract.CONTENT_URI, table), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] route = route(uri);
        Cursor c = mOpenHelper.getReadableDatabase().query(route[1], projection,
                where(route, selection), args(uri, selectionArgs), null, null, sortOrder);
        // Same table URI that notifyChange uses, so the cursor sees writes made through any route
        // of its table.
        c.setNotificationUri(getContext().getContentResolver(),
                Uri.withAppendedPath(TalkContract.CONTENT_URI, route[1]));
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] route = route(uri);
        int count = mOpenHelper.getWritableDatabase().update(route[1], values,
                where(route, selection), args(uri, selectionArgs));
        // Observers are notified even when no row matched and count is 0.
        notifyChange(route[1]);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] route = route(uri);
        int count = mOpenHelper.getWritableDatabase().delete(route[1],
                where(route, selection), args(uri, selectionArgs));
        // As in update, the notification does not depend on how many rows were deleted.
        notifyChange(route[1]);
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        String[] route = route(uri);
        String table = route[1];
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Working on a copy keeps the added path columns and link columns out of the caller's
        // ContentValues.
        ContentValues values = new ContentValues(initialValues);
        if (route[2] != null) {
            // The row takes the values its path names, e.g. messagesByAcctAndContact/3/a@b
            // gives otr=0, account=3 and contact=a@b.
            String[] pathValues = args(uri, null);
            int i = 0;
            // Each term is split on "=", and the column is the word after the last space. For
            // presenceByAccount/4, the term "contact_id in (select _id from contacts where
            // account=?)" gives column account and value "?)"; once ")" is removed the value is
            // "?", so the row gets account=4. A literal such as otr=0 is stored as is.
            for (String term : route[2].split(" AND ")) {
                String[] pair = term.split("=");
                String column = pair[0].substring(pair[0].lastIndexOf(' ') + 1);
                String value = pair[1].replace(")", "");
                // i advances only on "?", so path values are used in path order.
                values.put(column, "?".equals(value) ? pathValues[i++] : value);
            }
        }
        long id;
        switch (table) {
            case "messages":
                // The thread_id is a contact _id. When that contact exists, its account and
                // username overwrite account and contact; when it does not, the values stay as
                // given.
                if (values.containsKey("thread_id")) {
                    Cursor c = db.query("contacts", new String[] { "account", "username" },
                            "_id=?", new String[] { values.getAsString("thread_id") },
                            null, null, null);
                    try {
                        if (c.moveToFirst()) {
                            values.put("account", c.getLong(0));
                            values.put("contact", c.getString(1));
                        }
                    } finally {
                        c.close();
                    }
                } else {
                    // Without a thread_id, the thread is the contact with this account and
                    // username, or 0 if none matches.
                    values.put("thread_id", contactId(db, values.getAsString("account"),
                            values.getAsString("contact")));
                }
                id = db.insert(table, null, values);
                break;
            case "chats":
            case "presence":
                // chats and presence are keyed by contact_id alone. account and username only find
                // the contact, and are removed because neither table has those columns.
                if (!values.containsKey("contact_id")) {
                    long contactId = contactId(db, values.getAsString("account"),
                            values.getAsString("username"));
                    if (contactId == 0) {
                        // No matching contact: nothing is written and no observer is notified.
                        return null;
                    }
                    values.remove("account");
                    values.remove("username");
                    values.put("contact_id", contactId);
                }
                // contact_id is the INTEGER PRIMARY KEY, so the rowid upsert returns equals the
                // contact id.
                id = upsert(db, table, values, "contact_id");
                break;
            case "accountStatus":
                id = upsert(db, table, values, "account");
                break;
            case "accountSettings":
                // Filling 0, the column's own default, gives upsert a non-null key value to match
                // on.
                if (!values.containsKey("account")) {
                    values.put("account", 0);
                }
                id = upsert(db, table, values, "account", "name");
                break;
            case "providerSettings":
                id = upsert(db, table, values, "name");
                break;
            case "avatars":
                id = upsert(db, table, values, "account", "contact");
                break;
            default:
                id = db.insert(table, null, values);
        }
        // SQLiteDatabase.insert returns -1 on failure.
        if (id < 0) {
            return null;
        }
        notifyChange(table);
        // The result is the request URI plus the row id, for example chats plus /12.
        return ContentUris.withAppendedId(uri, id);
    }

    /** The _id of the account's contact, or 0. */
    private static long contactId(SQLiteDatabase db, String accountId, String username) {
        // If several contacts match, the first row the cursor gives wins; 0 stands for none found.
        Cursor c = db.query("contacts", new String[] { "_id" }, "account=? AND username=?",
                new String[] { accountId, username }, null, null, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Updates the row whose key columns hold the values' keys, or inserts one. */
    private static synchronized long upsert(SQLiteDatabase db, String table, ContentValues values,
            String... keys) {
        // upsert is static synchronized, so within this process its query-then-insert steps never
        // interleave with another upsert call. A key missing from values is read as null.
        String[] keyValues = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keyValues[i] = values.getAsString(keys[i]);
        }
        // For keys account and name, this builds "account=? AND name=?".
        String where = TextUtils.join("=? AND ", keys) + "=?";
        // rowid is selected so the same code serves tables whose key is not _id, such as
        // accountStatus.
        Cursor c = db.query(table, new String[] { "rowid" }, where, keyValues, null, null, null);
        try {
            if (c.moveToFirst()) {
                long id = c.getLong(0);
                // The whole of values is written to the found row, key columns included, and that
                // row's id is returned.
                db.update(table, values, "rowid=?", new String[] { String.valueOf(id) });
                return id;
            }
        } finally {
            c.close();
        }
        // No row has these keys, so a new one is added; -1 on failure.
        return db.insert(table, null, values);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are declared for these URIs.
        return null;
    }
}
