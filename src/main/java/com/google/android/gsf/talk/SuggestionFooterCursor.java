/*
 * Wraps a suggestion cursor and appends one synthetic footer row after its rows, whose values come
 * from the strings given at construction. The flag mAtFooterPosition marks the footer: while it is
 * set, the wrapped cursor stays on its last row (or before the first when empty) and the reported
 * position equals the wrapped count. getString serves footer columns from the stored strings and,
 * for real rows, derives the icon and second-text columns from presence columns. fillWindow copies
 * rows through these same move and getString methods, so cross-process readers also get the
 * footer. The first construction also looks up the account username and caches it for every
 * instance.
 */
package com.google.android.gsf.talk;

import android.content.Context;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gsf.TalkContract;

/**
 * This cursor adds an extra footer row to the wrapped cursor.
 */
public class SuggestionFooterCursor extends CursorWrapper implements CrossProcessCursor {

    private final Context mContext;
    /**
     * Same cursor passed to super, cast so the cross-process calls can be forwarded; a cursor that
     * is not a CrossProcessCursor makes the constructor throw ClassCastException.
     */
    private CrossProcessCursor mCursor;
    private String mText1, mText2, mQuery, mIntentAction, mIntentData;
    private boolean mAtFooterPosition;
    /**
     * Shared by all instances; when the lookup finds no name it stays null, so the next
     * construction queries again.
     */
    private static String sAccountUsername;

    SuggestionFooterCursor(Context context, Cursor cursor, String text1, String text2,
            String query, String intentAction, String intentData) {
        super(cursor);
        mCursor = (CrossProcessCursor)cursor;
        mText1 = text1;
        mText2 = text2;
        mQuery = query;
        mIntentAction = intentAction;
        mIntentData = intentData;
        mContext = context;
        if (sAccountUsername == null) {
            String acctName = null;
            // Asks for the usernames of accounts whose provider is named GTalk; if several rows
            // come back, the count is logged and the first row's name is used.
            Cursor c = mContext.getContentResolver().query(TalkContract.Account.CONTENT_URI, new String[] {
                    "username" },
                    "provider in (select _id from providers where name=?)",
                    new String[] { "GTalk" }, null);
            if (c != null) {
                try {
                    int rows = c.getCount();
                    if (rows != 1) {
                        Log.e("TalkProvider", "Accounts table has " + rows
                                + " rows for GTalk provider");
                    }
                    if (c.moveToFirst()) {
                        acctName = c.getString(0);
                    }
                } finally {
                    c.close();
                }
            }
            if (acctName == null) {
                Log.e("TalkProvider", "SuggestionFooterCursor - Couldn't get account username");
            }
            sAccountUsername = acctName;
        }
    }

    @Override
    public int getCount() {
        int count = mCursor.getCount();
        // The footer exists when there are real rows or a non-empty query: 3 rows give 4, 0 rows
        // with query "abc" give 1, and 0 rows with an empty query give 0.
        if (count > 0 || !TextUtils.isEmpty(mQuery)) {
            count++;
        }
        return count;
    }

    public boolean supportsUpdates() {
        return false;
    }

    public boolean hasUpdates() {
        return false;
    }

    @Override
    public int getPosition() {
        // The footer sits one past the last real row, so with 3 rows it is position 3.
        return mAtFooterPosition ? mCursor.getCount() : mCursor.getPosition();
    }

    @Override
    public boolean moveToLast() {
        mAtFooterPosition = true;
        // The wrapped cursor stays on its last row while the footer flag is set, so moveToPrevious
        // can just clear the flag. The return value is true when the wrapped cursor moved or a
        // footer row exists.
        return mCursor.moveToLast() || getCount() > 0;
    }

    @Override
    public boolean move(int offset) {
        // The target is computed in outer positions and the wrapped cursor is moved relative to
        // where it is. With 3 rows, from position 1 with offset 2, the target is 3, so the footer
        // flag is set and the wrapped cursor moves by 3 - 1 - 1 = 1 to row 2.
        int target = getPosition() + offset;
        mAtFooterPosition = target >= mCursor.getCount();
        return mCursor.move(target - mCursor.getPosition() + (mAtFooterPosition ? -1 : 0));
    }

    @Override
    public boolean moveToPosition(int position) {
        mAtFooterPosition = position >= mCursor.getCount();
        // A footer position maps to the row before it: with 3 rows, position 3 maps to wrapped row
        // 2. With no rows, position 0 maps to -1 and succeeds without moving the wrapped cursor.
        int nativePos = position + (mAtFooterPosition ? -1 : 0);
        return nativePos == -1 || mCursor.moveToPosition(nativePos);
    }

