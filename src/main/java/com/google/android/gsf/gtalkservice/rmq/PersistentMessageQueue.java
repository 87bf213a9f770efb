package com.google.android.gsf.gtalkservice.rmq;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.google.android.gsf.TalkContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the packets an account sent to the server in the chat provider's outgoing rmq table (rmq
 * id, frame tag, message bytes) until the server acks them, so that they survive a restart.
 */
public class PersistentMessageQueue implements ReliableMessageQueue {
    private static final String[] PROJECTION = { "rmq_id", "type", "data" };

    private final ContentResolver mResolver;
    private final String mAccount;
    private long mLastRmqId;

    public PersistentMessageQueue(ContentResolver resolver, long accountId) {
        mResolver = resolver;
        mAccount = String.valueOf(accountId);
    }

    /** Rising with the clock, so that ids stay new after a restart. */
    public synchronized long getNextRmqId() {
        mLastRmqId = Math.max(mLastRmqId + 1, System.currentTimeMillis());
        return mLastRmqId;
    }

    public void enqueueMessage(long rmqId, RmqPacket packet) {
        ContentValues values = new ContentValues();
        values.put("account", mAccount);
        values.put("rmq_id", rmqId);
        values.put("type", packet.getTag());
        values.put("data", packet.getBytes());
        mResolver.insert(TalkContract.OutgoingRmqMessages.CONTENT_URI, values);
    }

    public RmqPacketList getRmq2Packets() {
        return new RmqPacketList(mResolver.query(TalkContract.OutgoingRmqMessages.CONTENT_URI,
                PROJECTION, "account=?", new String[] { mAccount }, "rmq_id"));
    }

    public void removeMessagesByRmq2Ids(List<String> rmq2Ids) {
        if (rmq2Ids.isEmpty()) {
            return;
        }
        StringBuilder selection = new StringBuilder("account=? AND rmq_id IN (");
        List<String> args = new ArrayList<String>();
        args.add(mAccount);
        for (String id : rmq2Ids) {
            selection.append(args.size() == 1 ? "?" : ",?");
            args.add(id);
        }
        mResolver.delete(TalkContract.OutgoingRmqMessages.CONTENT_URI,
                selection.append(')').toString(), args.toArray(new String[args.size()]));
    }
}
