/*
 * Keeps one connection alive by sending heartbeats from a wakeup alarm and resetting the
 * connection when no packet arrives in time. startAlarm registers this object as a receiver for
 * its own heartbeat broadcast and arms a one-shot alarm. Each onReceive either sends a heartbeat
 * and switches the next alarm to the shorter ack timeout, or, if the previous heartbeat went
 * unanswered, resets the connection and tears the alarm down. markPacketReception treats any
 * incoming packet as proof of life. The interval depends on presence, auto-sync, a server cap and
 * a wifi cap, and timing figures go into a shared HeartbeatStat that dump prints.
 */
package com.google.android.gsf.gtalkservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gtalkservice.Presence;

import java.io.IOException;
import java.io.PrintWriter;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.HeartbeatConfig;
import org.jivesoftware.smack.packet.HeartbeatStat;

/**
 * GTalkHeartbeatAlarm sends heartbeats to the server and records whether the
 * ack has been received for the last one. If not, it resets the connection.
 */
public class GTalkHeartbeatAlarm extends BroadcastReceiver {
    private Context mContext;
    private AlarmManager mAlarmManager;
    private PendingIntent mHeartbeatAlarmSender;
    private Intent mHeartbeatAlarmIntent;
    private XMPPConnection mConnection;

    /**
     * Delay in milliseconds used for the most recently armed alarm. It is either the full
     * heartbeat interval or, while waiting for an ack, the ack timeout.
     */
    private long mTimer;
    
    private GTalkConnection mGTalkConnection;
    private long mHeartbeatInterval;
    private boolean mUseWifiHeartbeatInterval;
    /**
     * Set when a heartbeat is sent and cleared by any received packet. If it is still set when the
     * alarm fires, the heartbeat counts as lost.
     */
    private boolean mWaitingForAck;

    /**
     * Elapsed-realtime trigger of the armed alarm, or 0 after cancelAlarm.
     */
    private long mNextAlarmTime;
    /**
     * Elapsed-realtime moment of the last heartbeat-driven reset, or 0 if none has happened since
     * startAlarm. Only dump reads it.
     */
    private long mResetConnectionTs;

    private final HeartbeatStat mHeartbeatStat;

    public GTalkHeartbeatAlarm(
            Context context, AlarmManager alarmManager,
            GTalkConnection connection) {
        mContext = context;
        mAlarmManager = alarmManager;
        mGTalkConnection = connection;
        
        mHeartbeatStat = new HeartbeatStat(false, 0L, null);
    }

    public void setConnection(XMPPConnection conn) {
        mConnection = conn;
    }

    /**
     * A non-null mHeartbeatAlarmIntent marks the alarm as started, so a second call only clears
     * the reset timestamp. clearAlarm must run before the alarm can be started again.
     */
    public void startAlarm() {
        mResetConnectionTs = 0;
        if (mHeartbeatAlarmIntent != null) {
            if (LogTag.sDebugConnection) log("startAlarm: already started, bail");
        } else {
            if (LogTag.sDebugConnection) log("startAlarm");
            synchronized(this) {
                mWaitingForAck = false;
                mContext.registerReceiver(this,
                        new IntentFilter("com.google.android.intent.action.GTALK_HEARTBEAT"));
                mHeartbeatAlarmIntent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
                // One alarm per connection: the account id keeps it apart from the others'.
                mHeartbeatAlarmSender = PendingIntent.getBroadcast(mContext,
                        (int) mGTalkConnection.getAccountId(), mHeartbeatAlarmIntent, 0);
                setAlarm();
            }
        }
    }

