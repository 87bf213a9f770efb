/*
 * Stores Gservices settings in one SQLite table keyed by name. query returns the rows that match
 * its selection arguments, either as exact names or, on the prefix URI, as name prefixes. Rows
 * from the arguments are appended in turn, so overlapping prefixes repeat rows. update writes in
 * one transaction, either replacing the table or applying a diff, then notifies observers and
 * broadcasts CHANGED_ACTION.
 */
package com.google.android.gsf.gservices;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.google.android.gsf.Gservices;

/**
 * Keeps the Gservices settings in an SQLite name/value table. Reads take the keys (or, on the
 * prefix URI, the prefixes) as selection arguments; the check-in writes through the two update
 * URIs.
 */
public class GservicesProvider extends ContentProvider {
    /** Replaces every setting with the given values. */
    public static final Uri UPDATE_MAIN_URI = Uri.withAppendedPath(Gservices.CONTENT_URI, "main");
    /** Applies the given values; a null value deletes its key. */
    public static final Uri UPDATE_MAIN_DIFF_URI =
            Uri.withAppendedPath(Gservices.CONTENT_URI, "main_diff");
    public static final String CHANGED_ACTION =
            "com.google.gservices.intent.action.GSERVICES_CHANGED";

    private static final String[] COLUMNS = { "key", "value" };

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // The schema is at version 1; with onUpgrade empty, a higher version would leave the table
        // as it is.
        mOpenHelper = new SQLiteOpenHelper(getContext(), "gservices.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The name primary key lets CONFLICT_REPLACE in update overwrite a value instead
                // of adding a second row.
                db.execSQL("CREATE TABLE main (name TEXT PRIMARY KEY, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        MatrixCursor result = new MatrixCursor(COLUMNS);
        // With no selection arguments there is nothing to look up, so an empty cursor comes back,
        // not the whole table.
        if (selectionArgs == null) {
            return result;
        }
        boolean byPrefix = Gservices.CONTENT_PREFIX_URI.equals(uri);
        for (String arg : selectionArgs) {
            // substr(name, 1, len) compares the first len characters with the argument: the prefix
            // "foo" matches "foo" and "foo_bar" but not "fo". The argument is bound as a parameter
            // and compared literally, so "_" or "%" are plain characters.
            Cursor c = byPrefix
                    ? db.rawQuery("SELECT name, value FROM main WHERE substr(name, 1, ?) = ?",
                            new String[] { String.valueOf(arg.length()), arg })
                    : db.rawQuery("SELECT name, value FROM main WHERE name = ?",
                            new String[] { arg });
            try {
                while (c.moveToNext()) {
                    result.addRow(new Object[] { c.getString(0), c.getString(1) });
                }
            } finally {
                c.close();
            }
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        boolean diff = UPDATE_MAIN_DIFF_URI.equals(uri);
        if (!diff && !UPDATE_MAIN_URI.equals(uri)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // A full update clears the table inside the same transaction, so a failure partway
            // rolls back to the old settings.
            if (!diff) {
                db.delete("main", null, null);
            }
            for (String name : values.keySet()) {
                String value = values.getAsString(name);
                // A null value deletes its key; in a full update the table is already empty, so
                // the key is simply left out.
                if (value == null) {
                    db.delete("main", "name = ?", new String[] { name });
                } else {
                    ContentValues row = new ContentValues();
                    row.put("name", name);
                    row.put("value", value);
                    db.insertWithOnConflict("main", null, row, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Notification happens even when values is empty. The returned count is the number of keys
        // given, deleted ones included, not the number of rows changed.
        Context context = getContext();
        context.getContentResolver().notifyChange(Gservices.CONTENT_URI, null);
        context.sendBroadcast(new Intent(CHANGED_ACTION));
        return values.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
