/*
 * Keeps server-to-device rmq ids as rows of a content-provider table, one id per row in the
 * "rmq_id" column. getS2dIds reads every row, addS2dId inserts one row, and deleteS2dIds removes a
 * given set of ids with one bound selection. clearAll empties the table, and the only state held
 * is the resolver.
 */
package com.google.android.gsf.gtalkservice.rmq;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.google.android.gsf.TalkContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Persists the server to device ids received for rmq2.
 */
public class Rmq2Server2DeviceIdStoreImpl implements Rmq2Server2DeviceIdStore {
    private static final String TAG = "GTalkService";

    private static final String[] S2D_IDS_PROJECTION = new String[] {
        "rmq_id"
    };

    private ContentResolver mResolver;

    public Rmq2Server2DeviceIdStoreImpl(ContentResolver cr) {
        mResolver = cr;
    }

	@Override
	public List<String> getS2dIds() {
        ArrayList<String> retVal = new ArrayList<String>();
        // A null selection and sort order return every stored id, in whatever order the provider
        // yields them.
        Cursor c = mResolver.query(TalkContract.ServerToDeviceRmqIds.CONTENT_URI,
                S2D_IDS_PROJECTION,
                null, // selection
                null, // selectionArgs
                null); // sortOrder

        // A null cursor gives an empty list instead of an exception, and the error is logged.
        if (c != null) {
            try {
                while (c.moveToNext() == true) {
                    String id = c.getString(0);
                    retVal.add(id);
                }
            } finally {
                c.close();
            }
        } else {
            logEmptyCursor("getS2dIds");
        }
        return retVal;
    }

	@Override
	public void addS2dId(String s2dId) {
        // Null ids are skipped, but an empty string is still inserted.
        if (s2dId != null) {
            ContentValues values = new ContentValues();
            values.put("rmq_id", s2dId);
            mResolver.insert(TalkContract.ServerToDeviceRmqIds.CONTENT_URI, values);
        }
    }

	@Override
	public void deleteS2dIds(List<String> ids) {
        int n = ids.size();
        // An empty list returns without calling the provider at all.
        if (n == 0) {
            return;
        }

        StringBuilder buf = new StringBuilder();
        String[] idsToDelete = new String[n];

        int offset = 0;
        // The offset both decides when to add " OR " and indexes the argument array; for ids x and
        // y the selection is "rmq_id=? OR rmq_id=?" with arguments {x, y}.
        for (String id : ids) {
            if (offset > 0) {
                buf.append(" OR ");
            }

            buf.append("rmq_id")
                .append("=?");
            idsToDelete[offset] = id;
            offset++;
        }

        mResolver.delete(TalkContract.ServerToDeviceRmqIds.CONTENT_URI,
                buf.toString(), // selection
                idsToDelete); // selectionArgs
    }

	@Override
	public void clearAll() {
        // A null selection matches and deletes every row in the table.
        mResolver.delete(TalkContract.ServerToDeviceRmqIds.CONTENT_URI,
                null, // selection
                null); // selectionArgs
    }

    private void logEmptyCursor(String caller) {
        Log.e(TAG, "[Rmq2Server2DeviceIdStore] " + caller + ": empty cursor, possibly low memory");
    }
}