    @Override
    public boolean moveToNext() {
        boolean ret;
        if (mAtFooterPosition) {
            ret = false;
        } else if (mCursor.getPosition() == mCursor.getCount() - 1) {
            ret = true;
            mAtFooterPosition = true;
        } else {
            ret = mCursor.moveToNext();
        }
        return ret;
    }

    @Override
    public boolean moveToPrevious() {
        boolean ret;
        if (mAtFooterPosition) {
            // Leaving the footer only clears the flag, because the wrapped cursor is already on
            // the last real row.
            ret = true;
            mAtFooterPosition = false;
        } else {
            ret = mCursor.moveToPrevious();
        }
        return ret;
    }

    @Override
    public String getString(int column) {
        // Values are chosen by column name, so the footer and the rewritten columns work whatever
        // the projection's column order.
        String name = getColumnName(column);
        final String result;
        if (mAtFooterPosition) {
            if ("suggest_text_1".equals(name)) {
                result = mText1;
            } else if ("suggest_text_2".equals(name)) {
                result = mText2;
            } else if ("suggest_intent_query".equals(name)) {
                result = mQuery;
            } else if ("suggest_intent_action".equals(name)) {
                result = mIntentAction;
            } else if ("suggest_intent_data".equals(name)) {
                result = mIntentData;
            } else if (name.equals("presenceMode")
                    || name.equals("presenceStatus")
                    || name.equals("userID")
                    || name.equals("suggest_icon_1")
                    || name.equals("suggest_icon_1")
                    || name.equals("suggest_icon_2")) {
                result = null;
            } else if ("_id".equals(name)) {
                // The footer's _id is the wrapped count, the same number as its position.
                result = Integer.toString(mCursor.getCount());
            } else {
                // Footer columns not listed here are rejected rather than read from the wrapped
                // row.
                throw new UnsupportedOperationException(
                        "Footer column: " + name + " not supported");
            }
        } else if ("suggest_icon_1".equals(name)) {
            result = null;
        } else if ("suggest_icon_2".equals(name)) {
            int index = mCursor.getColumnIndex("presenceMode");
            if (index < 0) {
                result = null;
            } else {
                // Stored as the decimal resource id of the system presence icon for this mode.
                int presenceMode = mCursor.getInt(index);
                // Use the system presence icons
                result = String.valueOf(ContactsContract.StatusUpdates.getPresenceIconResourceId(presenceMode));
            }
        } else if ("suggest_text_2".equals(name)) {
            // Get the contact status text
            int index = mCursor.getColumnIndex("presenceStatus");
            if (index < 0) {
                result = null;
            } else {
                String status = mCursor.getString(index);
                // A null or empty status falls back to the userID column; if that column is
                // missing, the result is null.
                if (status == null || status.length() == 0) {
                    // If missing grab the username
                    index = mCursor.getColumnIndex("userID");
                    if (index < 0) {
                        result = null;
                    } else {
                        result = mCursor.getString(index);
                    }
                } else {
                    result = status;
                }
            }
        } else {
            // All other columns on real rows come straight from the wrapped cursor.
            result = mCursor.getString(column);
        }
        return result;
    }

    @Override
    public void fillWindow(int position, CursorWindow window) {
        int count = mCursor.getCount();
        // Start positions out of range leave the window untouched.
        if (position < 0 || position > count + 1) {
            return;
        }
        window.acquireReference();
        try {
            // Filling moves this cursor, so the outer position is saved here and restored after
            // the loop.
            int oldpos = getPosition();
            int pos = position;
            window.clear();
            window.setStartPosition(position);
            int columnNum = getColumnCount();
            window.setNumColumns(columnNum);
            // Rows are copied until moveToPosition fails past the footer or the window cannot
            // allocate a row; a row with a value that does not fit is freed.
            while (moveToPosition(pos) && window.allocRow()) {
                for (int i = 0; i < columnNum; i++) {
                    String field = getString(i);
                    if (field != null) {
                        if (!window.putString(field, pos, i)) {
                            window.freeLastRow();
                            break;
                        }
                    } else {
                        if (!window.putNull(pos, i)) {
                            window.freeLastRow();
                            break;
                        }
                    }
                }
                pos += 1;
            }
            moveToPosition(oldpos);
        } catch (IllegalStateException e){
            // simply ignore it
        } finally {
            // Balances the acquireReference above, even when an IllegalStateException is caught.
            window.releaseReference();
        }
    }

    public CursorWindow getWindow() {
        // Returns the wrapped cursor's own window, not one filled by fillWindow.
        return mCursor.getWindow();
    }

    public boolean onMove(int oldPosition, int newPosition) {
        return mCursor.onMove(oldPosition, newPosition);
    }
}
