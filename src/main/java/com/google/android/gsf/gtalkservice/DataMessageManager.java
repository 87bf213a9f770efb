/*
 * Turns incoming XMPP data-message packets into ordered Android broadcasts and cleans up after
 * them. init must run first, since it stores the context and handler and creates the shared wake
 * lock; initConnection then registers this object for DataMessage packets. Each packet goes
 * through processPacket, which has parseDataMessageIntent build an intent and a receiver
 * permission, then processDataMessageIntent takes one wake lock count and sends the ordered
 * broadcast. A BroadcastDoneReceiver gets the final result and releases that count. If the result
 * is canceled and no receiver resolves the intent, it asks the service to unregister the target
 * package.
 */
package com.google.android.gsf.gtalkservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.collect.Sets;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DataMessage;
import org.jivesoftware.smack.packet.Packet;

public class DataMessageManager
    implements PacketListener
{
    private Context mContext;
    private Handler mHandler;
    private GTalkConnection mGTalkConnection;
    /**
     * Reference-counted, so each acquire made for one broadcast is undone by exactly one release,
     * and several broadcasts in flight can overlap without one release dropping the lock for all
     * of them.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Guards every acquire and release, so counts from the packet thread and the broadcast-result
     * thread change one at a time.
     */
    private Object mLockObject = new Object();

    public void init(Context context, GTalkConnectionContext connectionContext, Handler handler) {
        mContext = context;
        mHandler = handler;
        if (connectionContext != null) {
            mGTalkConnection = connectionContext.getGTalkConnection();
        }

        mWakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GOOGLE_C2DM");
        // Without counting, the first finished broadcast would release the lock while other
        // broadcasts were still being delivered.
        mWakeLock.setReferenceCounted(true);
    }

    public PowerManager.WakeLock getWakeLock() {
        return mWakeLock;
    }
    
    public void acquireWakeLock() {
        synchronized(mLockObject) {
            mWakeLock.acquire();
        }
    }
    
    public void releaseWakeLock() {
        synchronized(mLockObject) {
            mWakeLock.release();
        }
    }
   
    public void initConnection(XMPPConnection connection) {
        if (LogTag.sDebug) log("initConnection: set up data message packet listener");
        connection.addPacketListener(this, new PacketTypeFilter(DataMessage.class));
    }

    /**
     * Returns true when the package manager lists at least one broadcast receiver for the intent;
     * a null or empty list gives false. The query time is logged only when debug logging is on.
     */
    public boolean findReceiverForIntent(Intent intent) {
        PackageManager pm = mContext.getPackageManager();
        long start = SystemClock.elapsedRealtime();
        List<ResolveInfo> results = pm.queryBroadcastReceivers(intent, 0);
        if (LogTag.sDebug) {
            log("findReceiverForIntent: queryBroadcastReceivers took "
                    + (SystemClock.elapsedRealtime() - start) + "ms");
        }
        return results != null && results.size() != 0;
    }

    public void processPacket(Packet packet) {
        // A packet that fails to parse, which here means it has no category, is logged and dropped
        // before any wake lock is taken, so nothing is left to release.
        if (packet instanceof DataMessage) {
            DataMessageParsingResult result = parseDataMessageIntent((DataMessage) packet);
            if (result != null) {
                processDataMessageIntent(result.intent, result.permission,
                        new BroadcastDoneReceiver(this, result.intent, packet.getFrom(),
                            SystemClock.uptimeMillis()));
            } else {
                Log.e("GTalkService", "[DataMessageMgr] processPacket: cannot parse data "
                        + "message " + packet.toXML());
            }
        }
    }
    
    // broadcast received data message as c2dm intent
    public void processDataMessageIntent(Intent intent, String receiverPermission,
            BroadcastReceiver resultReceiver) {
        // Returning before acquireWakeLock keeps the count balanced, because no broadcast is sent
        // and no result receiver will call release.
        if (intent == null) {
            Log.e("GTalkService", "parseDataMessageIntent() returned null intent!");
            return;
        }
        if (LogTag.sVerbose) {
            log("broadcast " + intent);
            Bundle b = intent.getExtras();
            if (b != null && !b.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append("extras: ");
                sb.append(b.toString());
                log(sb.toString());
            }
        }

        // wake lock acquired here will be released when receiver finishes,
        // in BroadcastDoneReceiver.onReceive()

        acquireWakeLock();

        if (LogTag.sDebug) {
            log("send ordered broadcast for " + intent +
                    (receiverPermission == null ? "" : " with permission=" + receiverPermission));
        }

        // The initial result code 0 equals Activity.RESULT_CANCELED, so a broadcast that no
        // receiver sets a result on ends as canceled. Passing mHandler makes the result receiver
        // run on that handler's thread.
        mContext.sendOrderedBroadcast(intent,
                receiverPermission,
                resultReceiver,
                mHandler,
                0,
                null,
                null);
    }

    private static class DataMessageParsingResult {
        public Intent intent;
        public String permission;

        DataMessageParsingResult(Intent intent, String permission) {
            this.intent = intent;
            this.permission = permission;
        }
    }

    /**
     * The keys listed here are never copied from app data into extras, so the "from" extra always
     * holds the packet sender.
     */
    private static final HashSet<String> RESERVED_INTENT_KEYS = Sets.newHashSet();

    static {
        RESERVED_INTENT_KEYS.add("from");
    }

    private DataMessageParsingResult parseDataMessageIntent(
            DataMessage dataMessage) {
        DataMessageParsingResult result = null;
        String from = dataMessage.getFrom();

        if (LogTag.sVerbose) {
            log("parseDataMessageIntent: from=" + from);
        }
        String category = dataMessage.getCategory();
        if (TextUtils.isEmpty(category)) {
            Log.e("GTalkService", "[DataMsgMgr] found msg w/o category, dropping");
        } else {
            // Map old category to new
            if ("GSYNC_TICKLE".equals(category)) {
                category = "com.google.android.gsf.subscribedfeeds";
            }

            // Only messages that have a category reach this call; messages dropped above are not
            // counted as received.
            if (mGTalkConnection != null) {
                mGTalkConnection.notifyLastDataMessageReceived();
            }
            // convert to C2DM intent
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
            intent.addCategory(category);

            // copy app data into the intent extras, skipping reserved keys
            Iterator<org.jivesoftware.smack.packet.DataMessage.AppData> itor = dataMessage
                    .getAppDataIterator();
            while (itor.hasNext()) {
                org.jivesoftware.smack.packet.DataMessage.AppData appData = itor.next();
                String key = appData.getKey();
                String value = appData.getValue();

                // Keys starting with "GOOGLE." are also skipped, so app data cannot set extras in
                // that namespace.
                if (RESERVED_INTENT_KEYS.contains(key) || key.startsWith("GOOGLE.")) {
                    Log.w("GTalkService",
                            "[DataMsgMgr] parseDataMessageIntent: not including app data -- "
                                    + "key is reserved: " + key + ", " + value);
                    // ignore
                } else {
                    if (LogTag.sVerbose) {
                        log("parse intent data: " + key + ", " + value);
                    }

                    intent.putExtra(key, value);
                }
            }

            // handle registration message differently
            if ("com.google.android.gsf".equals(category)
                    && "google.com".equals(from)) {
                String registrationId = intent.getStringExtra("registration_id");
                if (registrationId != null) {
                    // change intent action and category as well as data
                    intent.setAction("com.google.android.c2dm.intent.REGISTRATION");
                    intent.removeCategory(category);
                    intent.addCategory(intent.getStringExtra("app"));
                }
            }

            // Set after the app data loop, so this value is the sender taken from the packet.
            intent.putExtra("from", from);
            if (LogTag.sVerbose) {
                log("parse intent, category=" + category);
            }

            String token = dataMessage.getToken();
            if (!TextUtils.isEmpty(token)) {
                intent.putExtra("collapse_key", token);
            }

            String permission = dataMessage.getPermission();

            // With no permission given, it is derived from the category, e.g. category
            // "com.example.app" gives "com.example.app.permission.C2D_MESSAGE"; the literal "NONE"
            // clears it so any receiver may get the broadcast.
            if (TextUtils.isEmpty(permission)) {
                permission = category + ".permission.C2D_MESSAGE";
            } else if ("NONE".equals(permission)) {
                permission = null;
            }

            // these categories are broadcast without a receiver permission
            if ("INSTALL_ASSET".equals(category)
                    || "REMOVE_ASSET".equals(category)
                    || "DECLINE_ASSET".equals(category)
                    || "UPDATES_AVAILABLE".equals(category)
                    || "SERVER_NOTIFICATION".equals(category)) {
                permission = null;
            }

            result = new DataMessageParsingResult(intent, permission);
        }
        
        return result;
    }

    private void reportNoReceiverError(Intent intent, String senderAccount) {
        // The first category is taken as the package to unregister; for a registration intent this
        // is the app name put in place of the original category.
        Set<String> cats = intent.getCategories();
        String pkg = cats.iterator().next();

        Log.w("GTalkService", "Receiver package not found, unregister application "
                + pkg + " sender " + senderAccount);

        Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        // The "app" extra gets a PendingIntent wrapping an empty Intent, while the package to
        // unregister travels in "app_gsf".
        unregIntent.putExtra("app", PendingIntent.getBroadcast(
                mContext, 0, new Intent(), 0)); // dummy pending intent
        unregIntent.putExtra("app_gsf", pkg);
        mContext.startService(unregIntent);
    }

    private static void log(String msg) {
        Log.d("GTalkService", "[DataMsgMgr] " + msg);
    }

    /**
     * Created once per broadcast; it carries the intent and sender so the result callback can
     * report a missing receiver against the right package and sender.
     */
    public static class BroadcastDoneReceiver extends BroadcastReceiver {
        private Intent mBroadcastIntent;
        private String mFrom;
        private DataMessageManager mDataMessageMgr;
        private long mBroadcastStartTime;
        
        protected int mResult;

        public BroadcastDoneReceiver(DataMessageManager dataMsgMgr, Intent intent, String from, 
                long startTime) {
            mDataMessageMgr = dataMsgMgr;
            mBroadcastIntent = intent;
            mFrom = from;
            mBroadcastStartTime = startTime;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            // The start time comes from uptimeMillis in processPacket, so the elapsed value uses
            // the same clock.
            final long elapsed = SystemClock.uptimeMillis() - mBroadcastStartTime;
            mResult = getResultCode();
            if (LogTag.sVerbose) {
                log("broadcast done: timeElapsed=" + elapsed + "ms" + ", resultCode=" + mResult
                        + ", data=" + getResultData() + ", extras=" + getResultExtras(false));
            }

            if (mResult == Activity.RESULT_CANCELED) {
                Log.w("GTalkService", "[DataMsgMgr] broadcast intent callback: result=CANCELLED"
                        + " for" + mBroadcastIntent);
                if (!mDataMessageMgr.findReceiverForIntent(mBroadcastIntent)) {
                    mDataMessageMgr.reportNoReceiverError(mBroadcastIntent, mFrom);
                }
            }
            // Runs on every result, canceled or not, matching the single acquire made in
            // processDataMessageIntent for this broadcast.
            mDataMessageMgr.releaseWakeLock();
        }
        
        public int getResult() {
            return mResult;
        }
    }

    
}
