/*
 * Keeps an XMPP connection alive by arming a wakeup alarm whose broadcast comes back to this
 * receiver. startAlarm registers the receiver and arms the first alarm. Each firing of onReceive
 * does one of two things: it sends a heartbeat and re-arms for the shorter ack timeout, or, if the
 * previous heartbeat is still unanswered, it records the error, resets the connection on a
 * separate thread and tears everything down through clearAlarm. markPacketReception clears the
 * pending-ack flag on any incoming packet and re-arms for a full interval. A non-null
 * mHeartbeatAlarmIntent marks the started state, and mWaitingForAck chooses which delay setAlarm
 * uses.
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

import java.io.IOException;
import java.io.PrintWriter;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.HeartbeatConfig;
import org.jivesoftware.smack.packet.HeartbeatStat;

/**
 * This class handles sending heartbeat ping packets to the server, as well as
 * timing out and throwing the connection away if we lose the server.
 *
 */
public class HeartbeatAlarm extends BroadcastReceiver {

    private static final String TAG = "GTalkService/c";

    private AlarmManager mAlarmManager;
    private PendingIntent mHeartbeatAlarmSender;
    private Intent mHeartbeatAlarmIntent;
    private Context mContext;
    private AndroidEndpoint mEndpoint;
    /**
     * Elapsed-realtime time in ms at which the pending alarm fires, or 0 after cancelAlarm; dump
     * uses it to report the time remaining.
     */
    private long mNextAlarmTime;
    /**
     * Delay in ms used by the most recent setAlarm: either the heartbeat interval or the ack
     * timeout.
     */
    private long mTimer;
    private long mHeartbeatInterval;
    /**
     * True from sending a heartbeat until any packet is received; if an alarm fires while it is
     * true, the connection is treated as dead.
     */
    private boolean mWaitingForAck;
    private XMPPConnection mConnection;

    /**
     * One stat object is reused across connections: initStat resets its timeout and ip, setAlarm
     * writes its interval and onReceive sets its timeout flag.
     */
    private final HeartbeatStat mHeartbeatStat;

    /**
     * If a timed out heartbeat resulted in resetting the connection, this
     * variable is set, and can be used to asses the total downtime of the
     * connection.
     */
    private long mResetConnectionTs;

    /**
     * Set only when computeHeartbeatInterval picked the wifi interval; read only by dump.
     */
    private boolean mUseWifiHeartbeatInterval;

    public HeartbeatAlarm(Context context, AlarmManager alarmManager,
            AndroidEndpoint endpoint) {
        mContext = context;
        mAlarmManager = alarmManager;
        mEndpoint = endpoint;
        mHeartbeatStat = new HeartbeatStat(false, 0, null);
    }

    public void setConnection(XMPPConnection connection) {
        mConnection = connection;
    }

    /**
     * Sets alarm and turn on heartbeat.
     */
    public void startAlarm() {
        // Cleared on every call, including when already started, so dump stops reporting an
        // earlier reset once heartbeats resume.
        mResetConnectionTs = 0;
        // Already started: the receiver is registered and an alarm is pending, so nothing is
        // re-armed.
        if (mHeartbeatAlarmIntent != null) {
            if (LogTag.sDebugConnection) {
                log("startAlarm: already started, bail");
            }
            return;
        }

        if (LogTag.sDebugConnection) {
            log("startAlarm");
        }

        synchronized (this) {
            // A fresh start always waits a full heartbeat interval, never the ack timeout.
            mWaitingForAck = false;
            // The receiver listens for the same action the pending intent broadcasts, which is how
            // an alarm firing reaches onReceive.
            mContext.registerReceiver(this, new IntentFilter(
                    "com.google.android.intent.action.MCS_HEARTBEAT"));
            mHeartbeatAlarmIntent = new Intent(
                    "com.google.android.intent.action.MCS_HEARTBEAT");
            mHeartbeatAlarmSender = PendingIntent.getBroadcast(mContext, 0,
                    mHeartbeatAlarmIntent, 0);
            setAlarm();
        }
    }

