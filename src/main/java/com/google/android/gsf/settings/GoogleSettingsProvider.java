/*
 * The provider serves one URI, the partner content URI, with no row or name appended. Every change
 * goes through insert: the UNIQUE name column and CONFLICT_REPLACE turn a second insert of a name
 * into a replacement of its value. Observers of that URI are notified after each insert. Update
 * and delete are refused.
 */
package com.google.android.gsf.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.google.android.gsf.GoogleSettingsContract;

/**
 * Keeps the partner settings of {@link GoogleSettingsContract.Partner} in an SQLite name/value
 * table: reads are queries on it, writes are inserts that replace the name's old value.
 */
public class GoogleSettingsProvider extends ContentProvider {
    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens or creates the file only on the first getReadableDatabase or
        // getWritableDatabase call, so this onCreate does no disk work.
        mOpenHelper = new SQLiteOpenHelper(getContext(), "googlesettings.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The UNIQUE constraint on name is what CONFLICT_REPLACE acts on in insert: the
                // older row with that name is deleted and the new one gets a fresh _id.
                db.execSQL("CREATE TABLE partner (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " name TEXT UNIQUE, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static void checkUri(Uri uri) {
        // Only an exact match passes, so a URI with a name appended, like the one insert returns,
        // is rejected here.
        if (!GoogleSettingsContract.Partner.CONTENT_URI.equals(uri)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        checkUri(uri);
        // The caller's selection and arguments reach SQLite unchanged; no terms are added.
        return mOpenHelper.getReadableDatabase().query("partner", projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        // The row id this call returns is not used; the URI handed back is built from the name
        // instead.
        mOpenHelper.getWritableDatabase().insertWithOnConflict("partner", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(uri, null);
        // For example, inserting name "x" gives the content URI followed by "/x".
        return Uri.withAppendedPath(uri, values.getAsString(GoogleSettingsContract.Partner.NAME));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Refused: insert with an existing name is the way to change a value.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
