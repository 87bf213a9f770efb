/*
 * Keeps one account's XMPP connection to the server alive and feeds its state to the IM sessions
 * that share it. login() and connect() run on the caller's thread, but the SSL connect and login
 * in doConnect run on a worker handler, under a wake lock that also has a timeout. After a
 * successful login, connectionEstablished sends the roster or batch query and starts heartbeats.
 * Every close, whether local, from the server or from a read error, ends in connectionClosed. That
 * method records history and, while the session is open, arms a reconnect alarm whose delay
 * doubles per attempt. The connection state and error live in the default IM session and are
 * forwarded to the others.
 */
package com.google.android.gsf.gtalkservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.google.android.gsf.Gservices;
import com.google.android.gsf.TalkContract;
import com.google.android.gsf.gtalkservice.extensions.Idle;
import com.google.android.gsf.gtalkservice.extensions.PostAuthBatchQuery;
import com.google.android.gsf.gtalkservice.extensions.SharedStatus;
import com.google.android.gsf.gtalkservice.proto.ProtoBufStreamException;
import com.google.android.gsf.gtalkservice.rmq.Rmq2Manager;
import com.google.android.gsf.gtalkservice.rmq.RmqManager;
import com.google.android.gsf.gtalkservice.service.GTalkConnectionWrapper;
import com.google.android.gsf.gtalkservice.service.GTalkService;
import com.google.android.gsf.gtalkservice.service.GTalkServiceContext;
import com.google.android.gsf.gtalkservice.service.ImSessionWrapper;
import com.google.android.gtalkservice.ConnectionError;
import com.google.android.gtalkservice.ConnectionState;
import com.google.android.gtalkservice.IHttpRequestCallback;
import com.google.android.gtalkservice.IImSession;
import com.google.android.gtalkservice.Presence;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SSLXMPPConnection;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.HeartbeatConfig;
import org.jivesoftware.smack.packet.HeartbeatStat;
import org.jivesoftware.smack.packet.HttpRequest;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

/**
 * This is the xmpp connection manager updated to work with MCS 
 */
public class GTalkConnection implements PacketSender, ConnectionListener {
    /**
     * Network type and state from the last notification or poll, always set together by
     * setInternalNetworkState. networkStateChanged compares them with the active network to decide
     * whether the connection must be redone.
     */
    int mNetworkType;
    NetworkInfo.State mNetworkState = NetworkInfo.State.UNKNOWN;
    /**
     * doConnect replaces this with a fresh Account built from settings on every attempt, so
     * getHost, getPort and the other getters reflect the most recent attempt, not the one passed
     * to the constructor.
     */
    private Account mAccount;
    /**
     * Life cycle that is receiving events; it is always the last entry of mConnectionHistory and
     * is swapped for a new one each time a connection closes.
     */
    private ConnectionLifeCycle mCurrentConnectionCycle;
    private GTalkServiceContext mGTalkServiceContext;
    private Context mContext;
    /**
     * mServiceHandler runs on the service's looper and also hosts the wake-lock timeout.
     * mWorkerHandler runs on the supplied worker looper and serializes connect, logout and close
     * work. logout() nulls mWorkerHandler, and every method that posts to it checks for null, so
     * later requests are dropped.
     */
    private Handler mServiceHandler;
    private Handler mWorkerHandler;

    /**
     * The receiver registration and the PendingIntent are built lazily by the first
     * setReconnectAlarm and torn down only by clearReconnectAlarm. mReconnectAlarmSet tracks
     * whether an alarm is armed, so a second setReconnectAlarm neither re-arms it nor doubles the
     * delay again.
     */
    private ReconnectReceiver mReconnectReceiver = new ReconnectReceiver();
    private Intent mReconnectAlarmIntent;
    private PendingIntent mReconnectAlarmSender;
    private boolean mReconnectAlarmSet;
    
    private long mInitialReconnectDelay; // ms
    private long mMaxReconnectDelay; // ms
    private long mReconnectDelay; // increases (in ms) after each failed reconnection attempt
    private long mReconnectTime; // the exact time the next reconnection attempt will happen
    private long mTimeOfLastNetworkOutage;

    /**
     * Set when a network-down notification stamps mTimeOfLastNetworkOutage, so further down
     * notifications in the same outage keep the first stamp. It is cleared when
     * networkStateChanged acts on an available network.
     */
    private boolean mNetworkDownAtLastCheck = false; // monitor network status
    /**
     * Whether an active network existed at the last networkStateChanged or pollNetworkAvailable
     * call; it is recorded in pending-reconnect events and printed by dump.
     */
    private boolean mLastNetworkAvailable;

    /**
     * True while traffic is routed over the high-priority mobile interface. While it is set and
     * the connection is up, networkStateChanged ignores network changes so the connection is kept.
     */
    private boolean mInMobileHipriorityMode;

    private AlarmManager mAlarmManager;
    private ConnectivityManager mConnectivityManager;

    /**
     * Seeded from the wall clock; supplies the random variant added to reconnect delays in
     * resetReconnectionTimer.
     */
    private Random mRandomGenerator = new Random(System.currentTimeMillis());

    private PowerManager mPowerManager;
    /**
     * mAsyncConnWakeLock is made non-reference-counted in init, so one release undoes any number
     * of acquires. mSimpleWakeLock keeps the PowerManager default of reference counting, so each
     * acquireSimpleWakeLock needs its own release; doConnect also hands it to the XMPP connection.
     */
    private PowerManager.WakeLock mAsyncConnWakeLock;
    private PowerManager.WakeLock mSimpleWakeLock;

    /**
     * Posted on the service handler with a 70 s delay by acquireAsyncWakeLock and removed by
     * releaseAsyncWakeLock.
     */
    private ClearWakeLockTimer mClearWakeLockTimer = new ClearWakeLockTimer();
    /**
     * Two elapsed-realtime stamps and one wall-clock stamp for the last data message; in this
     * class they are read only by dump().
     */
    private long mLastConnectAttemptTs;
    private long mLastNetworkBroadcastTs;
    private long mLastDataMessageReceivedTs;

    /**
     * Guarded by this and written only through setConnection. It is null from a close until
     * doConnect's socket connect succeeds, which is before login, so a non-null value does not
     * imply a logged-in session.
     */
    private XMPPConnection mConnection = null;
    private long mAccountId;
    /**
     * Holds username/resource built in setAccount until connectionEstablished replaces it with the
     * JID the server returns.
     */
    private String mJid;
    private String mServerAddress;
    private String mUserBareAddress;
    /**
     * Elapsed realtime of the previous login() call. A second call within 3 s goes through the
     * reconnect alarm instead of connecting directly.
     */
    private long mLastLoginAttemptTimeStamp;
    /**
     * Elapsed realtime at which connectionEstablished succeeded, zero while no connection is
     * established. Uptime, the duration list and the closed-event log all derive from it, and
     * connectionClosed zeroes it only after recording them.
     */
    private long mConnectionStartTime;
    /**
     * Counts of logins that completed connectionEstablished and of socket connects started in
     * doConnect; clearStats resets both.
     */
    private Integer mNumConnectionsMade = 0;
    private Integer mNumConnectionsAttempted = 0;
    /**
     * Length in whole seconds of each finished connection, appended by addConnectionDuration. Only
     * the last entry is read, to decide whether setReconnectAlarm restarts the backoff.
     */
    private Vector<Long> mConnectionDurations = new Vector<Long>();

    private GTalkConnectionContext mConnectionContext;
    /**
     * Starts true so the first reconnect alarm may restart the backoff. doConnect clears it at the
     * start of each attempt, and connectionEstablished sets it again.
     */
    private boolean mLastConnectionAttemptSuccessful = true;
    /**
     * How many times the 70 s timeout, rather than a normal path, released the async wake lock;
     * shown in dump.
     */
    private int mClearWakeLockTimerFiredCount;
    /**
     * Null unless all four heartbeat intervals and the ack timeout in the account are positive. In
     * that case starting and clearing heartbeats does nothing, and sendHeartbeatToServer throws.
     */
    private GTalkHeartbeatAlarm mHeartbeatAlarm = null;
    /**
     * True from login() until doLogout. While it is false, connectionClosed sets state 0 instead
     * of scheduling a reconnect, and the reconnect receiver cancels instead of connecting.
     */
    private boolean mOpened;
    private Presence mPresence;

    private IImSession mDefaultImSession;
    private Rmq2Manager mRmq2Manager;
    private RmqManager mRmqManager;
    /**
     * Consecutive connect failures that ended with error 5. A result of 0 resets it, and it is
     * compared with a Gservices limit to stop retrying.
     */
    private int mAuthExpiredCount = 0;

    /**
     * The IM sessions for this connection; init creates the default session first, so it sits at
     * index 0, which connectionStateChanged relies on. The list is read under the read lock and
     * appended under the write lock. Callers copy entries out before calling into sessions, so no
     * session callback runs under the lock.
     */
    private ArrayList<ImSessionWrapper> mImSessions = new ArrayList<ImSessionWrapper>();
    private ReentrantReadWriteLock mSessionsLock = new ReentrantReadWriteLock();
    private Lock mSessionsReadLock = mSessionsLock.readLock();
    private Lock mSessionsWriteLock = mSessionsLock.writeLock();

    // Pending delayed logins.
    private ArrayList<DelayedLogin> mDelayedLoginCallbacks = new ArrayList<DelayedLogin>();
 
    /**
     * Records the connection state for each connection attempt.
     */
    public static class ConnectionEvent {
        /**
         * Wall-clock creation time, printed as hours:minutes:seconds by dump.
         */
        protected long mTimestamp;

        ConnectionEvent() {
            mTimestamp = System.currentTimeMillis();
        }
        /**
         * Prints only the time prefix with no newline. Subclasses call super.dump and then append
         * their own detail, so each event stays on one line.
         */
        void dump(PrintWriter pw) {
            Time time = new Time();
            time.set(mTimestamp);
            pw.print(time.format("%H:%M:%S: "));
        }
    }

    /*
     * Capture the overall view for one connection cycle, the sequence of state
     * changes along with the time duration of the connection
     */
    private class ConnectionLifeCycle {
        /**
         * Uptime in ms, filled in by addConnectionClosedEvent when the cycle ends. It is zero for
         * the cycle still in progress and for cycles that never connected.
         */
        long mConnectionUptime;
        ArrayList<ConnectionEvent> mConnectionEvents;

        ConnectionLifeCycle() {
            mConnectionEvents = new ArrayList<ConnectionEvent>();
        }

        void appendConnectionEvent(ConnectionEvent ce) {
            mConnectionEvents.add(ce);
        }

        /**
         * Prints all events of the cycle on one line, each in brackets, followed by an uptime line
         * when there is one.
         */
        void dump(PrintWriter pw) {
            for (ConnectionEvent ce : mConnectionEvents) {
                pw.print("[");
                ce.dump(pw);
                pw.print("] ");
            }
            pw.println("");

            // A finished cycle prints its stored uptime. Otherwise, if the outer connection is up,
            // the time since mConnectionStartTime is shown; with nothing to show, no line is
            // printed. For example, an uptime of 125000 ms prints as 02:05.
            String time = null;
            if (mConnectionUptime > 0) {
                time = DateUtils.formatElapsedTime(mConnectionUptime/1000);
            } else if (mConnectionStartTime > 0) {
                time = DateUtils.formatElapsedTime((SystemClock.elapsedRealtime()
                                                        - mConnectionStartTime)/1000);
            }
            if (time != null) {
                pw.println("connection uptime: " + time);
            }
        }
    }

    /**
     * Runs connection work on the worker looper, so the blocking socket and login calls and the
     * state changes that follow them are serialized off the service thread. Codes: 100 connect,
     * 200 logout, 300 close, 400 account status update, 500 connection closed (arg1 error, arg2
     * connection id), 700 roster request.
     */
    private class WorkerHandler extends Handler {
        public WorkerHandler(Looper lp) {
            super(lp);
        }

	@Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            switch (what) {
            case 100: // connect
                if (LogTag.sDebugConnection) {
                    logconn("(WORKER THREAD) connect");
                }
                doConnect();
                break;

            case 200: // logout
                if (LogTag.sDebugConnection) {
                    logconn("(WORKER THREAD) logout");
                }
                doLogout();
                break;

            case 400: // update account status
            	{
                long ts = System.currentTimeMillis();
                log("(WORKER THREAD) update account status");
                getDefaultImSessionImpl().updateAccountStatus();
                long duration = System.currentTimeMillis() - ts;
                log("(WORKER THREAD) update account status - done, took " + duration +" ms");
            	}
                break;

            case 300: // close connection
                if (LogTag.sDebugConnection) {
                    logconn("(WORKER THREAD) close connection: error=" + ConnectionError.toString(getConnectionError()));
                }
                // A close queued before the connection was dropped or replaced does nothing when
                // nothing is connected now.
                if (isConnected()) {
                    closeConnection(true);
                }
                break;

            case 500: // connection closed
                {
                    // arg1 and arg2 are filled by sendConnectionClosedMessage. connectionClosed
                    // drops the message when connId no longer matches the live connection.
                    int error = msg.arg1;
                    int connId = msg.arg2;

                    if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                        log("(WORKER THREAD) EVENT_CONNECTION_CLOSED, error="
                            + error);
                    }

                    connectionClosed(connId, error, true);
                }
                break;

