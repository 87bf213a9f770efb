package com.google.android.gsf.gtalkservice.rmq;

import android.database.Cursor;

import org.jivesoftware.smack.packet.Packet;

/**
 * The queued packets of a PersistentMessageQueue, read from its cursor (rmq id, tag, bytes).
 */
public class RmqPacketList {
    private final Cursor mCursor;

    RmqPacketList(Cursor cursor) {
        mCursor = cursor;
    }

    public int size() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    public Packet getPacketAt(int index) {
        mCursor.moveToPosition(index);
        return new RmqPacket(null, mCursor.getLong(0), (byte) mCursor.getInt(1),
                mCursor.getBlob(2));
    }

    public void close() {
        if (mCursor != null) {
            mCursor.close();
        }
    }
}