    /**
     * Set the alarm.
     */
    private void setAlarm() {
        // After a heartbeat is sent, only the ack timeout is waited. Otherwise the interval is
        // recomputed each time, because the server value and network type may have changed.
        if (mWaitingForAck) {
            mTimer = getHeartbeatAckInterval();
        } else {
            mHeartbeatInterval = computeHeartbeatInterval();
            mTimer = mHeartbeatInterval;
            getHeartbeatStat().interval = mHeartbeatInterval;
        }
        /*
         * Schedule the next alarm for at least this far away in the future.
         */
        mNextAlarmTime = SystemClock.elapsedRealtime() + mTimer;

        // The wakeup alarm wakes the device and ignores wall-clock changes; setting it again with
        // the same pending intent replaces the earlier alarm.
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, mNextAlarmTime,
                mHeartbeatAlarmSender);
    }

    private int getHeartbeatAckInterval() {
        return mEndpoint.getAccount().getHeartbeatAckTimeout();
    }

    /**
     * Takes the smallest of three values: the account default, the server interval when it is
     * positive, and the wifi interval when on wifi. Example: default 1,680,000 ms, server 900,000
     * ms and wifi 600,000 ms gives 600,000 with the wifi flag set when on wifi, and 900,000 on any
     * other network.
     */
    private long computeHeartbeatInterval() {
        Account account = mEndpoint.getAccount();
        long retVal = account.getDefaultHeartbeatInterval();
        long serverInterval = mEndpoint.getHeartbeatInterval();
        if (serverInterval > 0 && retVal > serverInterval) {
            retVal = serverInterval;
        }

        mUseWifiHeartbeatInterval = false;
        int lastNetworkType = mEndpoint.getGTalkService().getReconnectManager()
                .getNetworkType();
        if (lastNetworkType == ConnectivityManager.TYPE_WIFI) {
            int wifiHeartbeatInterval = account.getWifiHeartbeatInterval();
            if (retVal > wifiHeartbeatInterval) {
                retVal = wifiHeartbeatInterval;
                mUseWifiHeartbeatInterval = true;
            }
        }
        return retVal;
    }

    /**
     * Cancel the alarm.
     */
    private void cancelAlarm() {
        mAlarmManager.cancel(mHeartbeatAlarmSender);
        // A zero time makes dump report that no alarm is set.
        mNextAlarmTime = 0;
    }

    /**
     * Cancel the alarm and turn off heartbeat.
     */
    public void clearAlarm() {
        // Undoes startAlarm. Unregistering stops further onReceive calls, and nulling the intent
        // lets a later startAlarm run again.
        synchronized (this) {
            if (mHeartbeatAlarmIntent != null) {
                if (LogTag.sDebugConnection) {
                    log("clearAlarm");
                }

                cancelAlarm();
                mContext.unregisterReceiver(this);
                mHeartbeatAlarmIntent = null;
                mHeartbeatAlarmSender.cancel();
                mHeartbeatAlarmSender = null;
                // setConnection must be called again before the next start, or every alarm is
                // ignored as a dead connection.
                mConnection = null;
                mWaitingForAck = false;
            } else if (LogTag.sDebugConnection) {
                log("clearAlarm: alarm not set!");
            }
        }
    }

    /**
     * Sends a ping to the server, unless there already is one pending, in which
     * case it is assumed that the connection is dead, and that is reset.
     *
     * Note: called in main thread.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        WakeLockDiagnostics wakeLockDiag = new WakeLockDiagnostics("HeartbeatAlarm");
        // The wake lock is held for the whole handler and released in finally, so the device stays
        // awake while the heartbeat is sent or the reset is started.
        mEndpoint.acquireSimpleWakeLock("HeartbeatAlarm");
        try {
            wakeLockDiag.wakeLockAcquired();

            /*
             * Handle the transition under which we lost our connection, but
             * onDisconnect() has not yet been called.
             */
            if (mConnection == null || !mConnection.isConnected()) {
                // No alarm is re-armed on this path, so heartbeats stay stopped until the alarm is
                // cleared and started again.
                Log.w("GTalkService",
                        "Ignoring attempt to send heartbeat on dead connection.");
                return;
            }

            if (mWaitingForAck) {
                /*
                 * We're still waiting for a reply from the last ping we sent.
                 * Assume that the connection is dead and recycle it.
                 */
                log("reset connection, heartbeat timeout!");
                mEndpoint.setConnectionError(6);
                mEndpoint
                        .addConnectionEvent(new Endpoint.SpecialConnectionEvent(1));

                int lastNetworkType = mEndpoint.getGTalkService()
                        .getReconnectManager().getNetworkType();
                // The interval is logged in seconds: 900,000 ms is logged as 900.
                LogTag.logHeartbeatReset((int) mHeartbeatInterval / 1000,
                        lastNetworkType, mConnection.getHostIpAddress());
                getHeartbeatStat().timeout = true;
                // The reset runs off the main thread. The connection is captured here, before
                // clearAlarm nulls mConnection.
                asyncResetConnection(mConnection);
                // Lets dump report how long ago the heartbeat reset happened.
                mResetConnectionTs = SystemClock.elapsedRealtime();
                // Heartbeats stop entirely and resume only when startAlarm is called again.
                clearAlarm();
                mWaitingForAck = false;
            } else {
                /*
                 * We don't have a pending ping, so send one off.
                 */
                sendHeartbeatToServer();
            }
        } finally {
            wakeLockDiag.timeElapsedSinceWakelockAcquired();
            mEndpoint.releaseSimpleWakeLock("HeartbeatAlarm");
        }
    }

    /**
     * Reset the connection asynchronously.
     */
    private void asyncResetConnection(final XMPPConnection connection) {
        new Thread("reset-XMPP-connection") {
            @Override
            public void run() {
                connection.resetConnection(new IOException(
                        "HeartbeatAlarm timed out waiting for ack"));
            }
        }.start();
    }

    public void sendHeartbeatToServer() {
        if (mConnection != null) {
            log("sent heartbeat to server");
            mConnection.sendHeartbeat();
            // Set before re-arming so that setAlarm picks the ack timeout; if no packet arrives
            // within it, the next alarm resets the connection.
            mWaitingForAck = true;
            resetHeartbeatAlarm();
        }
    }

    private void resetHeartbeatAlarm() {
        /* Reset alarm for the next event */
        cancelAlarm();
        setAlarm();
    }

    /**
     * Any incoming packet counts as proof of life, not just a heartbeat reply. Each packet pushes
     * the next heartbeat a full interval away, so heartbeats go out only after an idle interval.
     * Does nothing while the alarm is not started.
     */
    public void markPacketReception() {
        if (mHeartbeatAlarmIntent != null) {
            /* We just got a packet, so reset the connection dead alarm. */
            if (mWaitingForAck) {
                mWaitingForAck = false;
            }
            resetHeartbeatAlarm();
        }
    }

    public void markPacketTransmission() {
        // do nothing
    }

    public HeartbeatStat getHeartbeatStat() {
        return mHeartbeatStat;
    }

    /**
     * Resets the per-connection stat fields and applies the server's heartbeat config. A positive
     * interval goes to the endpoint, and computeHeartbeatInterval reads the endpoint's interval at
     * each full-interval scheduling.
     */
    public void initStat(HeartbeatConfig config) {
        mHeartbeatStat.timeout = false;
        mHeartbeatStat.ip = null;
        if (config != null) {
            if (LogTag.sDebugConnection) {
                log("Server sent heartbeat config: " + config);
            }
            mHeartbeatStat.ip = config.ip;
            if (config.uploadStat != null) {
                mEndpoint.setUploadHeartbeatStat(config.uploadStat);
            }
            if (config.interval > 0) {
                mEndpoint.setHeartbeatInterval(config.interval);
            }
        }
    }

    /**
     * For debugDump.
     */
    public void dump(PrintWriter out) {
        out.println("Heartbeat");
        out.println("---------");
        out.println("Heartbeat interval: "
                + DateUtils.formatElapsedTime(mHeartbeatInterval / 1000));
        out.println("heartbeat type: "
                + (mUseWifiHeartbeatInterval ? "wifi" : "cell"));
        out.println("Current timer: "
                + DateUtils.formatElapsedTime(mTimer / 1000));
        out.println("WaitingForAck: " + mWaitingForAck);

        long now = SystemClock.elapsedRealtime();
        // Whole seconds until the alarm. With no alarm, mNextAlarmTime is 0, so diff is negative
        // and the else branch reports none.
        long diff = (mNextAlarmTime - now) / 1000;
        if (diff > 0) {
            out.println("Next heartbeat alarm will trigger in "
                    + DateUtils.formatElapsedTime(diff));
        } else {
            out.println("No heartbeat alarm set");
        }

        if (mResetConnectionTs > 0) {
            long elapsedTime = (now - mResetConnectionTs) / 1000;
            out.println("Heartbeat reset connection "
                    + DateUtils.formatElapsedTime(elapsedTime) + " ago");
        }
    }

    private void log(String msg) {
        Log.d(TAG, "[HeartbeatAlarm] " + msg);
    }

}