            case 700: // request roster
                // The roster request is sent only on a connection that is up but whose state is
                // not yet online.
                if (!isConnected()) {
                    log("EVENT_REQUEST_ROSTER: not connected");
                    break;
                }
                if (getConnectionState().isOnline()) {
                    log("EVENT_REQUEST_ROSTER: already ONLINE, ignore");
                    break;
                }
                log("handle EVENT_REQUEST_ROSTER");
                doRequestRoster();
                break;
            }
        }
    }

    /**
     * Marker subclass that lets translateXMPPError tell a token that is empty locally (error 4)
     * from other 400-407 errors (error 5).
     */
    class MissingAuthTokenError extends XMPPError {
        public MissingAuthTokenError(int code, String message) {
            super(code, message);
        }
    }

    /**
     * Maps an XMPP error code to a connection error number. Code 0 stays 0; 400-407 give 4 for
     * MissingAuthTokenError and 5 otherwise; 502 and 504 give 7; any other code gives 1 with no
     * active network or 2 with one. For example, a 401 from the server yields 5, which counts
     * toward the auth retry limit.
     */
    private int translateXMPPError(XMPPError error) {
        int err = 0;
        int code = error.getCode();
        if (code == 0) {
            err = 0;
        } else if (code >= 400 && code <= 407) {
            // 400 - bad request
            // 401 - unauthorized
            // 404 - not found
            // 402 - payment required (reserved)
            // 403 - not allowed
            // 405 - not allowed (requires registration)
            // 406 - not acceptable (filtering  rules)
            // 407 - registration required
            if (error instanceof MissingAuthTokenError) {
                err = 4;
            } else {
                err = 5;
            }
        } else if (code == 502 || code == 504) {
            // bad gateway
            err = 7;
        } else {
            if (!isNetworkAvailable()) {
                err = 1;
            } else {
                err = 2;
            }
        }

        return err;
    }

    /**
     * Shared with the heartbeat code through getHeartbeatStat. After each login, doConnect clears
     * its timeout flag and ip, then refills ip from the server's heartbeat config if one came
     * back.
     */
    private final HeartbeatStat mHeartbeatStat = new HeartbeatStat(false /* timeout */, 0 /* lastHeartbeatTime */,
            null);

    /**
     * Get the heartbeat statistic data from this connection.
     */
    public HeartbeatStat getHeartbeatStat() {
        return mHeartbeatStat;
    }

    /**
     * @return the Account instance for this connection.
     */
    public Account getAccount() {
        return mAccount;
    }

    /**
     * Set the Account, this also sets all connection specific jid, username etc etc
     */
    public void setAccount(Account account) {

        // The JID is built as username/resource from the service's current resource;
        // connectionEstablished later overwrites it and the bare address with what the server
        // returns. The account row is added to the provider if it is missing. On SQLException,
        // mAccountId keeps its previous value, which is 0 on the first call.
        mAccount = account;

        StringBuilder jid = new StringBuilder(mAccount.getUsername());
        jid.append('/').append(getGTalkService().getJidResource());

        setJid(jid.toString());
        setUserBareAddress(mAccount.getUsername());
        ContentResolver cr = mContext.getContentResolver();

        try {
            mAccountId = DatabaseHelper.addAccountIfNotExist(cr, mGTalkServiceContext.getGtalkProviderId(),
                mAccount.getUsername());
        } catch (SQLException e) {
            Log.e("GTalkService", "addAccountIfNotExist caught ", e);
        }
    }

    /**
     * Construct a new connection for the given account.
     */
    public GTalkConnection(GTalkServiceContext serviceContext,
                           Account account,
                           Looper workerLooper) {
        mGTalkServiceContext = serviceContext;
        mContext = mGTalkServiceContext.getService();
        // The service is cast to GTalkService to take its handler, so the service context must
        // hold a GTalkService.
        mServiceHandler = ((GTalkService)mContext).getHandler();
        
    	// The connection context and the worker handler must exist before init.
    	mConnectionContext = new GTalkConnectionContext(serviceContext.getService(), this);
        mWorkerHandler = new WorkerHandler(workerLooper);
        // setAccount needs mContext and mGTalkServiceContext set above. init then needs mAccount,
        // mConnectionContext and mWorkerHandler, hence this order.
        setAccount(account);

        init();
    }
    
    private GTalkConnectionWrapper mConnectionWrapper;
    
    /**
     * logout() passes this wrapper to the service's removeConnection, so it should be set before
     * any logout.
     */
    public void setSessionWrapper(GTalkConnectionWrapper sessionWrapper) {
    	mConnectionWrapper = sessionWrapper;
    }
    public Context getContext() {
    	return mContext;
    }

    public GTalkConnectionContext getSessionContext() {
		return mConnectionContext;
	}

    /**
     * Sets up system services, wake locks, the optional heartbeat alarm, presence, the RMQ
     * managers and the default IM session. Then it opens the first history cycle, sets state 0 and
     * picks a short reconnect delay. The last steps depend on the earlier ones, because
     * setConnectionState reads the default session and appends to the current cycle.
     */
    private void init() {
        mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        mConnectivityManager = (ConnectivityManager)mContext.getSystemService(
                                                                Context.CONNECTIVITY_SERVICE);
        mPowerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);

        mAsyncConnWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "GTALK_ASYNC_CONN");
        mAsyncConnWakeLock.setReferenceCounted(false); // for using w/ timer

        mSimpleWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GTALK_CONN");

        // All heartbeat settings must be configured to use the heartbeat alarm.
        if (mAccount.getActiveHeartbeatInterval() > 0 &&
                mAccount.getIdleHeartbeatInterval() > 0 &&
                mAccount.getSyncHeartbeatInterval() > 0 &&
                mAccount.getNosyncHeartbeatInterval() > 0 &&
                mAccount.getHeartbeatAckTimeout() > 0) {
            mHeartbeatAlarm = new GTalkHeartbeatAlarm(mContext,
                    mAlarmManager, this);
        }

        // If the account was last online, initialize presence to be available.
        boolean forceAvailable = DatabaseHelper.isAccountLastOnline(mContext.getContentResolver(),
                getAccountId());
        // Presence starts available only if the account was online when last recorded, with show
        // NONE and the service's capabilities. An available start also marks the roster handler
        // logged in.
        mPresence = new Presence(forceAvailable, Presence.Show.NONE, null, 
                getGTalkService().getCapabilities());
        log("init: initialized presence to "+ mPresence.toString());

        if (mPresence.isAvailable()) {
            // set the rosterListenerImpl online.
            ensurePresenceHandlerLoginState();
        }

        // An Rmq2Manager is created when the account uses RMQ2. An RmqManager is created when it
        // does not, or when both protocols are supported. So at least one exists, and sendPacket
        // chooses between them.
        boolean useRmq2Protocol = mAccount.getUseRmq2();
        boolean supportRmqAndRmq2 = mAccount.getSupportRmqAndRmq2();
        if (useRmq2Protocol) {
            final boolean includeStreamId = mAccount.getRmq2IncludeStreamId();

            if (Log.isLoggable("Rmq", Log.DEBUG)) {
                log("init: use RMQ2 protocol: includeStreamId=" + includeStreamId);
            }

            mRmq2Manager = new Rmq2Manager(this, mContext.getContentResolver());
            // Called on the class, not on the instance just created.
            Rmq2Manager.setIncludeStreamId(includeStreamId);
            mConnectionContext.getIQPacketManager().setRmq2Manager(mRmq2Manager);
        }

        if (!useRmq2Protocol || supportRmqAndRmq2) {
            if (Log.isLoggable("Rmq", Log.DEBUG)) {
                log("init: use RMQ protocol");
            }

            mRmqManager = new RmqManager(this, mContext.getContentResolver());
            mConnectionContext.getIQPacketManager().setRmqManager(mRmqManager);
        }

        // Creating the session uses the content resolver and takes the session list lock, so only
        // the assignment runs under this. getImSession always returns an ImSessionWrapper, which
        // getDefaultImSessionImpl's cast relies on.
        IImSession defaultImSession = getImSessionForProvider("GTalk", true);
        synchronized (this) {
            mDefaultImSession = defaultImSession;
        }
        if (LogTag.sVerbose) {
        	log("init: created defaultImSession " + mDefaultImSession);
        }
        mConnectionContext.init(mServiceHandler);

        // The history list's monitor also guards mCurrentConnectionCycle wherever it is appended
        // to or replaced.
        synchronized (mConnectionHistory) {
            mCurrentConnectionCycle = new ConnectionLifeCycle();
            mConnectionHistory.add(mCurrentConnectionCycle);
        }
        // State 0 becomes the first event of the new cycle only if it changes the session's stored
        // state.
        setConnectionState(0);
        // Construction counts as the last outage. A resetReconnectionTimer(true) soon after start
        // therefore still picks the short delay, because the elapsed time is below the account's
        // short downtime.
        mTimeOfLastNetworkOutage = System.currentTimeMillis();
        // With false the short minimum plus a random variant is always used.
        resetReconnectionTimer(false);
    }

    // below is the new exposed method to interact with outside
    public GTalkService getGTalkService() {
        return mGTalkServiceContext.getService();
    }

    public int getNetworkType() {
        return mNetworkType;
    }

    public void login() {
        if (LogTag.sDebugConnection) {
            logconn("login");
        }
        long nowMs = SystemClock.elapsedRealtime();
        // Event type 4 prints as LOGIN in the history.
        addConnectionEvent(new SpecialConnectionEvent(4));
        LogTag.logEvent(1);

        long lastLoginAttemptTimeStamp = mLastLoginAttemptTimeStamp;
        mLastLoginAttemptTimeStamp = nowMs;
        // Marks the session open, so later closes schedule reconnects and the alarm receiver is
        // allowed to connect.
        mOpened = true;

        // A call less than 3 s after the previous login arms the reconnect alarm instead of
        // connecting at once. For example, calls at 10.0 s and 11.5 s of uptime give a 1500 ms
        // gap, so the second waits for the alarm.
        if (lastLoginAttemptTimeStamp > 0
            && (nowMs - lastLoginAttemptTimeStamp) < 3000) {

            if (LogTag.sDebug) {
                logw("too many login attempts, delay connecting");
            }
            // Open session shortly
            retryConnection(false);
        } else {
            // Open session now
            connect();
        }
    }

    /**
     * Logs out the user if they are currently logged in.
     */
    public void logout() {
        // Runs on the caller's thread. It cancels both alarms, queues the actual close (doLogout)
        // on the worker, sets state 0, and then drops the worker handler so later connect, close
        // and roster requests are ignored. A repeated logout only logs an error, but it still asks
        // the service to remove the wrapper.
        logconn("### logout ###");
        clearReconnectAlarm();
        clearHeartbeatAlarm();
        addConnectionEvent(new SpecialConnectionEvent(5));
        LogTag.logEvent(2);

        if (mWorkerHandler != null) {
            Message msg = mWorkerHandler.obtainMessage(200);
            mWorkerHandler.sendMessage(msg);
            setConnectionState(0);

            // Nulling the handler after queueing still lets the 200 message already sent run on
            // the worker.
            mWorkerHandler = null;
        } else {
            Log.e("GTalkService", "##### logout: mWorkerHandler is already null!");
        }
        getGTalkService().removeConnection(mConnectionWrapper);
    }

    private void doLogout() {
        // Close our connection now.
        mOpened = false;
        // mOpened was cleared just above, so the close below sets state 0 instead of arming a
        // reconnect. Error 0 makes the broadcast and the history show a clean close.
        setConnectionError(0);
        closeConnection(true);

        // Reset the roster handler's login state.
        mConnectionContext.getRosterHandler().onLoggedOut();
    }

	/**
	 * Runs the default session's account status update on the worker and logs how long it took;
	 * ignored after logout.
	 */
	public void asyncUpdateAccountStatus() {
		if(mWorkerHandler != null) {
			Message msg = mWorkerHandler.obtainMessage(400);
			mWorkerHandler.sendMessage(msg);
		}
	}
    public XMPPConnection getConnection() {
        synchronized (this) {
            return mConnection;
        }
    }

    /**
     * Publishes the connection under this. Only when it is actually connected does it hand it to
     * the RMQ managers and the chat and data message managers; a manager that init did not create
     * is passed to the connection as null. Passing null only clears the field.
     */
    private void setConnection(XMPPConnection connection) {
        synchronized (this) {
            mConnection = connection;
        }

        // The managers need the new connection after every reconnection.
        if (isConnected()) {
            if (mRmq2Manager != null) {
                mRmq2Manager.initConnection(connection);
            }
            connection.setRmq2Manager(mRmq2Manager);

            if (mRmqManager != null) {
                mRmqManager.initConnection(connection);
            }
            connection.setRmqManager(mRmqManager);

            mConnectionContext.getChatManager().initConnection(connection);
            mConnectionContext.getDataMessageManager().initConnection(connection);
        }
    }

    public String getUsername() {
        return mUserBareAddress;
    }

    public String getJid() {
        return mJid;
    }

    private void setJid(String jid) {
        mJid = jid;
    }

    String getServerAddress() {
        return mServerAddress;
    }

    private void setServerAddress(String serverAddr) {
        mServerAddress = serverAddr;
    }

    String getUserBareAddress() {
        return mUserBareAddress;
    }

    private void setUserBareAddress(String user) {
        mUserBareAddress = user;
    }

    // Maximum number of connection events to record (shown in dumpsys gtalk)
    private static final int MAX_CONNECTION_HISTORY_RECORDS = 10;
    private ArrayList<ConnectionLifeCycle> mConnectionHistory = new ArrayList<ConnectionLifeCycle>();

    /**
     * Falls back to 10 when no account is set yet.
     */
    private int getMaxConnectionHistoryRecords() {
        Account account = getAccount();
        return (account == null) ? MAX_CONNECTION_HISTORY_RECORDS : account.getMaxConnectionHistoryRecords();
    }

    /**
     * Set the Connection State and create a status entry (an event) within the
     * Connection lifecycle manager. The Connection state is used to figure out
     * connection failure and retries.
     */
    public void setConnectionState(int connectionState) {
        
    	// The state is stored in the default session. A history event is added only when the value
    	// actually changes, but the other sessions are notified on every call, even for a repeated
    	// value.
    	ImSession defaultImSession = getDefaultImSessionImpl();
    	boolean changed = defaultImSession.setConnectionState(connectionState);
    	if (changed) {
            addConnectionEvent(connectionState);
    	}
        connectionStateChanged(connectionState);
    }

    public ConnectionState getConnectionState() {
    	return getDefaultImSessionImpl().getConnectionState();
    }

    public boolean isConnected() {
        XMPPConnection connection = getConnection();
        return (connection != null) && connection.isConnected();
    }
    
    public int getConnectionError() {
    	return getDefaultImSessionImpl().getConnectionError().getError();
    }

    public void setConnectionError(int err) {
    	getDefaultImSessionImpl().setConnectionError(err);
    }

    /**
     * If it is logged in, make sure its data goes to the Hipri network interface.
     * using routeToHost call.
     * @return whether the route is established.
     */
    public boolean ensureRouteOverMobileHipriNetworkInterface() {
        if (!isConnected()) {
            return false;
        }

        // Get the ip address bytes
        byte[] ipBytes = mConnection.getInetAddress().getAddress();
        int bytes0 = (int) ipBytes[0] & 0xFF;
        int bytes1 = (int) ipBytes[1] & 0xFF;
        int bytes2 = (int) ipBytes[2] & 0xFF;
        int bytes3 = (int) ipBytes[3] & 0xFF;

        // Combine the 4 bytes into an integer with correct order
        int ipAddr = (bytes3 << 24) | (bytes2 << 16) | (bytes1 << 8) | bytes0;
        log("--- requestRouteToHost for TYPE_MOBILE_HIPRI, ipAddr="
            + ipAddr);
        // Route the traffic to the destination IP address
        boolean ret = mConnectivityManager.requestRouteToHost(ConnectivityManager
                .TYPE_MOBILE_HIPRI, ipAddr);
        if (!ret) {
            log("requestRouteToHost: failed!");
        }

        return ret;
    }
    
    private long mWifiDisconnectedTimeStamp;

    /**
     * Returns false, meaning reconnect at once, when wifi dropped within the last 20 s or airplane
     * mode went off within the last 60 s; otherwise it returns true. A wifi stamp of 0, set when
     * wifi connects, is normally far in the past and does not suppress throttling.
     */
    private boolean checkThrottleReconnect(long disableTime) {
        long now = SystemClock.elapsedRealtime();

        // Throttling rules:
        // Don't throttle if wifi disconnected within the last 20 seconds.
        // Don't throttle if airplane mode was turned off within the last 60 seconds.
        if ((now - mWifiDisconnectedTimeStamp) <= 20000) {
            return false;
        }
        if ((now - disableTime) <= 60000) {
            return false;
        }
        
        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            log("checkThrottleReconnect = true");
        }
        return true;
    }

    /**
     * Called when the network state changed.
     * 
     * @param notifiedNetworkInfo the network whose state changed
     * @param notifyTimeStamp elapsed realtime time stamp used to detect a network
     *        state bouncing back to DISCONNECTED
     * @param disableTime elapsed realtime at which airplane mode was turned off
     */
    public void networkStateChanged(NetworkInfo notifiedNetworkInfo, long notifyTimeStamp, long disableTime) {
        // Checked under this, the same monitor init uses when it stores the default session.
        synchronized (GTalkConnection.this) {
            if (getDefaultImSession() == null) {
                // we have been stopped
                return;
            }
        }

        mLastNetworkBroadcastTs = SystemClock.elapsedRealtime();
        int notifiedNetworkType = notifiedNetworkInfo.getType();
        NetworkInfo.State notifiedState = notifiedNetworkInfo.getState();

        // Figure out our current status
        NetworkInfo currentNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        // -1 marks that there is no active network; it matches none of the connectivity types
        // compared below.
        int currentActiveNetworkType = -1;
        ConnectionState state = getConnectionState();

        if (currentNetworkInfo != null) {
            mLastNetworkAvailable = true;
            currentActiveNetworkType = currentNetworkInfo.getType();
        } else {
            mLastNetworkAvailable = false;
        }
        // handle hipri network interface if it has just been established or stopped.
        if (notifiedNetworkType == ConnectivityManager.TYPE_MOBILE_HIPRI) {
            // Only route over HIPRI while the active network is mobile or WiMAX.
            if (notifiedState == NetworkInfo.State.CONNECTED
                    && (currentActiveNetworkType == ConnectivityManager.TYPE_MOBILE
                        || currentActiveNetworkType == ConnectivityManager.TYPE_WIMAX)) {
                // Routing needs a live connection. When it fails the mode stays off, so later
                // network changes are not ignored.
                mInMobileHipriorityMode = ensureRouteOverMobileHipriNetworkInterface();
                if (mInMobileHipriorityMode) {
                    log("networkStateChanged for MOBILE_HIPRI: set MOBILE_HIPRI=true");
                } else {
                    log("networkStateChanged for MOBILE_HIPRI: MOBILE_HIPRI=false, "
                        + "ensureRouteOverMobileHipriNetworkInterface() failed");
                }
            } else if (notifiedState == NetworkInfo.State.DISCONNECTED) {
                log("networkStateChanged: MOBILE_HIPRI disconnected");
                mInMobileHipriorityMode = false;
            }
        } else if (notifiedNetworkType == ConnectivityManager.TYPE_WIFI) {
            // The wifi stamps feed checkThrottleReconnect: a recent wifi disconnect lets the
            // mobile reconnect that follows go ahead without throttling.
            if (notifiedState == NetworkInfo.State.DISCONNECTED) {
                mWifiDisconnectedTimeStamp = SystemClock.elapsedRealtime();
            } else if (notifiedState == NetworkInfo.State.CONNECTED) {
                mWifiDisconnectedTimeStamp = 0;
            }
        }

        if (mLastNetworkAvailable) {
            // If network is available, we allow connect if we are not in
            // mobile hipriority mode.
            if (mInMobileHipriorityMode) {
                // While routed over the high-priority interface and still connected, the change is
                // ignored. If the connection is gone, the mode is dropped and the normal reconnect
                // logic below runs.
                if (isConnected()) {
                    log("networkStateChanged: active_net_type="
                        + currentActiveNetworkType + ", current_net_type="
                        + mNetworkType + ", in MOBILE_HIPRI, ignore");
                    return;
                } else {
                    log("networkStateChanged: reset MOBILE_HIPRI to false");
                    mInMobileHipriorityMode = false;
                }
            }

            if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                int curr_network_type = mNetworkType;
                NetworkInfo.State curr_network_state = mNetworkState;

                logconn("networkStateChanged" + " (has active network)"
                        + ": active_network_type=" + currentActiveNetworkType
                        + ", curr_network_type=" + curr_network_type
                        + ", curr_network_state=" + curr_network_state
                        + ", mcs_conn_state=" + state);
            }

            // Also consider the state of the GTalk connection, so that a lost
            // connection is re-established even if the network didn't change.
            NetworkInfo.State activeState = currentNetworkInfo.getState();
            // State 2 is what connect() sets before it queues the worker connect, so a connect
            // already in flight is not restarted.
            boolean connecting = (state.getState() == 2);
            boolean connected = isConnected();
            // Redo the connection when nothing is connected or connecting, or when the active
            // network's state or type differs from the recorded one. For example, going from wifi
            // to mobile changes the type, so the connection is redone even though it looks
            // connected. connect() records the new type and state, so the same change does not
            // trigger twice.
            if (!connecting && !connected ||
                    activeState != mNetworkState ||
                    currentActiveNetworkType != mNetworkType) {
                // Check throttling.
                boolean throttle = false;

                // Throttling rules:
                if (currentActiveNetworkType == ConnectivityManager.TYPE_MOBILE) {
                    // Only reconnects over the mobile network are ever throttled.
                    throttle = checkThrottleReconnect(disableTime);
                }
                mNetworkDownAtLastCheck = false;
                if (getConnectionError() == 1) {
                    // Clear the NO_NETWORK error now that a network is available.
                    setConnectionError(0);
                }

                // Throttles only when not connected and the network is not suspended. Then, only
                // if state is 1, the backoff is restarted and the alarm armed; in any other
                // throttled state nothing happens. Otherwise it connects now and resets to the
                // short delay for a later retry.
                if (!connected && throttle && !mNetworkSuspended) {
                    // Throttle.
                    if (state.getState() == 1) {
                        // Pick a random reconnect delay value to smear reconnects
                        resetReconnectionTimer(true);
                        retryConnection(false); // set alarm
                    }
                } else {
                    retryConnection(true); // connect now
                    // we have retried now, reset the reconnect timer
                    // in case next retry is needed.
                    resetReconnectionTimer(false);
                }
            } else {
                log("### networkStateChanged: active and curr network type/state are the same("
                    + currentActiveNetworkType + "/" + activeState + "), ignore");
                // Nothing changed; a live connection is reported to the service as working on this
                // network type.
                if (connected) {
                    getGTalkService().reportInetCondition(true, mNetworkType);
                }
            }
        } else {
            // Network is down
            if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                logconn("networkStateChanged" + " (no active network)"
                        + ": , notify_network_type=" + notifiedNetworkType
                        + ", notify_network_state=" + notifiedState);
            }
            // With no active network, the notified type and state become the recorded ones. A
            // later available network is then compared with this down state.
            setInternalNetworkState(notifiedState, notifiedNetworkType);

            // A DISCONNECTED shortly after the previous notification doesn't
            // update the outage time stamp.
            boolean connectingLoop = (notifiedState == NetworkInfo.State.DISCONNECTED &&
                notifyTimeStamp > 0 && ((SystemClock.elapsedRealtime() - notifyTimeStamp) < 20000));

            if (connectingLoop == false) {
                if (!mNetworkDownAtLastCheck) {
                    mTimeOfLastNetworkOutage = System.currentTimeMillis();
                    mNetworkDownAtLastCheck = true;
                }
            }

            // Error 1 is what networkStateChanged clears again once a network is available.
            setConnectionError(1);

            // States 3 and 4 (logged in and online) hold a connection that cannot work without a
            // network, so the worker is asked to close it.
            if (state.getState() >= 3) {
                if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                    log("FORCE close the connection because network interface is down");
                }
                if (mWorkerHandler != null) {
                    Message msg = mWorkerHandler.obtainMessage(300);
                    mWorkerHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * SUSPENDED is tracked separately because a suspended network disables throttling of the next
     * reconnect in networkStateChanged.
     */
    private void setInternalNetworkState(NetworkInfo.State networkState, int networkType) {
        log("setInternalNetworkState: type=" + networkType + ", state=" + networkState);
        mNetworkSuspended = (networkState == NetworkInfo.State.SUSPENDED);
        mNetworkState = networkState;
        mNetworkType = networkType;
    }

    /**
     * Returns {@code true} if the system currently claims to have a proper 
     * network connection.
     */
    private boolean isNetworkAvailable() {
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        return (networkInfo != null);
    }

    /**
     * Unlike isNetworkAvailable, this also records the active network's state and type. connect()
     * and initConnectionState therefore leave the baseline that networkStateChanged compares
     * against.
     */
    private boolean pollNetworkAvailable() {
        NetworkInfo currentNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (currentNetworkInfo != null) {
            mLastNetworkAvailable  = true;
            setInternalNetworkState(currentNetworkInfo.getState(), currentNetworkInfo.getType());
        } else {
            mLastNetworkAvailable  = false;
        }
        return mLastNetworkAvailable;
    }
    /**
     * Init the connection states, now specifically, the network states.
     */
    public void initConnectionState() {
        pollNetworkAvailable();
    }

    private boolean mNetworkSuspended = false;

    public boolean isSessionOpen() {
        return mOpened;
    }

    /**
     * Builds a diagnostic exception with the user, the given message (or a note that there is no
     * connection), the state and, when present, whether the socket is connected. Its caller only
     * logs it.
     */
    private IllegalStateException constructException(String message) {
        StringBuilder sbuff = new StringBuilder("user=");
        sbuff.append(getUserBareAddress());
        sbuff.append(", ");
        if (message != null) {
            sbuff.append(message);
        } else if (mConnection == null) {
            sbuff.append("mConnection=null");
        }
        sbuff.append(", mState=");
        sbuff.append(getConnectionState());
        if (mConnection != null) {
            sbuff.append(", mConnection.isConnected=");
            sbuff.append(mConnection.isConnected());
        }

        return new IllegalStateException(sbuff.toString());
    }

    public boolean sendPacket(Packet pkt) {
        return sendPacket(pkt, true);
    }

    /**
     * With storeToRmq the packet goes through RMQ2 if that manager exists, otherwise through RMQ;
     * init ensures one of them exists. Without it the packet is written straight to the
     * connection.
     */
    public boolean sendPacket(Packet pkt, boolean storeToRmq) {
        boolean sent;

        if (storeToRmq) {
            // send with rmq
            if (mRmq2Manager != null) {
                sent = mRmq2Manager.send(pkt);
            } else {
                sent = mRmqManager.send(pkt);
            }
        } else {
            // send without rmq
            sent = sendPacketOverMcsConnection(pkt);
        }

        return sent;
    }

    /**
     * send packet over the current connection.
     * For connection level packets, e.g. login, logout, heartbeat ping/ack
     */
    @Override
    public boolean sendPacketOverMcsConnection(Packet pkt) {
        // Returns false instead of throwing when there is no connection or the connection rejects
        // the write with IllegalStateException; any other exception propagates to the caller.
        boolean sent = false;
        IllegalStateException err = null;

        XMPPConnection conn = getConnection();
        if (conn != null) {
            try {
                conn.sendPacket(pkt);
                sent = true;
            } catch (IllegalStateException x) {
                err = constructException(x.getMessage());
            }
        } else {
            err = constructException(null);
        }
        if (LogTag.sDebug && err != null) {
            log ("send packet " + pkt + " caught " + err);
        }

        return sent;
    }

    /**
     * Runs on the caller's thread. It cancels a pending alarm, drops any existing connection with
     * error 0 so the close looks clean, and sets state 2. Without a network it sets error 1 and
     * state 1 and returns false with no alarm armed. Otherwise it takes the async wake lock and
     * queues the worker connect.
     */
    public boolean connect() {
        LogTag.queryLoggingLevel();
        cancelReconnectAlarm();
        mLastConnectAttemptTs = SystemClock.elapsedRealtime();

        // Close any pending connection
        if (getConnection() != null) {
            if (LogTag.sDebugConnection) {
                logconn("connect: first close existing connection!");
            }

            setConnectionError(0);
            // Closes the old connection synchronously and without a disconnect broadcast before
            // the new attempt starts.
            closeConnection(false);
        }
        setConnectionState(2);

        boolean ret = true;

        if (!pollNetworkAvailable()) {
            log("connect: network unavailable, set state=PENDING, err=NO_NETWORK");
            setConnectionError(1);
            setConnectionState(1);
            ret = false;
        } else {
            // Connect asynchronously on the worker thread; the async wakelock
            // is held until the connection attempt has finished.
            if (LogTag.sDebugWakeLock) {
                logconn("connect: acquire wakelock, async connect...");
            }
            // Held until connectionEstablished or handleDoConnectError releases it, or for at most
            // 70 s through the timer.
            acquireAsyncWakeLock();
            if (mWorkerHandler != null) {
                Message msg = mWorkerHandler.obtainMessage(100);
                mWorkerHandler.sendMessage(msg);
            }
        }
        
        return ret;
    }
    
    /**
     * Retry the connection because of a connection problem.
     * @param now try to connect now or later (use alarm)
     */
    public void retryConnection(boolean now) {
        // Later means arming the alarm with the current backoff delay and setting state 1, which
        // the alarm receiver requires before it connects.
        if (now) {
            if (LogTag.sDebugConnection) {
                logconn("retryConnection now");
            }
            connect();
        } else {
            if (LogTag.sDebugConnection) {
                logconn("retryConnection later");
            }
            setReconnectAlarm();
            setConnectionState(1);
        }
    }

    /**
     * Arms one exact wakeup alarm at now plus mReconnectDelay, then doubles the delay only while
     * the doubled value stays below the maximum. For example, with an initial 5000 ms and a
     * maximum of 30000, alarms come after 5000, 10000, 20000 and then 20000 again, since 40000 is
     * not below 30000. A call while an alarm is armed changes nothing.
     */
    private void setReconnectAlarm() {
        synchronized (this) {
            if (mReconnectAlarmSet) {
                if (LogTag.sDebugConnection) {
                    log("setReconnectAlarm: alarm already set");
                }
            } else {
                if (mReconnectAlarmIntent == null) {
                    if (LogTag.sDebugConnection) {
                        log("setReconnectAlarm: initialize alarm intents");
                    }

                    // The receiver registration and the PendingIntent are created once and reused
                    // until clearReconnectAlarm drops them.
                    mContext.registerReceiver(mReconnectReceiver, new IntentFilter(
                                              "com.google.android.intent.action.GTALK_RECONNECT"));
                    mReconnectAlarmIntent = new Intent("com.google.android.intent.action.GTALK_RECONNECT");
                    // One alarm per connection: the account id keeps it apart from the others'.
                    mReconnectAlarmSender = PendingIntent.getBroadcast(mContext,
                            (int) getAccountId(), mReconnectAlarmIntent, 0);
                }

                // If last connection was minimum duration, reset to use the shorter delay
                // before reconnect.
                if (mLastConnectionAttemptSuccessful && lastConnectionWasOfMinimumDuration()) {
                    if (LogTag.sDebugConnection) {
                        logconn("setReconnectAlarm: resetting connection timer because the last "
                                + "connection attempt was successful and of minimum duration");
                    }
                    resetReconnectionTimer(true);
                }

                if (LogTag.sDebugConnection) {
                    logconn("setReconnectAlarm: retry in " + mReconnectDelay + " ms");
                }
                mReconnectTime = SystemClock.elapsedRealtime() + mReconnectDelay;
                mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, mReconnectTime,
                                  mReconnectAlarmSender);
                mReconnectAlarmSet = true;

                // Double the delay for the next attempt, up to the maximum.
                if (mReconnectDelay*2 < mMaxReconnectDelay) {
                    mReconnectDelay *= 2;
                }
            }
        }
    }

    /**
     * Beyond cancelling, this unregisters the receiver and cancels the PendingIntent, so the next
     * setReconnectAlarm rebuilds both; logout calls it.
     */
    private void clearReconnectAlarm() {
        cancelReconnectAlarm();
        synchronized (this) {
            if (mReconnectAlarmIntent != null) {
                if (LogTag.sDebugConnection) {
                    logconn("clearReconnectAlarm");
                }
                mContext.unregisterReceiver(mReconnectReceiver);
                mReconnectAlarmIntent = null;
                mReconnectAlarmSender.cancel();
                mReconnectAlarmSender = null;
            }
        }
    }

    /**
     * Cancels only an armed alarm and keeps the receiver registered; connect() and the receiver
     * both call it. It is also what clears mReconnectAlarmSet after an alarm fires.
     */
    private void cancelReconnectAlarm() {
        synchronized (this) {
            if (!mReconnectAlarmSet || mReconnectAlarmSender == null) {
                if (LogTag.sDebugConnection) {
                    logconn("cancelReconnectAlarm: no alarm set");
                }
            } else {
                if (LogTag.sDebugConnection) {
                    logconn("cancelReconnectAlarm");
                }
                mAlarmManager.cancel(mReconnectAlarmSender);
                mReconnectAlarmSet = false;
            }
        }
    }

    /**
     * Binds the heartbeat alarm to the new connection and the connection back to the alarm; does
     * nothing without heartbeat settings.
     */
    private void startHeartbeatAlarm(XMPPConnection connection) {
        synchronized (this) {
            if (mHeartbeatAlarm != null) {
                mHeartbeatAlarm.setConnection(connection);
                mHeartbeatAlarm.startAlarm();
                connection.setHeartbeatAlarm(mHeartbeatAlarm);
            }
        }
    }

    private void clearHeartbeatAlarm() {
        synchronized (this) {
            if (mHeartbeatAlarm != null) {
                mHeartbeatAlarm.clearAlarm();
            }
        }
    }

    public void connectionClosed(int connId, int errCode, boolean notifyError) {
        // Overload that always allows a reconnect.
        connectionClosed(connId, errCode, notifyError, true);
    }

    /**
     * Triggered when the XMPP connection is closed for any reason.
     * @param connId - the id of the connection that caused the close.
     * @param notifyError if set, broadcast the disconnection
     */
    public void connectionClosed(int connId, int errCode, boolean notifyError, boolean require_reconnect) {
        // Holds the simple wake lock for the whole cleanup. A close for an id other than the live
        // connection's, which is 0 when there is none, is ignored, so late reports from a replaced
        // connection cannot tear down the new one. Otherwise it records the error, duration and
        // history. It then arms a reconnect if the session is open, the error is not an
        // authentication error and reconnect is allowed; if not, it sets state 0.
        WakeLockDiagnostics wakeLockDiag =  new WakeLockDiagnostics("connectionClosed");
        acquireSimpleWakeLock("connectionClosed");
        try {
            wakeLockDiag.wakeLockAcquired();
            XMPPConnection connection = getConnection();
            // For example, closeConnection with no connection passes id 0, which matches here, so
            // the cleanup still runs.
            int currConnId = connection != null ? connection.getLocalConnectionId() : 0;
            if (connId != currConnId) {
                if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                    log("connectionClosed called for old conn(id=" + connId + "), "
                        + "new connection id is " + currConnId
                        + ", ignore");
                }
                return;
            } 
            log("connectionClosed: connId=" + connId 
                    + ", error=" + ConnectionError.toString(errCode));

            // Reports a failed connection on mNetworkType to the service.
            getGTalkService().reportInetCondition(false, mNetworkType);
            // Set this to null before setting the error so that it does not get sent back when
            // shutting down the old connection. 
            setConnection(null);
            setConnectionError(errCode);
            // The roster counts as not fetched again until the next login fetches it.
            mConnectionContext.getRosterHandler().setRosterFetched(false);

            // Drop the old connection
            clearHeartbeatAlarm();
            // Both calls read mConnectionStartTime, so they must run before it is zeroed at the
            // end of the method.
            addConnectionDuration();
            addConnectionClosedEvent(errCode);
            if (isSessionOpen() &&
                    !ConnectionError.isAuthenticationError(errCode) &&
                    require_reconnect) {
                // Schedule an alarm to reconnect
                retryConnection(false);
            } else {
                setConnectionState(0);
            }
            // Runs on every accepted close, whether or not a reconnect was scheduled.
            mConnectionContext.getChatManager().rejoinRoomsForGroupChats();

            // Notify application.
            if (notifyError) {
                this.broadcastDisconnected(errCode);
            }
            mConnectionStartTime = 0;
        } finally {
            wakeLockDiag.timeElapsedSinceWakelockAcquired();
            releaseSimpleWakeLock("connectionClosed");
        }
    }

    /**
     * Forwards the connection state to the non-default IM sessions.
     * 
     * @param connState
     */
    private void connectionStateChanged(int connState) {
        // Pushes the default session's state and error to every other session, skipping index 0
        // because that is the default session itself. With exactly one extra session no list copy
        // is made. The state and error are read after the lock is released.
        IImSession imSessionsQuickCopy = null;
        ArrayList<IImSession> imSessionsCopy = null;
        mSessionsReadLock.lock();
        try {
            int size = mImSessions.size();
            if (size > 1) {
                if (size == 2) {
                    imSessionsQuickCopy = mImSessions.get(1);
                } else {
                    // Otherwise imSessionsQuickCopy stays null and
                    // imSessionsCopy is filled
                    imSessionsCopy = new ArrayList<IImSession>(mImSessions.subList(1, size));
                }
            } else {
                // no non-default sessions: return right away
                return;
            }
        } finally {
            mSessionsReadLock.unlock();
        }
        int currentState = getConnectionState().getState();
        int currentError = getConnectionError();
        if (imSessionsQuickCopy != null) {
            ImSession imSessionsImpl = ((ImSessionWrapper)imSessionsQuickCopy).getSessionImpl();
            imSessionsImpl.hostSessionConnectionStateChanged(currentState,
                    currentError);
        } else {
            for(IImSession imSession : imSessionsCopy) {
                ImSession imSessionsImpl = ((ImSessionWrapper)imSession).getSessionImpl();
                imSessionsImpl.hostSessionConnectionStateChanged(currentState,
                        currentError);
            }
        }
    }

    /**
     * Broadcast the connection success event.
     */
    private void broadcastConnected(String jidFromServer) {
        // The broadcast carries the bare account address and the resource the server assigned.
        Intent broadcastIntent = new Intent("android.intent.action.GTALK_CONNECTED");
        broadcastIntent.putExtra("account", this.getUserBareAddress());
        broadcastIntent.putExtra("resource", StringUtils
                .parseResource(jidFromServer));
        getContext().sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast the disconnection event.
     * @param err the connection error
     */
    private void broadcastDisconnected(int err) {
        Intent broadcastIntent = new Intent("android.intent.action.GTALK_DISCONNECTED");
        broadcastIntent.putExtra("account", this.getUserBareAddress());
        broadcastIntent.putExtra("err", err);
        getContext().sendBroadcast(broadcastIntent);
    }

    public long getAccountId() {
        return mAccountId;
    }

    private TalkContract.AccountSettings.QueryMap mSettingsMap;

    /** The account's chat settings (notifications), kept up to date. */
    public synchronized TalkContract.AccountSettings.QueryMap getSettingsMap() {
        // Created lazily on first use and bound to the service handler; synchronized so that
        // concurrent first calls create only one map.
        if (mSettingsMap == null) {
            mSettingsMap = new TalkContract.AccountSettings.QueryMap(
                    mContext.getContentResolver(), getAccountId(), true, mServiceHandler);
        }
        return mSettingsMap;
    }

    /**
     * Marks points in the history that are not connection states: 1 heartbeat timeout, 2 IM login,
     * 3 IM logout, 4 login, 5 logout, as printed by dump. Any other type prints only the time.
     */
    public static class SpecialConnectionEvent extends ConnectionEvent {
        private int mEventType;

        public SpecialConnectionEvent(int eventType) {
            mEventType = eventType;
        }

        @Override
        void dump(PrintWriter pw) {
            super.dump(pw);

            switch(mEventType) {
            case 1:
                pw.print("HEARTBEAT TIMEOUT");
                break;
            case 2:
                pw.print("IM LOGIN");
                break;
            case 3:
                pw.print("IM LOGOUT");
                break;
            case 4:
                pw.print("LOGIN");
                break;
            case 5:
                pw.print("LOGOUT");
                break;
            }
        }
    }

    private void addConnectionDuration() {
        // Whole seconds, truncated. It is skipped when no connection was established, so failed
        // attempts leave the last recorded duration as it was.
        if (mConnectionStartTime != 0) {
            synchronized(mConnectionDurations) {
                long connectionDuration = ((SystemClock.elapsedRealtime() - mConnectionStartTime) / 1000);
                mConnectionDurations.addElement(connectionDuration);
            }
        }
    }

    /**
     * Returns the total number of times the account connected to the server
     */
    public Integer getNumberOfConnectionsMade() {
        synchronized(mNumConnectionsMade) {
            return mNumConnectionsMade;
        }
    }

    /**
     * Returns the total number of times the account attempted connecting to
     * the server.
     */
    public Integer getNumberOfConnectionsAttempted() {
        synchronized(mNumConnectionsAttempted) {
            return mNumConnectionsAttempted;
        }
    }

    /**
     * Returns the number of seconds during which the account was
     * connected to the server in the currently connected session.
     */
    public int getConnectionUptime() {
        if (!isConnected())
            return 0;
        return (int) (SystemClock.elapsedRealtime() - mConnectionStartTime) / 1000;
    }
    /**
     * return the last activity time from server 
     * (last time recieved a packet or ping from server
     */

    public long getLastActivityFromServerTime() {
		// -1 when not connected; otherwise the connection's own timestamp is returned.
		long result = -1;
		if (isConnected() && mConnection != null)
			result = getConnection().getLastActivityFromServerTime();

		return result;
	}

    /**
     * return the last activity time form device 
     * (last time sent a packet from device)
     */
    public long getLastActivityToServerTime() {
		long result = -1;

		if (isConnected() && mConnection != null)
			result = getConnection().getLastActivityToServerTime();

		return result;
	}

    public void clearStats() {
		// Resets the counters and the duration list. An empty list makes
		// lastConnectionWasOfMinimumDuration return true, so the next alarm restarts the backoff.
		synchronized (this) {
			// reset the numbers
			mNumConnectionsMade = 0;
			mNumConnectionsAttempted = 0;
			mConnectionDurations.clear();
		}
    }

    /**
     * 
     * @param providerName
     * @param create if true and the session doesn't exist, then create it
     * @return the ImSession for the provider, if create is false and no session exists, return null
     */
    public IImSession getImSessionForProvider(String providerName, boolean create) {
    	// Resolves the provider name to an id through the content provider. An unknown name, with
    	// an id of 0 or less, logs an error and returns null even when create is true.
    	if (LogTag.sVerbose) {
    		log("getImSessionForProvider " + providerName);
    	}
        long providerId = TalkContract.Provider.getProviderIdForName(mContext.getContentResolver(),
                providerName);
        IImSession session;
        if (providerId <= 0) {
            loge("getImSessionForProvider called with unsupported provider " 
                    + providerName);
            session = null;
        } else {
        	session = getImSession(providerName, providerId, create);
        }
        return session;
    }

    public IImSession getImSessionForProviderId(long providerId, boolean create) {
    	// Ids of 0 or less return null without any lookup. Otherwise the name is looked up only to
    	// create and label a new session.
    	IImSession session;
        if (providerId <= 0) {
        	session = null;
        } else {
        	if (LogTag.sVerbose) {
        		log("getImSessionForProviderId " + providerId);
        	}
	        String providerName = TalkContract.Provider.getProviderNameForId(
	                mContext.getContentResolver(), providerId);
	        session = getImSession(providerName, providerId, create);
        }
        return session;
    }
    
    public IImSession getImSessionForAccountId(long accountId) {
    	// Linear search by each wrapper's account id under the read lock; ids of 0 or less return
    	// null at once.
    	IImSession retVal = null;
    	if (accountId <= 0) {
    		return retVal;
    	}
    	mSessionsReadLock.lock();
    	try {
	        for (ImSessionWrapper imSessionWrapper : mImSessions) {
				long accountIdFromSession = imSessionWrapper.getAccountId();
				if (accountIdFromSession == accountId) {
					retVal = imSessionWrapper;
					break;
				}
			}
    	} finally {
    		mSessionsReadLock.unlock();
    	}

    	return retVal;
    }

    /**
     * 
     * @param providerName
     * @param providerId
     * @param create if true and the session doesn't exist, then create it
     * @return the ImSession for the provider, if create is false and no session exists, return null
     */
    private IImSession getImSession(String providerName, long providerId, boolean create) {
    	// Returns an existing session for the provider id. When there is none and create is set,
    	// it builds and wraps a new one and appends it under the write lock. A null from
    	// createImSession returns null and adds nothing.
    	IImSession session = internalGetImSessionByProviderId(providerId);
    	if ((session == null) && create) {
    		ImSession sessionImpl = ImSession.createImSession(providerName, providerId,
    				mConnectionContext);
    		if (sessionImpl == null) {
    			loge("create IM session for providerName=" + providerName + " returned null!");
    			return null;
    		}
    		ImSessionWrapper sessionWrapper = new ImSessionWrapper(sessionImpl);
    		mSessionsWriteLock.lock();
    		try {
    			mImSessions.add(sessionWrapper);
    		} finally {
    			mSessionsWriteLock.unlock();
    		}
    		session = sessionWrapper;
    	}
    	return session;
    }

    /**
     * Find an IImSession in our list of active sessions which is for the specified provider
     */
    private IImSession internalGetImSessionByProviderId(long aServiceProviderId) {
    	// Returns the first wrapper whose service provider id matches, or null.
    	IImSession retVal = null;
    	mSessionsReadLock.lock();
    	try {
	        for (ImSessionWrapper imSessionWrapper : mImSessions) {
	            long id = imSessionWrapper.getServiceProviderId();
	            if (id == aServiceProviderId) {
	                retVal = imSessionWrapper;
	                break;
	            }
	        }
    	} finally {
    		mSessionsReadLock.unlock();
    	}
        return retVal;
    }

    public IImSession getDefaultImSession() {
        return mDefaultImSession;
    }
  
    public ImSession getDefaultImSessionImpl() {
        // Unwraps the default session; every caller depends on init having stored it.
        return ((ImSessionWrapper)mDefaultImSession).getSessionImpl();
    }

    void onImSessionLoggedOut() {
        logoutIfNotUsed();
    }

    /**
     * Called when an IM session is logged out or when GTalk is deactivated.
     * Check if any remaining session is still online, or not:
     * if (not) {
     *     - if we should keep the connection alive?
     *         - if (no) => logout
     *         - if (yes) => do nothing 
     * } else {
     *     - immediately do nothing (another session is still online)
     * }
     */
    public void logoutIfNotUsed() {
        log("logoutIfNotUsed");
        mSessionsReadLock.lock();
        try {
            // Any online session, the default one included, keeps the connection.
            for (ImSessionWrapper imSessionWrapper : mImSessions) {
                ConnectionState state = imSessionWrapper.getConnectionState();
                if (state.isOnline()) {
                    log("logoutIfNotUsed: found online session(s), bail");
                    return;
                }
            }
        } finally {
            mSessionsReadLock.unlock();
        }

        if (getGTalkService().shouldTryToConnect()) {
            log("logoutIfNotUsed: shouldTryToConnect=true, bail");
        } else {
            logout();
        }
    }

    public void sendDeviceIdleIfInactive() {
        // Sends only when the service reports the user idle; a return to active is not sent here.
        boolean userIdle = getGTalkService().isUserIdle();
        if (userIdle) {
            sendDeviceIdleStatus(true);
        }
    }

    public boolean sendDeviceIdleStatus(boolean idle) {
        // A repeated idle report is skipped, but an active report is always sent. The idle flag
        // changes only when the packet reaches the connection. Idle bypasses the RMQ managers and
        // goes straight to the connection, so it fails when not connected.
        boolean success = false;
        if (idle && isIdleStatusSent()) {
            success = true;
        } else {
            Idle idleIq = new Idle();
            idleIq.setIdle(idle);
            idleIq.setSendAwayPresenceWhenIdle(getGTalkService().getShowAwayOnIdle());
            if (sendPacket(idleIq, false)) {
                success = true;
                if (idle) {
                    setIdleStatusSent(true);
                } else {
                    setIdleStatusSent(false);
                }
            }
        }
        return success;
    }

    private void setIdleStatusSent(boolean idle) {
        mDeviceIdleStatusSent = idle;
    }

    /**
     * connectionEstablished clears it on every new connection, so the idle state is sent again
     * after a reconnect.
     */
    private boolean mDeviceIdleStatusSent = false;
    private boolean isIdleStatusSent() {
        return mDeviceIdleStatusSent;
    }

    public void notifyLastDataMessageReceived() {
        mLastDataMessageReceivedTs = System.currentTimeMillis();
    }

    /**
     * Runs on the worker. It checks the auth token, rebuilds the account from settings, opens an
     * SSL XMPP connection, publishes it, logs in with the RMQ state and applies any heartbeat
     * config, ending in state 3. Each failure kind is mapped to a connection error. The finally
     * block then either finishes setup through connectionEstablished or hands off to
     * handleDoConnectError, and each of these releases the async wake lock.
     */
    private void doConnect() {
        XMPPConnection connection = null;
        int connectionError = 0;
        XMPPError xmppError = null;
        try {
            Log.i("GTalkService", "doConnect: start...");
            
            // Stays false unless connectionEstablished completes; setReconnectAlarm reads it.
            mLastConnectionAttemptSuccessful = false;
            setConnectionError(0);

            // The GTalkService detects and handles connection failures itself,
            // so use a short reply timeout and no smack side keep alive.
            SmackConfiguration.setPacketReplyTimeout(20 * 1000);
            SmackConfiguration.setKeepAliveInterval(0);

            String userName = mAccount.getUsername();
            String authToken = mAccount.getAuthToken();
            String deviceId = mAccount.getDeviceId();

            // An empty token fails before any network use, as XMPP error 400 carried by
            // MissingAuthTokenError. That becomes error 4 and a request for a new token.
            if (TextUtils.isEmpty(authToken)) {
                if (LogTag.sDebugConnection) {
                    logconn("doConnect: EMPTY AUTH-TOKEN, cannot make connection!");
                }
                throw new XMPPException(new MissingAuthTokenError(400, "empty auth-token"));
            }

            // Create the configuration for this new connection
            Account account = Account.createAccountFromSettings((GTalkService)mContext,
                    userName, authToken, deviceId);
            String host = account.getHost();
            int port = account.getPort();
            String svc = account.getDomain();
            Map<String, String> loginFeatures = account.getLoginSettings();

            // Reassign the Account with the values from the settings
            mAccount = account;

            // The UnknownHostException is wrapped so the catch below maps it to error 3.
            if (TextUtils.isEmpty(host) || port < 0) {
                loge("EMPTY HOSTNAME or INVALID PORT(" + port 
                        + "), cannot make connection!");
                mLastConnectionAttemptSuccessful = false;
                throw new XMPPException(new UnknownHostException(
                                                      "empty hostname/invalid port"));
            }

            // The handshake timeout comes from Gservices, default 60000 ms, and is used for both
            // the socket factory and the connection.
            int handshakeTimeoutMs = Gservices.getInt(mContext.getContentResolver(),
                    "gtalk_ssl_handshake_timeout_ms", 60000); // 1 minute
            if (LogTag.sDebugConnection) {
                logconn("doConnect: new sslXmppConn, handshake timeout=" 
                        + handshakeTimeoutMs);
            }
            SSLSocketFactory sslSocketFactory
                    = SSLCertificateSocketFactory.getDefault(handshakeTimeoutMs,
                            new SSLSessionCache(mContext));
            XMPPConnection sslXmppConn =
                new SSLXMPPConnection(host, port, handshakeTimeoutMs, true, svc,
				               sslSocketFactory);

            // We keep track of # of connections being attempted
            bumpConnectionsAttemptedCount();

            // Make the connection
            connection = sslXmppConn;
            // The connection shares the simple wake lock, and this object receives its close
            // events as its listener.
            connection.setWakeLock(mSimpleWakeLock);
            connection.setAccountId(getAccountId());
            connection.addConnectionListener(this);

            connection.connect();

            // The connection id is elapsed realtime in tenths of a second; for example, 123456 ms
            // gives 1234. connectionClosed compares it to discard closes from older connections.
            connection.setLocalConnectionId((int)(SystemClock.elapsedRealtime()/100));

            String resource = getGTalkService().getJidResource();
            // An empty resource aborts before the connection is published; the
            // IllegalStateException is mapped to error 2.
            if (TextUtils.isEmpty(resource)) {
                throw new IllegalStateException("empty JID resource");
            }

            // Set mConnection now so doLogout() finds the (not yet logged in)
            // connection if logout() is called while login is in progress.
            setConnection(sslXmppConn);

            if (LogTag.sDebugConnection) {
                logconn("login: username=" + userName
                        + ", resource=" + resource);
            }

            // Compression is enabled only when the Gservices value gtalk_compress2 is exactly 1;
            // the same value is also passed to login.
            int gmergeFeatures = Gservices.getInt(mContext.getContentResolver(), 
                                                  "gtalk_compress2", 0);
            if (gmergeFeatures == 1) {
                connection.getConnectionConfiguration().setCompressionEnabled(true);
            }

            // upload heartbeat statistics to the server when checkin
            HeartbeatStat hbStat = null;
            // hbStat stays null, so no statistics go with the login, unless
            // shouldUploadHeartbeatStat returns true.
            if (shouldUploadHeartbeatStat()) {
                hbStat = mHeartbeatStat;
                if (LogTag.sDebugConnection) {
                    log("Heartbeat stat uploaded: " + hbStat);
                }
            }

            // RMQ2 use follows whether init created an Rmq2Manager, not the flags of the account
            // rebuilt above.
            boolean useRmq2Protocol = false;
            boolean rmq2SupportRmq =
                mAccount.getSupportRmqAndRmq2();

            int rmqAckInterval = mAccount.getRmqAckInterval();

            // 1. Setup RMQ2 protocol manager
            List<String> listOfInitialS2dRmqIds = null;
            if (mRmq2Manager != null) {
                useRmq2Protocol = true;
                mRmq2Manager.setAckingInterval(rmqAckInterval);
                listOfInitialS2dRmqIds =
                    mRmq2Manager.processAndRetrieveInitialS2dIds();
            }

            // 2. Setup RMQ protocol manager
            long lastRcvdRmqId = -1;
			
            // The RMQ acking interval and last received id are set up when RMQ2 is off or both
            // protocols are supported; otherwise lastRcvdRmqId stays -1.
            if (!useRmq2Protocol || rmq2SupportRmq) {
                mRmqManager.setAckingInterval(rmqAckInterval);
                lastRcvdRmqId = mRmqManager.getLastReceivedRmqIdFromServer();
            }

            // The login carries the RMQ mode and last received id, the RMQ2 initial ids, the
            // compression value, the heartbeat statistics and the account's login settings
            // gathered above.
            connection.login(userName, authToken, resource,
                    deviceId,
                    (!useRmq2Protocol || rmq2SupportRmq),
                    lastRcvdRmqId,
                    useRmq2Protocol, listOfInitialS2dRmqIds,
                    false, gmergeFeatures, false,
                    hbStat, loginFeatures);

            // Reset so that the next time the login request is sent, the same
            // heartbeat statistics are not sent again.
            mHeartbeatStat.timeout = false;
            mHeartbeatStat.ip = null;

            // Check if server has updated the heartbeat config
            HeartbeatConfig config = connection.getHeartbeatConfig();
            // A server config may change the service's heartbeat interval and upload setting. Only
            // positive intervals and non-null upload flags are applied.
            if (config != null) {
                if (LogTag.sDebugConnection) {
                    log("Server sent heartbeat config: " + config);
                }
                mHeartbeatStat.ip = config.ip;
                if (config.uploadStat != null) {
                    getGTalkService().setUploadHeartbeatStat(config.uploadStat);
                }
                if (config.interval > 0) {
                    getGTalkService().setHeartbeatInterval(config.interval);
                }
            }

            // The MCS login succeeded.
            setConnectionState(3);
        } catch (XMPPException ex) {
            // The wrapped cause is checked first: unknown host gives error 3 and other IO gives 2.
            // Otherwise the XMPP error is kept for translateXMPPError, or error 10 is used when
            // there is none.
            Throwable wrappedThrowable = ex.getWrappedThrowable();
            if (wrappedThrowable instanceof UnknownHostException) {
                connectionError = 3;
                logw("doConnect: caught " + ex);
            } else if (wrappedThrowable instanceof IOException) {
                // Network IO error
                connectionError = 2;
                logw("doConnect: caught " + ex);
            } else {
                xmppError = ex.getXMPPError();
                loge("xmppError = " + xmppError + " " + ex.getMessage());
                if (xmppError == null) {
                    connectionError = 10;
                }
            }
        } catch (IllegalStateException ex) {
            // An IllegalStateException, such as the empty resource above, counts as error 2.
            logw("doConnect: caught " + ex);
            connectionError = 2;
        } catch (Exception ex) {
            loge("doConnect: caught ", ex);
            connectionError = 10;
        } finally {
            // Success means no mapped error and no XMPP error. Even then connectionEstablished can
            // throw IllegalStateException if the connection drops during post-auth setup. In that
            // case the state is put back to 1 if it had reached logged in.
            if (connectionError == 0 && xmppError == null) {
                // A successful login resets the count of consecutive error 5 results.
                updateAuthErrorStats(0);

                try {
                    connectionEstablished();
                    getGTalkService().reportInetCondition(true, mNetworkType);
                    if (LogTag.sDebugConnection) {
                        logconn("doConnect: DONE. JID received from server = "
                            + connection.getUser());
                    }
                } catch (IllegalStateException e) {
                    Log.w("GTalkService", "connectionEstablished: caught " + e);
                    getGTalkService().reportInetCondition(false, mNetworkType);
                    
                    if (getConnectionState().isLoggedIn()) {
                        log("doConnect: reset connection state to PENDING");
                        setConnectionState(1);
                    }
                }
            } else {
                handleDoConnectError(connectionError, xmppError);
            }
        }
    }

    /**
     * Translates an XMPP error, updates the auth-expiry count, records the error and closes with a
     * broadcast. After the configured number of consecutive error 5 results, the close does not
     * reconnect, the user gets an auth notification and the count restarts. Error 4, and error 5
     * below the limit, ask the service for a new token. For example, with the default limit of 3,
     * the third error 5 in a row stops retrying.
     */
    private void handleDoConnectError(int connectionError, XMPPError xmppError) {
        boolean reachedRetryThresholdForAuthExpiration = false;
        boolean requireReconnect = true;
        try {
            Log.i("GTalkService", "handleDoConnectError: error=" + connectionError + 
                    ", XmppError=" + xmppError);
            if (xmppError != null) {
                connectionError = translateXMPPError(xmppError);
                if (LogTag.sVerbose) {
                    log("run: translateXMPPError => " + connectionError);
                }
            }

            updateAuthErrorStats(connectionError);
            reachedRetryThresholdForAuthExpiration = 
                reachedRetryThresholdForAuthExpiration();

            setConnectionError(connectionError);
            if (reachedRetryThresholdForAuthExpiration) {
                requireReconnect = false;
            }
            closeConnection(true, requireReconnect);
            if (connectionError == 4 || 
                    (connectionError == 5 &&
                            reachedRetryThresholdForAuthExpiration == false)) {
                requestToRefreshAutoToken();
            }
        } finally {
            if (reachedRetryThresholdForAuthExpiration) {
                logw("Repeating AUTH EXPIRED failures. Stop retrying.");
                getGTalkService().getStatusBarNotifier().notifyAuthError(
                        getUsername(), getAccountId(), getSettingsMap());
                updateAuthErrorStats(0);
            }
            if (LogTag.sDebugWakeLock) {
                log("handleDoConnectError: release wakelock");
            }
            // Released on every path, including the ones where closing throws.
            releaseAsyncWakeLock();
        }
    }

    public void requestToRefreshAutoToken() {
        if (LogTag.sDebug) {
            log("auth failed, ask to refresh auto token");
        }
        // Message 200 on the service handler carries this connection as obj, so the service knows
        // which account needs a new token.
        Message msg = mServiceHandler.obtainMessage(200);
        msg.obj = this;
        msg.sendToTarget();
    }

    private void closeConnection(boolean notifyApp) {
        closeConnection(notifyApp, true);
    }

    /**
     * Does the state cleanup synchronously through connectionClosed with the current error, then
     * closes the socket on a new thread. Because the connection field is cleared first, any later
     * close report from the old connection carries its old id and is ignored.
     */
    private void closeConnection(boolean notifyApp, boolean mayReconnect) {
        if (LogTag.sDebugConnection) {
            logconn("closeConnection: notify=" + notifyApp);
        }
        XMPPConnection conn = getConnection();
        int error = getConnectionError();

        if (conn != null) {
            // Clean up the connection related state immediately
            // from the current thread, but defer the
            // the socket close to a separate thread.
            connectionClosed(conn.getLocalConnectionId(), error, notifyApp, mayReconnect);
            // Close the old connection.
            asyncCloseConnection(conn);
        } else {
            connectionClosed(0, error, notifyApp, mayReconnect);
        }
        if(LogTag.sDebugConnection) {
            logconn("closeConnection: done ");
        }
    }

    private void asyncCloseConnection(final XMPPConnection closeConnection) {
        // A new thread is started for each close, and nothing waits for it or tracks it.
        new Thread("close-XMPP-connection") {
                @Override
                public void run() {
					closeConnection.close(false);
				}
		}.start();
    }
    /**
     * Called when a packet listener closes with an error.
     */
    @Override
    public void connectionClosedOnError(int connId, Exception ex) {
        // Keeps an error already recorded as 1, 6 or 5. Otherwise it derives one from the
        // exception: a translated XMPP error, 3 for a host-unknown stream error, 2 for IO or
        // protobuf stream failures, and 10 for any other type. An XMPPException with neither an
        // XMPP error nor host-unknown keeps the current error. The cleanup is passed to the worker
        // rather than done on the calling thread.
        if (LogTag.sDebug) {
            log("connectionClosedOnError: " + ex);
        }
        int connError = getConnectionError();

        // Translate the MCS exception to a connection error.
        if (connError != 1
                && connError != 6
                && connError != 5) {
            if (ex instanceof XMPPException) {
                XMPPException xex = (XMPPException)ex;
                XMPPError xerr = xex.getXMPPError();
                Throwable t = xex.getWrappedThrowable();
                if (LogTag.sDebugConnection) {
                    logconn("connectionClosedOnError: xmppError = " + xerr + ", ex=" + t);
                }
                if (xerr != null) {
                    connError = translateXMPPError(xerr);
                } else {
                    StreamError error = xex.getStreamError();
                    if (error != null && "host-unknown".equals(error.getCode())) {
                        // server can't find host for some reasons
                        connError = 3;
                    }
                }
            } else if ((ex instanceof IOException || ex instanceof ProtoBufStreamException)) {
                // A broken connection
                connError = 2;
            } else {
                connError = 10;
            }
        }
        sendConnectionClosedMessage(connId, connError);
    }

    /**
     * Called when the connection has been closed from the server side.
     */
    @Override
    public void connectionClosed(int connId) {
        // A close from the server side keeps whatever error is recorded now.
        sendConnectionClosedMessage(connId, getConnectionError());
    }

    // sent a message to the worker handler thread to cleanup GTalk connection.
    private void sendConnectionClosedMessage(int connId, int errorCode) {
        // Dropped once logout has nulled the worker handler.
        if (mWorkerHandler != null) {
            Message msg = mWorkerHandler.obtainMessage(500);
            msg.arg1 = errorCode;
            msg.arg2 = connId;
            mWorkerHandler.sendMessage(msg);
        }
    }
    
    private void checkConnection() throws IllegalStateException {
        if (!isConnected()) {
            throw new IllegalStateException(
                    "Not connected to server");
        }
    }

    /**
     * Called when a connection is established
     */
    public void connectionEstablished()
            throws IllegalStateException {
        // Called on the worker after login. It records the start time and count, adopts the
        // server's JID, resource and service name, and broadcasts connected. It then wires the IQ
        // and HTTP response managers, sends the roster or batch query, runs queued delayed logins
        // and starts heartbeats. Each checkConnection throws if the connection dropped meanwhile,
        // which skips the rest. The async wake lock is released either way.
        try {
            Log.i("GTalkService", "connectionEstablished");
            XMPPConnection conn = getConnection();
            checkConnection();

            mConnectionStartTime = SystemClock.elapsedRealtime();

            // Now that we are connected, update the number of connections
            // we've  made
            bumpConnectionCount();
            
            setServerAddress(conn.getServiceName());
            String jidFromServer = conn.getUser();
            setJid(jidFromServer);
            setUserBareAddress(StringUtils.parseBareAddress(jidFromServer));
            String resource = StringUtils.parseResource(jidFromServer);
            // The server's resource becomes the service resource, so the next setAccount and
            // doConnect use it.
            getGTalkService().setJidResource(resource);

            // Flag indicates that the connection attempt with the server succeeded.
            mLastConnectionAttemptSuccessful = true;
            broadcastConnected(jidFromServer);

            // Initialize the IQ manager for this connection
            mConnectionContext.getIQPacketManager().initConnection(conn);
            mConnectionContext.getHttpResponseManager().initConnection(conn);
            checkConnection();

            // Reset so that the idle state is sent again on this new connection.
            setIdleStatusSent(false);

            // Post authentication procedure starts here.
            if (!sendRosterRequestIfAsked()) {
                throw new IllegalStateException("sending roster request failed");
            }
            checkConnection();

            callDelayedLoginCallbacks(conn);
            startHeartbeatAlarm(conn);
        } finally {
            if (LogTag.sDebugWakeLock) {
                log("connectionEstablished: release wakelock");
            }
            releaseAsyncWakeLock();
        }
    }

    private void callDelayedLoginCallbacks(XMPPConnection conn) {
        // Each queued login gets listeners for the new connection, logs in and is removed, so it
        // runs only once; the most recently added ones run first.
        int size = mDelayedLoginCallbacks.size();
        if (LogTag.sDebugConnection && size > 0) {
             logconn("call delayed login callbacks...");
        }
        // walk backwards so removing as we go
        for (int i = size-1; i >= 0; i--) {
            DelayedLogin callback = mDelayedLoginCallbacks.get(i);
            callback.setupConnectionListeners(conn);
            callback.login();
            mDelayedLoginCallbacks.remove(i);
        }
    }
    
    public Presence getPresence() {
        return mPresence;
    }

    public void setPresence(Presence presence) {
        mPresence = presence;
    }
    
    private void bumpConnectionCount() {
        synchronized (this) {
            mNumConnectionsMade++;
        }
        if (LogTag.sDebugConnection) {
            logconn("connections made: " + mNumConnectionsMade);
        }
    }

    private void bumpConnectionsAttemptedCount() {
        synchronized (this) {
            mNumConnectionsAttempted++;
        }
        if (LogTag.sDebugConnection) {
            logconn("attempt connection #" +
                 mNumConnectionsAttempted);
        }
    }

    /**
     * True when no duration is recorded or the last connection lasted at least 120 s. For example,
     * a last duration of 90 s returns false, so setReconnectAlarm keeps doubling the delay.
     */
    private boolean lastConnectionWasOfMinimumDuration() {
        if (mConnectionDurations.size() == 0) {
            return true;
        }
        // Durations are recorded in seconds.
        return (mConnectionDurations.lastElement() >= 120L);
    }

    /**
     * Sets the initial and current delay to a minimum plus a random variant taken from the
     * account. The long pair is used only when downtime is to be checked and the last outage began
     * longer ago than the account's short downtime. The variant bounds must be positive, or
     * nextInt throws. For example, a short minimum of 5000 ms and a variant bound of 10000 give
     * 5000 to 14999 ms. The maximum is re-read on every call.
     */
    public void resetReconnectionTimer(boolean checkNetworkDowntime) {
        long minDelay;
        long variant;
        if (checkNetworkDowntime
                && System.currentTimeMillis() - mTimeOfLastNetworkOutage > mAccount.getShortNetworkDowntime()) {
            // Long
            variant = mRandomGenerator.nextInt(mAccount.getReconnectVariantLong());
            minDelay = mAccount.getMinReconnectDelayLong();
            mInitialReconnectDelay = minDelay + variant;
            if (LogTag.sDebugConnection) {
                logconn("resetReconnectionTimer: to long initial value: "
                        + mInitialReconnectDelay + " ms");
            }
        } else {
            // Short
            variant = mRandomGenerator.nextInt(mAccount.getReconnectVariantShort());
            minDelay = mAccount.getMinReconnectDelayShort();
            mInitialReconnectDelay = minDelay + variant;
            if (LogTag.sDebugConnection) {
                logconn("resetReconnectionTimer: to short initial value: "
                        + mInitialReconnectDelay + " ms");
            }
        }
        mMaxReconnectDelay = mAccount.getMaxReconnectDelay();
        if (LogTag.sDebugConnection) {
            logconn("resetReconnectionTimer: initial_delay=" + mInitialReconnectDelay
                    + ", max_delay=" + mMaxReconnectDelay);
        }
        mReconnectDelay = mInitialReconnectDelay;
    }

    /**
     * Three post-auth paths. If the intended presence is available, it marks the roster handler
     * logged in, clears stale presence records and requests the roster. Otherwise, with batch
     * queries enabled, it sends an offline batch query. Otherwise it sends only the initial
     * presence, and only the first two paths can report failure.
     */
    private boolean sendRosterRequestIfAsked() {
        boolean success = true;
    	ImSession imSession = getDefaultImSessionImpl();
        Presence intendedPresence = imSession.getIntendedPresence();
        if (intendedPresence != null && intendedPresence.isAvailable()) {
            // If connecting with available presence, then send the post auth roster request
            ensurePresenceHandlerLoginState();
            clearAllPresenceRecords();
            success = doRequestRoster();
        } else if (usePostAuthBatchQuery()) {
             success = requestBatchQuery(false);
        } else {
            // This case the presence is not available, so only need to send the
            // initial presence, and can skip the roster and vcard requests
            sendInitialPresence();
        }
        return success;
    }

    /**
     * Gservices flag gtalk_use_batch_query, true by default, read on every call.
     */
    private boolean usePostAuthBatchQuery() {
    	return Gservices.getBoolean(
    			mContext.getContentResolver(), "gtalk_use_batch_query", true);
    }

    /**
     * Request the roster
     * @return true if success
     */
    private boolean doRequestRoster() {
        // With batch queries enabled, one online batch query is sent. Otherwise the separate
        // roster and presence requests are sent, and they always count as success.
        boolean success;
        if (usePostAuthBatchQuery()) {
            success = requestBatchQuery(true);
        } else {
            requestRosterAndSendInitialPresence();
            success = true;
        }
        return success;
    }

    private void clearAllPresenceRecords() {
        RosterListenerImpl listener = mConnectionContext.getRosterHandler();
        listener.clearAllPresenceRecords();
    }

    private void ensurePresenceHandlerLoginState() {
        RosterListenerImpl listener = mConnectionContext.getRosterHandler();
        if (!listener.isLoggedIn()) {
            log("ensurePresenceHandlerLoginState: call RosterListenerImpl.onLoggedIn");
            listener.onLoggedIn();
        }
    }
    
    public void requestRoster() {
    	// Sets the default session's presence to available first, then asks the worker to send the
    	// request. The worker skips it when not connected or already online.
    	ImSession imSessionsImpl = getDefaultImSessionImpl();
        imSessionsImpl.setPresence(new Presence(true, Presence.Show.NONE, null, getGTalkService().getCapabilities()));
        if (mWorkerHandler != null) {
            Message msg = mWorkerHandler.obtainMessage(700);
            mWorkerHandler.sendMessage(msg);
        }
    }

    /**
     * An offline query is simply sent without RMQ. An online one first wires the online managers
     * and fills in idle state, mobile indicator, roster and OTR etags, shared status version 2,
     * capabilities and the user's stored avatar hash. It then sends through the IQ manager with a
     * handler for the vcard reply, and success sets state 4.
     */
    private boolean requestBatchQuery(final boolean available) {
    	PostAuthBatchQuery packet = new PostAuthBatchQuery();
        packet.setIsOnline(available);
        boolean retVal = false;
        if (!available) {
        	retVal = sendPacket(packet, false);
        	return retVal;
        }
        if (setupOnlinePacketListeners() == false) {
        	log("requestBatchQuery: setupOnlinePacketListeners failed, bail");
        	return retVal;
        }

        // Device userIdle state
        final boolean userIdle = getGTalkService().isUserIdle();
		RosterManager rosterManager = mConnectionContext.getRosterManager();        
		packet.setDeviceIdle(userIdle);
		packet.setShowMobileIndicator(getGTalkService().getShowMobileIndicator());
		packet.setRosterEtag(rosterManager.getRosterEtag());
		packet.setOtrEtag(mConnectionContext.getOtrManager().getOtrEtag());
		packet.setSharedStatusVersion(2/* SHARED_STATUS_MAX_PROTO_VERSION */);
		// The vcard part of the query reuses the query's own packet id.
		packet.setVCardQUeryStanzaId(packet.getPacketID());
		packet.setCapabilities(getGTalkService().getCapabilities());

        // Set avatar hash
        final VCardMgr vcardMgr = getSessionContext().getVCardManager();
        final String username = getUsername();
		packet.setAvatarHash(vcardMgr.getStoredAvatarHashForContact(username));

		vcardMgr.addToNotificationMap(username);

		// Ignores replies that are not VCards and replies marked as unmodified. Avatar data and
		// hash are stored when data is present or the reply marks a change; in the latter case the
		// data stored can be null.
		IQPacketHandler handler = new IQPacketHandler() {
			@Override
			public void handlePacket(IQ iq) {
				if (!(iq instanceof VCard)) {
					if (LogTag.sDebug)
						log("requestBatchQuery handlePacket: got packet of class "
								+ iq.getClass().getName() + ", ignore");
					return;
				}
				VCard vcard = (VCard) iq;
				boolean packetHadModifiedSet = vcard.hasModified();
				boolean avatarIsModified = vcard.isModified();
				if (LogTag.sDebug) {
					log("requestBatchQuery.handlePacket: received " + vcard);
				}

				// If the packet says that the avatar is not modified
				if (packetHadModifiedSet && !avatarIsModified) {
					if (LogTag.sVerbose) {
						log("avatar for " + username + " isn't modified");
					}
					return;
				}

				byte[] data = vcard.getAvatar();
				if (data != null
						|| (packetHadModifiedSet && avatarIsModified)) {
					// Store the avatar data along with its hash.
						String newHash = vcard.getAvatarHash();
						vcardMgr.storeAvatarData(username, data, newHash);
				}
			}
		};

		if (getSessionContext().getIQPacketManager().sendPacket(packet,
				handler)) {
			// Send back idle status if appropriate
			if (userIdle && getGTalkService().getShowAwayOnIdle()) {
				if (sendDeviceIdleStatus(true) == false) {
					Log.e("GTalkService",
							"requestBatchQuery: failed to send device idle status");
					return false;
				}
			} else {
				setIdleStatusSent(userIdle);
			}
			if (LogTag.sDebugConnection) {
				logconn("requestBatchQuery: setConnectionState(ONLINE)");
			}
			setConnectionState(4);
			retVal = true;
		} else {
			Log.e("GTalkService",
					"requestBatchQuery: FAILED TO SEND BATCH QUERY!!!");
		}
    	
    	return retVal;

    }

    private void requestRosterAndSendInitialPresence() {
        // The path used without batch queries. It wires the managers, requests the roster and
        // shared status, sends presence, loads the vcard and the OTR status, then sets state 4.
        // With no connection it returns before any of this.
        boolean retVal = setupOnlinePacketListeners();
        if (retVal == false) {
        	log("requestRosterAndSendInitialPresence: setupOnlinePacketListeners failed, bail");
        	return;
        }
        mConnectionContext.getRosterManager().requestRoster();
        requestSharedPresence();
        sendInitialPresence();

        ImSession defaultImSession = getDefaultImSessionImpl();
        defaultImSession.loadVCard();

        mConnectionContext.getOtrManager().queryStatus();

        if (LogTag.sDebugConnection) {
            logconn("requestRosterAndSendInitialPresence: setConnectionState(ONLINE)");
        }
        setConnectionState(4);
    }
    
    /**
     * Initializes the managers needed while online with the current connection.
     */
    private boolean setupOnlinePacketListeners() {
        // False only when there is no connection; otherwise each online manager and the default
        // session receive the connection.
        boolean success = true;

        XMPPConnection conn = getConnection();
        if (conn == null) {
            success = false;
        } else {
            mConnectionContext.getRosterManager().initConnection(conn);
            mConnectionContext.getSubscriptionManager().initConnection(conn);
            mConnectionContext.getOtrManager().initConnection(conn);
            mConnectionContext.getVCardManager().initConnection(conn);
            mConnectionContext.getVideoChatSessionManager().initConnection(conn);
            mConnectionContext.getRawStanzaSendReceiveManager().initConnection(conn);
        	ImSession imSession = getDefaultImSessionImpl();
            imSession.initConnection(conn);
        }
        return success;
    }

    private void sendInitialPresence() {
        // Send the intended availability, shown as away if the user is idle.
        ImSession imSession = getDefaultImSessionImpl();
        Presence intendedPresence = imSession.getIntendedPresence();
        // An unavailable intent sends an unavailable presence with no show value set.
        boolean isAvailable = intendedPresence.isAvailable();
        Presence presence = new Presence();
        presence.setAvailable(isAvailable);
        if (isAvailable) {
            if (getGTalkService().isUserIdle()) {
                presence.setShow(Presence.Show.AWAY);
            } else {
                presence.setShow(Presence.Show.NONE);
            }
        }

        presence.setCapabilities(getGTalkService().getCapabilities());
        imSession.sendPresence(presence);
    }

    private void requestSharedPresence() {
        // A GET for the user's own shared status, addressed to the bare address and sent without
        // RMQ.
        SharedStatus getStatus = new SharedStatus(IQ.Type.GET);
        getStatus.setTo(getUserBareAddress());
        if (LogTag.sDebug) {
            log("request shared presence status");
        }
        sendPacketOverMcsConnection(getStatus);
    }

    /**
    * Send a heartbeat ping to the server, 
    */ 
    public void sendHeartbeatToServer() {
        // Both checks throw IllegalStateException instead of returning a result.
        if(!isConnected()) {
            throw new IllegalStateException("not connected!");
        }

        if(mHeartbeatAlarm == null) {
            throw new IllegalStateException("no heartbeat interval set!");
        }

        mHeartbeatAlarm.sendHeartbeatToServer();
    }

    private boolean shouldUploadHeartbeatStat() {
        if (mHeartbeatAlarm != null) {
        }
        return false;
    }

    /**
     * Runs under the simple wake lock when the alarm broadcast arrives. It connects only when the
     * session is open and the state is pending reconnect; otherwise it just marks the alarm
     * cancelled. connect() also clears the alarm flag, so a later setReconnectAlarm can arm again.
     */
    private class ReconnectReceiver extends BroadcastReceiver {
        /**
         * Called when we receive an intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            WakeLockDiagnostics wakeLockDiag =  new WakeLockDiagnostics("ReconnectReceiver");
            acquireSimpleWakeLock("ReconnectReceiver");
            try {
                wakeLockDiag.wakeLockAcquired();
                boolean open = isSessionOpen();
                ConnectionState state = getConnectionState();
                if (LogTag.sDebugConnection) {
                    logconn("reconnect alarm fired: session=" + (open ? "open" : "closed")
                        + ", state=" + state);
                }
                if (open && state.isPendingReconnect()) {
                    connect();
                } else {
                    cancelReconnectAlarm();
                }
            } finally {
                wakeLockDiag.timeElapsedSinceWakelockAcquired();
                releaseSimpleWakeLock("ReconnectReceiver");
            }
        }
    }

    /**
     * Releases the async connection wakelock if it was not released in time.
     */
    private class ClearWakeLockTimer implements Runnable {
        @Override
        public void run() {
            if (LogTag.sDebugWakeLock) {
                log("##### clear wakelock timer fired #####");
            }
            releaseAsyncWakeLock();
            LogTag.logEvent(8);
            // Counted for dump, to show how often the timeout was needed.
            mClearWakeLockTimerFiredCount++;
        }
    }

    /**
     * Acquire the wakelock held during an asynchronous connection attempt.
     */
    public void acquireAsyncWakeLock() {
        // The lock is not reference counted, so any number of acquires needs only one release.
        // Each acquire still posts another 70 s timer, and releaseAsyncWakeLock removes every
        // pending post of it.
        synchronized(mAsyncConnWakeLock) {
            mAsyncConnWakeLock.acquire();
            if (LogTag.sDebugWakeLock) {
                log("acquireAsyncWakeLock: " + mAsyncConnWakeLock.toString());
            }
        }
        // The async wakelock marks a connection attempt in progress. Release it
        // after 70 seconds in case it is never released otherwise; a normal
        // release cancels this timed callback.
        mServiceHandler.postDelayed(mClearWakeLockTimer, 70000);
    }

    /**
     * A release while the lock is not held only logs a warning; the pending timeout is removed
     * either way.
     */
    public void releaseAsyncWakeLock() {
        synchronized(mAsyncConnWakeLock) {
            if (mAsyncConnWakeLock.isHeld()) {
                mAsyncConnWakeLock.release();
            } else {
                Log.w("GTalkService", "[GTalkConn] releaseAsyncWakeLock: mAsyncConnWakeLock.isHeld = false");
            }
            if (LogTag.sDebugWakeLock) {
                log("releaseAsyncWakeLock: clear timer: " + mAsyncConnWakeLock.toString());
            }
        }
        mServiceHandler.removeCallbacks(mClearWakeLockTimer);
    }
    
    public void acquireSimpleWakeLock(String logInfo) {
        // Reference counted: each acquire must be matched by releaseSimpleWakeLock, as
        // connectionClosed and the receiver do in their finally blocks.
        mSimpleWakeLock.acquire();
        if (Log.isLoggable("GTalkService/wake", Log.DEBUG)) {
            log("acquireWakeLock: token=" + logInfo + ", wakelock=" + mSimpleWakeLock.toString());
        }
    }

    public void releaseSimpleWakeLock(String logInfo) {
        mSimpleWakeLock.release();
        if (Log.isLoggable("GTalkService/wake", Log.DEBUG)) {
            log("releaseWakeLock: token=" + logInfo + ", wakelock=" + mSimpleWakeLock.toString());
        }
    }
    
    
    /*
     * Records a connection state change in the current connection life cycle.
     */
    private void addConnectionEvent(int state) {

        // Builds an event that fits the state. State 1 records the error, network and reconnect
        // time; 3 records presence and server IP; 4 records presence; others record just the
        // state. retryConnection arms the alarm before setting state 1, so this event sees the new
        // reconnect time. Each event is appended to the current cycle and sent to the event log.
        ConnectionStateEvent connectionEvent;
        switch (state) {
        case 1: // pending reconnect
            connectionEvent = new PendingConnectEvent(state, getConnectionError(), mNetworkState, 
                    mNetworkType, mLastNetworkAvailable, mReconnectTime);
            break;

        case 4: // online
            connectionEvent = new ConnectionMadeEvent(state, getDefaultImSessionImpl().getPresence(), null);
            break;
        case 3: // logged in
            XMPPConnection connection = getConnection();
            {
                connectionEvent = new ConnectionMadeEvent(state, getDefaultImSessionImpl().getPresence(),
                		connection != null ? connection.getHostIpAddress() : "");
            }
            break;
        default:
            connectionEvent = new ConnectionStateEvent(state);
            break;
        }

        synchronized (mConnectionHistory) {
            if (LogTag.sDebugConnection) {
                log("addConnectionEvent: " + connectionEvent);
            }
            mCurrentConnectionCycle.appendConnectionEvent(connectionEvent);
        }
        LogTag.logConnectionEvent(0, state, getConnectionError(),
            		 mNetworkState.ordinal());
    }
    
    /**
     * Ends the current cycle by appending the close and storing the cycle's uptime. It then starts
     * a new cycle and drops the oldest once the count exceeds the account's limit. An uptime of
     * zero means no connection was established, and it is logged as a state event instead of a
     * closed event with seconds.
     */
    private void addConnectionClosedEvent(int errCode) {
        if (LogTag.sDebugConnection) {
            log("addConnectionClosedEvent: mError=" + errCode);
        }
        synchronized (mConnectionHistory) {
            ConnectionClosedEvent connectionEvent = new ConnectionClosedEvent(errCode);
            mCurrentConnectionCycle.appendConnectionEvent(connectionEvent);

            long uptime =
                    mConnectionStartTime == 0
                    ? 0 : (SystemClock.elapsedRealtime() - mConnectionStartTime);
            mCurrentConnectionCycle.mConnectionUptime = uptime;
            mCurrentConnectionCycle = new ConnectionLifeCycle();
            mConnectionHistory.add(mCurrentConnectionCycle);
            int size = mConnectionHistory.size();
            if (size > getMaxConnectionHistoryRecords()) {
                mConnectionHistory.remove(0);
            }
            if (uptime > 0) {
                LogTag.logConnectionClosed(errCode, mNetworkType, 
                        (int)(uptime/1000));
            } else {
                LogTag.logConnectionEvent(1,
                        getConnectionState().getState(), errCode, mNetworkState.ordinal());
            }
        }
    }
    
    /**
     * Used for special events such as login and logout; unlike the state overload, it writes no
     * event log entry.
     */
    public void addConnectionEvent(ConnectionEvent connectionEvent) {
        if (LogTag.sDebugConnection) {
            log("addConnectionEvent " + connectionEvent);
        }
        synchronized (mConnectionHistory) {
            mCurrentConnectionCycle.appendConnectionEvent(connectionEvent);
        }
    }

    public void sendHttpRequest(byte[] data, IHttpRequestCallback callback) {
        // Registers the callback under the request's packet id before sending, then sends through
        // RMQ. Any exception is only logged.
        try {
            HttpRequest request = new HttpRequest(data);
            mConnectionContext.getHttpResponseManager().addPending(request.getPacketID(), callback);
            if (LogTag.sVerbose) {
                Log.d("GTalkService", "req is " + request.toXML());
            }
            sendPacket(request);
        } catch (Exception e) {
            Log.d("GTalkService", "caught exception", e);
        }
    }

    private void updateAuthErrorStats(int error) {
        // Only error 5 counts and only 0 resets; other errors leave the count unchanged. For
        // example, the sequence 5, 2, 5 ends at 2.
        if (error == 5) {
            mAuthExpiredCount++;
        } else if (error == 0) {
            mAuthExpiredCount = 0;
        }
    }

    private boolean reachedRetryThresholdForAuthExpiration() {
        // The limit comes from the Gservices key gtalk_max_retries_for_auth_expired, default 3,
        // and is read on every call.
        int maxRetries = Gservices.getInt(mContext.getContentResolver(),
                "gtalk_max_retries_for_auth_expired", 3);
        return mAuthExpiredCount >= maxRetries;
    }
    
    /**
     * Writes account, connection, network, timing, wake lock, heartbeat and history details for
     * diagnostics.
     */
    public void dump(PrintWriter pw) {
        pw.println("InMobileHipriMode: " + mInMobileHipriorityMode);
        pw.println("Protocol version: " + 4); // MCS protocol version
        if (mAccount.getUseRmq2()) {
            if (mAccount.getSupportRmqAndRmq2()) {
                pw.println("RMQ: 1+2");
            } else {
                pw.println("RMQ: 2");
            }
        } else {
            pw.println("RMQ: 1");
        }

        pw.println("Host: " + mAccount.getHost() +
                    (mConnection != null ? " (" + mConnection.getHostIpAddress() + ")" : ""));
        pw.println("Port: " + mAccount.getPort());
        pw.println("");
        pw.println("JID: " + getJid());
        pw.println("Device ID: " + mAccount.getDeviceId());

        boolean isConn = isConnected();

        pw.println("Session: " + (isSessionOpen() ? "open" : "closed"));
        pw.println("Connected: " + isConn);

    	ImSession defaultImSessionImpl = getDefaultImSessionImpl();
        if (defaultImSessionImpl != null) {
        	pw.println("Connection state: " + defaultImSessionImpl.getConnectionState().toString());
        	pw.println("connection error: " + defaultImSessionImpl.getConnectionError().toString());
        	pw.println("Presence: " + defaultImSessionImpl.getPresence().toString());
        	pw.println("Intended presence: " + defaultImSessionImpl.getIntendedPresence().toString());
        	
        	Presence sharedPresence = defaultImSessionImpl.getSharedPresence();
        	if (sharedPresence != null) {
        		pw.println("Save shared presence: " + sharedPresence.toString());
        	}
        }
        pw.println("");

        pw.println("Last network state notification: " + mNetworkType + "/" + mNetworkState);
        pw.println("Last network available: " + mLastNetworkAvailable);
        pw.println("Current network available: " +
                   (mConnectivityManager.getActiveNetworkInfo() != null));
        long current = SystemClock.elapsedRealtime();
        long duration = current - mLastNetworkBroadcastTs;
        pw.println("Last network state notification time: " +
                   DateUtils.formatElapsedTime(duration/1000) + "s ago");

        pw.println("");
        duration = current - mLastConnectAttemptTs;
        pw.println("Last connect attempt time: " + DateUtils.formatElapsedTime(duration/1000)
                   + "s ago");

        duration = mReconnectTime - current;
        if (duration > 0) {
            pw.println("Next reconnect alarm will trigger in "
                       + DateUtils.formatElapsedTime(duration/1000) + "s ago");
        } else {
            pw.println("No reconnect alarm set");
        }
        pw.println("");

        pw.println("Connections made/attempts: "
                   + getNumberOfConnectionsMade()
                   + "/" + getNumberOfConnectionsAttempted());
        if (isConn) {
            pw.println("Connection uptime: "
                       + DateUtils.formatElapsedTime(getConnectionUptime()) + "s");
            pw.println("Last server activity: "
                       + DateUtils.formatElapsedTime(
                           (current - getLastActivityFromServerTime())/1000) + "s ago");
            pw.println("Last device activity: "
                       + DateUtils.formatElapsedTime(
                           (current - getLastActivityToServerTime())/1000) + "s ago");
        }

        pw.println("");
        pw.println("GTALK_ASYNC_CONN wakelock " + mAsyncConnWakeLock.toString());
        pw.println("GTALK_CONN wakelock " + mSimpleWakeLock.toString());
        DataMessageManager dataMessageMgr = mConnectionContext.getDataMessageManager();
        if (dataMessageMgr != null) {
            PowerManager.WakeLock wl = dataMessageMgr.getWakeLock();
            if (wl != null) {
                pw.println("GOOGLE_DATA_MESSAGING wakelock " + wl.toString());
            }
        }
        pw.println("ClearWakeLockTimer fired count: " + mClearWakeLockTimerFiredCount);
        pw.println("");

        if (mHeartbeatAlarm != null) {
            mHeartbeatAlarm.dump(pw);
        }
        pw.println("");

        if (mLastDataMessageReceivedTs != 0) {
            current = System.currentTimeMillis();
            Time lastMsgRcvdTime = new Time();
            lastMsgRcvdTime.set(mLastDataMessageReceivedTs);
            duration = (current - mLastDataMessageReceivedTs)/1000;
            pw.println("Last data msg received at " +
                    lastMsgRcvdTime.format("%H:%M:%S") + " ("
                + DateUtils.formatElapsedTime(duration) + " ago)");
        } else {
            pw.println("Never received a data msg!");
        }
        pw.println("");

    	pw.println("Connection History");
    	pw.println("------------------");        
        synchronized(mConnectionHistory) {
            // History entries are numbered from -(n-1) for the oldest cycle up to 0 for the
            // current one; for example, with three cycles, -2, -1, 0.
            int eventNumber = - mConnectionHistory.size() + 1;
            for (ConnectionLifeCycle conn : mConnectionHistory) {
                pw.println("conn #(" + eventNumber + "):");
                conn.dump(pw);
                pw.println("");
                eventNumber++;
            }
        }

        if (Log.isLoggable("GTalkService", Log.VERBOSE)) {
            if (mConnection != null) {
                mConnection.dump(pw);
            }
        }
    }

    private void log(String s) {
        // Each line carries the calling thread's id, so output from the worker and the service
        // threads can be told apart.
        Log.i("GTalkService", "[GTalkConnection." + Thread.currentThread().getId() + "] " + s);
    }

    private void logw(String s) {
        Log.w("GTalkService", "[GTalkConnection." + Thread.currentThread().getId() + "] " + s);
    }

    private void loge(String s) {
        Log.e("GTalkService", "[ERROR: GTalkConnection." + Thread.currentThread().getId() + "] " + s);
    }

    private void loge(String s, Throwable e) {
        Log.e("GTalkService", "[ERROR: GTalkConnection." + Thread.currentThread().getId() + "] " + s, e);
    }

    private void logconn(String s) {
        Log.d("GTalkService/c", "[GTalkConnection." + Thread.currentThread().getId() + "] " + s);
    }
    
    /**
     * Prints CONN_CLOSED and the error's name after the time.
     */
    private static class ConnectionClosedEvent extends ConnectionEvent {
        private int mError;

        ConnectionClosedEvent(int error) {
            mError = error;
        }

        @Override
        void dump(PrintWriter pw) {
            super.dump(pw);

            pw.print("CONN_CLOSED, " + ConnectionError.toString(mError));
        }
    }

    /**
     * Takes a snapshot of presence as flags and a show ordinal when created. dump prints
     * UNAVAILABLE first, then INVISIBLE, then AVAILABLE for show NONE or AVAILABLE, then DND, and
     * AWAY for any other show. The host is printed only when non-null, so a state 4 event has no
     * host and a state 3 event without a connection prints an empty one.
     */
    private static class ConnectionMadeEvent extends ConnectionStateEvent {
        private String mHostIpAddress;
        private boolean mPresenceIsAvailable;
        private boolean mPresenceIsInvisible;
        private int mPresenceShow;
        
        ConnectionMadeEvent(int state, Presence presence, String serverIp) {
            super(state);
            mPresenceIsAvailable = presence.isAvailable();
            mPresenceIsInvisible = presence.isInvisible();
            mPresenceShow = presence.getShow().ordinal();
            mHostIpAddress = serverIp;
        }

        @Override
        void dump(PrintWriter pw) {
            super.dump(pw);

            String presenceState = "AWAY";
            if (!mPresenceIsAvailable) {
                presenceState = "UNAVAILABLE";
            } else if (mPresenceIsInvisible) {
                presenceState = "INVISIBLE";
            } else if (mPresenceShow == Presence.Show.NONE.ordinal()
                       || mPresenceShow == Presence.Show.AVAILABLE.ordinal()) {
                presenceState = "AVAILABLE";
            } else if (mPresenceShow == Presence.Show.DND.ordinal()) {
                presenceState = "DND";
            }

            pw.print(", " + presenceState);
            if (mHostIpAddress != null) {
                pw.print(", host=" + mHostIpAddress);
            }
        }

    }

    private static class PendingConnectEvent extends ConnectionStateEvent {
        private int mError;
        private long mReconnectDelta;
        private boolean mNetworkAvailable;
        private int mBroadcastNetworkState;
        private int mBroadcastNetworkType;

        PendingConnectEvent(int state, int err, NetworkInfo.State netState, int netType, 
                boolean netAvailable, long reconnTs) {
            super(state);
            mError = err;
            // Stores the seconds left until the reconnect alarm at creation; dump prints them only
            // when positive.
            mReconnectDelta = (reconnTs - SystemClock.elapsedRealtime())/1000;
            mNetworkAvailable = netAvailable;
            // A null network state is recorded as UNKNOWN.
            mBroadcastNetworkState = (netState == null ?
                NetworkInfo.State.UNKNOWN : netState).ordinal();
            mBroadcastNetworkType = netType;
        }
        
        @Override
        void dump(PrintWriter pw) {
            super.dump(pw);
            
            pw.print(", " + ConnectionError.toString(mError));
            pw.print(", netAvail="+ mNetworkAvailable);
            pw.print(", netstateBC="+ mBroadcastNetworkType + "/" + mBroadcastNetworkState);
            if (mReconnectDelta > 0) {
                pw.print(", recon in " + DateUtils.formatElapsedTime(mReconnectDelta));
            }
        }
    }
    
    /**
     * Prints the state's name after the time prefix; subclasses add their detail after it.
     */
    private static class ConnectionStateEvent extends ConnectionEvent {
        protected int mState;

        ConnectionStateEvent(int state) {
            mState = state;
        }

        @Override
        void dump(PrintWriter pw) {
            super.dump(pw);

            pw.print(ConnectionState.toString(mState));
        }
    }

}