    /**
     * Example: an active interval of 28 minutes, a server cap of 15 minutes and a wifi interval of
     * 10 minutes on wifi give a 10-minute timer, while right after a heartbeat the timer is the
     * ack timeout instead. AlarmManager.set arms a single wakeup, so heartbeats continue only
     * while each firing leads to another setAlarm.
     */
    private void setAlarm() {
        final long oldTimer = mTimer;

        // do not update heartbeat interval if we are waiting for ack
        if (mWaitingForAck) {
            mTimer = getHeartbeatAckInterval();
        } else {
            mHeartbeatInterval = computeHeartbeatInterval();
            mTimer = mHeartbeatInterval;
            HeartbeatStat heartbeatStat = getHeartbeatStat();
            heartbeatStat.interval = mHeartbeatInterval;
        }

        if (LogTag.sDebugConnection && oldTimer != mTimer) {
            log("setAlarm: " + (mTimer / 1000) + "s from now");
        }

        mNextAlarmTime = SystemClock.elapsedRealtime() + mTimer;
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, mNextAlarmTime,
                mHeartbeatAlarmSender);
    }

    private int getHeartbeatAckInterval() {
        return mGTalkConnection.getAccount().getHeartbeatAckTimeout();
    }

    enum HeartbeatType {
        ACTIVE,
        IDLE,
        SYNC,
        NOSYNC
    }

    /**
     * Available users map to ACTIVE, or to IDLE when shown as away or extended away. Unavailable
     * users map to SYNC or NOSYNC depending on the service's auto-sync setting.
     */
    private HeartbeatType computeHeartbeatType() {
        final ImSession defaultSession = mGTalkConnection.getDefaultImSessionImpl();
        final Presence presence = defaultSession.getPresence();

        HeartbeatType retVal = null;
        if (presence.isAvailable()) {
            Presence.Show show = presence.getShow();
            if (show == Presence.Show.AWAY || show == Presence.Show.EXTENDED_AWAY) {
                retVal = HeartbeatType.IDLE;
            } else {
                retVal = HeartbeatType.ACTIVE;
            }
        } else {
            if (mGTalkConnection.getGTalkService().isAutoSyncEnabled())
            {
                retVal = HeartbeatType.SYNC;
            } else {
                retVal = HeartbeatType.NOSYNC;
            }
        }
        return retVal;
    }

    /**
     * After the per-type interval is chosen it can only be lowered. A positive server value caps
     * it, and on wifi the account's wifi interval caps it and sets mUseWifiHeartbeatInterval for
     * dump. A server value of 0 or less leaves the interval unchanged.
     */
    private long computeHeartbeatInterval() {
        final Account account = mGTalkConnection.getAccount();
        long retVal = 0;
        HeartbeatType type = computeHeartbeatType();
        switch (type) {
        case ACTIVE:
            retVal = account.getActiveHeartbeatInterval();
            break;

        case IDLE:
            retVal = account.getIdleHeartbeatInterval();
            break;

        case SYNC:
            retVal = account.getSyncHeartbeatInterval();
            break;

        case NOSYNC:
            retVal = account.getNosyncHeartbeatInterval();
            break;

        default:
            break;
        }

        long serverHeartbeatInterval = mGTalkConnection.getGTalkService().getHeartbeatInterval();
        if (serverHeartbeatInterval > 0 && retVal > serverHeartbeatInterval) {
            retVal = serverHeartbeatInterval; 
        }

        mUseWifiHeartbeatInterval = false;

        int networkType = mGTalkConnection.getNetworkType();
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            int wifiHBInterval = account.getWifiHeartbeatInterval();
            if (retVal > wifiHBInterval) {
                retVal = wifiHBInterval;
                mUseWifiHeartbeatInterval = true;
                if (LogTag.sDebugConnection) log("use wifi heartbeat interval");
            }
        }

        return retVal;
    }

    /**
     * Zeroing mNextAlarmTime lets a later broadcast pass the early-time check in onReceive and
     * makes dump report that no alarm is set.
     */
    private void cancelAlarm() {
        mAlarmManager.cancel(mHeartbeatAlarmSender);
        mNextAlarmTime = 0;
    }

    /**
     * Drops the receiver registration and the PendingIntent and forgets the XMPP connection, so
     * setConnection and startAlarm are both needed before heartbeats resume.
     */
    public void clearAlarm() {
        synchronized (this) {
            if (mHeartbeatAlarmIntent != null) {
                if (LogTag.sDebugConnection) log("clearAlarm");
                cancelAlarm();
                mContext.unregisterReceiver(this);
                mHeartbeatAlarmIntent = null;
                mHeartbeatAlarmSender.cancel();
                mHeartbeatAlarmSender = null;
                mConnection = null;
                mWaitingForAck = false;
            } else {
                if (LogTag.sDebugConnection) log("clearAlarm: alarm not set!");
            }
        }
    }

    /**
     * Broadcasts that arrive before mNextAlarmTime are dropped before any wake lock is taken.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // the alarm manager never delivers the heartbeat alarm before its trigger time
        if (SystemClock.elapsedRealtime() < mNextAlarmTime) {
            if (LogTag.sDebugConnection) log("ignoring heartbeat broadcast before alarm time");
            return;
        }

        WakeLockDiagnostics wakeLockDiag = new WakeLockDiagnostics("HeartbeatAlarm");

        // The wake lock keeps the device awake through the send or the reset, and the finally
        // block releases it on every path, including the early return.
        mGTalkConnection.acquireSimpleWakeLock("HeartbeatAlarm");
        try {
            wakeLockDiag.wakeLockAcquired();
            // Returning here arms no new alarm, so heartbeats stay stopped until
            // markPacketReception or startAlarm arms one again.
            if (mConnection == null || !mConnection.isConnected()) {
                Log.w("GTalkService", "Ignoring attempt to send heartbeat on dead connection.");
                return;
            }

            // Still waiting means the whole ack timeout passed after the last heartbeat without
            // markPacketReception being called.
            if (mWaitingForAck) {
                if (LogTag.sDebugConnection) log("reset connection, heartbeat timeout!");

                // the ack did not arrive in time: reset the connection
                mGTalkConnection.setConnectionError(6);
                mGTalkConnection.addConnectionEvent(
                        new GTalkConnection.SpecialConnectionEvent(1));

                int networkType = mGTalkConnection.getNetworkType();
                LogTag.logHeartbeatReset(
                        (int)mHeartbeatInterval/1000, networkType, mConnection.getHostIpAddress());

                final HeartbeatStat stat = getHeartbeatStat();
                stat.timeout = true;
                // The reset runs on its own thread so that onReceive, which runs on the main
                // thread for a receiver registered without a handler, does not block on the
                // connection.
                asyncResetConnection(mConnection);
                mResetConnectionTs = SystemClock.elapsedRealtime();

                // Tearing the alarm down stops heartbeats on the dead connection, and a new
                // startAlarm is needed after reconnecting.
                clearAlarm();
                mWaitingForAck = false;
            } else {
                sendHeartbeatToServer();
            }
        } finally {
            wakeLockDiag.timeElapsedSinceWakelockAcquired();
            mGTalkConnection.releaseSimpleWakeLock("HeartbeatAlarm");
        }
    }

    private void asyncResetConnection(final XMPPConnection connection) {
        // reset the connection on a separate thread
        new Thread("reset-XMPP-connection") {
            @Override
            public void run() {
                connection.resetConnection(new IOException(
                                "GTalkHeartbeatAlarm timed out waiting for ack"));
            }
        }.start();
    }

    /**
     * The flag is set before re-arming so that setAlarm picks the ack timeout. Example: with a
     * 15-minute interval and a 60-second ack timeout, the next alarm fires 60 seconds later and
     * resets the connection, unless a packet arrives first and moves the alarm back to 15 minutes.
     */
    public void sendHeartbeatToServer() {
        if (LogTag.sDebugConnection) log("sent heartbeat to server");
        
        mConnection.sendHeartbeat();
        mWaitingForAck = true;
        resetHeartbeatTimer();
    }

    private void resetHeartbeatTimer() {
        cancelAlarm();
        setAlarm();
    }

    /**
     * Any packet clears the ack wait and pushes the next heartbeat a full interval away, so steady
     * traffic keeps heartbeats from being sent. The guard also keeps setAlarm from running with a
     * null PendingIntent.
     */
    public void markPacketReception() {
        // reset keep-alive timeout whenever we received packets
        // - should not reset heartbeat timer before alarm started
        if (mHeartbeatAlarmIntent != null) {
            if (mWaitingForAck) {
                mWaitingForAck = false;
            }
            resetHeartbeatTimer();
        }
    }

    public void markPacketTransmission() {
    }

    public HeartbeatStat getHeartbeatStat() {
        return mHeartbeatStat;
    }

    /**
     * Clears the timeout flag and the IP for a new connection. A positive server interval is
     * stored on the service and becomes the cap in computeHeartbeatInterval at the next setAlarm
     * that is not waiting for an ack. The upload setting is passed on only when present.
     */
    public void initStat(HeartbeatConfig config) {
        mHeartbeatStat.timeout = false;
        mHeartbeatStat.ip = null;

        if (config != null) {
            if (LogTag.sDebugConnection) log("Server sent heartbeat config: " + config);

            mHeartbeatStat.ip = config.ip;
            if (config.uploadStat != null) {
                mGTalkConnection.getGTalkService().setUploadHeartbeatStat(config.uploadStat);
            }
            if (config.interval > 0) {
                mGTalkConnection.getGTalkService().setHeartbeatInterval(config.interval);
            }
        }
    }

    /**
     * Times are shown in whole seconds. A remaining time of zero or less, including after
     * cancelAlarm, prints "No heartbeat alarm set".
     */
    public void dump(PrintWriter pw) {
        pw.println("Heartbeat");
        pw.println("---------");
        pw.println("Heartbeat interval: "
                + DateUtils.formatElapsedTime(mHeartbeatInterval / 1000));
        String hbType = mUseWifiHeartbeatInterval ? "wifi" : "cell";
        pw.println("heartbeat type: " + hbType);
        pw.println("Current timer: " + DateUtils.formatElapsedTime(mTimer / 1000));
        pw.println("WaitingForAck: " + mWaitingForAck);
        long now = SystemClock.elapsedRealtime();
        long nextAlarmTimeInSecs = (mNextAlarmTime - now) / 1000;
        if (nextAlarmTimeInSecs > 0) {
            pw.println("Next heartbeat alarm will trigger in "
                    + DateUtils.formatElapsedTime(nextAlarmTimeInSecs));
        } else {
            pw.println("No heartbeat alarm set");
        }

        if (mResetConnectionTs > 0) {
            long t = now - mResetConnectionTs;
            pw.println("Heartbeat reset connection "
                    + DateUtils.formatElapsedTime(t / 1000)
                    + " ago");
        }
    }

    private void log(String msg) {
        Log.d("GTalkService/c", "[HeartbeatAlarm] " + msg);
    }
}
