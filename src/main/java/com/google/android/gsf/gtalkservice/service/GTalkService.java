/*
 * Runs an Android service that keeps at most one chat connection per username and hands them out
 * over an IPC binder that checks a permission on every call. The shared list of connection
 * wrappers and the primary-connection pointer sit behind one read/write lock. Each connection runs
 * on a background looper thread, while a main-thread handler turns network, token-refresh and
 * settings-change events into work. A broadcast receiver reacts to screen, account, sync,
 * background-data, storage and settings broadcasts by auditing connections: it looks up the
 * primary account, creates and logs in its connection when conditions allow, and logs out the
 * rest. onCreate starts the worker looper, registers the stanza parsers and reads the data
 * settings before it asks for the first connection.
 */
package com.google.android.gsf.gtalkservice.service;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.common.NetworkConnectivityListener;
import com.google.android.gsf.Gservices;
import com.google.android.gsf.MobileConnectionSettings;
import com.google.android.gsf.TalkContract;
import com.google.android.gsf.gtalkservice.Account;
import com.google.android.gsf.gtalkservice.AuthTokenFetcher;
import com.google.android.gsf.gtalkservice.GTalkConnection;
import com.google.android.gsf.gtalkservice.ImSession;
import com.google.android.gsf.gtalkservice.LogTag;
import com.google.android.gsf.gtalkservice.RawStanzaProvidersManager;
import com.google.android.gsf.gtalkservice.extensions.ChatClosedProvider;
import com.google.android.gsf.gtalkservice.extensions.ChatReadProvider;
import com.google.android.gsf.gtalkservice.extensions.DataMessageProvider;
import com.google.android.gsf.gtalkservice.extensions.JingleInfoQueryProvider;
import com.google.android.gsf.gtalkservice.extensions.OtrQueryProvider;
import com.google.android.gsf.gtalkservice.extensions.RmqAckProvider;
import com.google.android.gsf.gtalkservice.extensions.RmqLastIdReceivedProvider;
import com.google.android.gsf.gtalkservice.extensions.SelectiveAckProvider;
import com.google.android.gsf.gtalkservice.extensions.SessionStanzaProvider;
import com.google.android.gsf.gtalkservice.extensions.SharedStatusProvider;
import com.google.android.gsf.gtalkservice.extensions.StreamAckProvider;
import com.google.android.gsf.gtalkservice.usagegauge.UsageGauge;
import com.google.android.gtalkservice.IGTalkConnection;
import com.google.android.gtalkservice.IGTalkConnectionListener;
import com.google.android.gtalkservice.IGTalkService;
import com.google.android.gtalkservice.IImSession;
import com.google.android.gtalkservice.Presence;
import com.google.android.collect.Sets;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jivesoftware.smack.provider.ProviderManager;

public class GTalkService extends Service {

    /**
     * keepSignedIn reads the cursor by position: 0 is the row id, 1 the provider, 2 the username
     * and 3 the password. Reordering this array breaks those getInt and getString calls.
     */
    private static final String[] ACCOUNT_PROJECTION =
            new String[] { "_id", "provider", "username", "pw" };

    /**
     * Serves as the log tag, the prefix inside log(), and the tag tested by every Log.isLoggable
     * check, so changing it changes which debug output is enabled.
     */
    private static final String GTALK_SERVICE = "GTalkService";

    // milliseconds user needs to be idle for an auto-idle
    private static final long DEFAULT_IDLE_TIMEOUT_MS = 30 * 1000L;

    // handler message codes
    private static final int EVENT_NETWORK_STATE_CHANGED = 100;
    /**
     * The handler casts msg.obj to GTalkConnection for this code, so whoever posts it through
     * getHandler() must attach the connection whose token is to be refreshed.
     */
    private static final int EVENT_AUTH_TOKEN_REFRESH = 200;
    /**
     * Posted with a 10 second delay by handleGservicesSettingChanged, so a burst of settings
     * broadcasts is handled once.
     */
    private static final int EVENT_GSERVICES_CHANGED = 300;

    // binder object and session variables
    private final IGTalkService.Stub mGTalkServiceBinder =
        new IGTalkService.Stub() {
            // enforceCallingOrSelfPermission throws a SecurityException when neither the binder
            // caller nor this process holds the permission. Each public binder method below calls
            // it before touching any state.
            private void enforcePermission() {
                enforceCallingOrSelfPermission(
                        "com.google.android.gtalkservice.permission.GTALK_SERVICE",
                        "Need GTalk_SERVICE permission");
            }

            // Returns at once. The result arrives later through the listener: onConnectionCreated
            // with the connection, or onConnectionCreationFailed with the requested name when
            // blockingCreateGTalkConnection returns null.
            public void createGTalkConnection(final String user,
                                              final IGTalkConnectionListener listener) {
                enforcePermission();
                // A separate thread is used because blockingCreateGTalkConnection waits on
                // AccountManager and may wait on a token fetch, which would otherwise hold the
                // caller's binder thread. A RemoteException from the listener, such as a dead
                // caller, is dropped.
                new Thread(new Runnable() {
                    public void run() {
                        IGTalkConnection connection = blockingCreateGTalkConnection(user);
                        try {
                            if (connection != null)
                                listener.onConnectionCreated(connection);
                            else
                                listener.onConnectionCreationFailed(user);
                        } catch (RemoteException e) {
                        }
                    }
                }).start();
            }

            // Builds a new list of wrapper binders while holding the read lock, so a concurrent
            // add or remove cannot change mConnections during the loop. An empty service yields an
            // empty list, not null.
            public List getActiveConnections() {
                enforcePermission();
                mSessionsReadLock.lock();
                try {
                    List<IBinder> connections =
                            new ArrayList<IBinder>(mConnections.size());
                    for (GTalkConnectionWrapper connection : mConnections) {
                        connections.add(connection.asBinder());
                    }
                    return connections;
                } finally {
                    mSessionsReadLock.unlock();
                }
            }

            // Returns null for a null or empty name before the lookup, because
            // internalGetConnectionForUser calls user.equals and would throw on null.
            public IGTalkConnection getConnectionForUser(String user) {
                enforcePermission();
                if (TextUtils.isEmpty(user)) {
                    Log.e(GTALK_SERVICE, "getConnectionForUser: empty username");
                    return null;
                }
                return GTalkService.this.getConnectionForUser(user);
            }

            // Returns null until the first connection is added, and again after the primary
            // wrapper has been removed, because removeConnection clears the pointer without
            // choosing a replacement.
            public IGTalkConnection getDefaultConnection() {
                enforcePermission();
                return GTalkService.this.getPrimaryConnection();
            }

            // Asks each connection in list order and returns the first session that matches; null
            // when none does.
            public IImSession getImSessionForAccountId(long accountId) {
                enforcePermission();
                mSessionsReadLock.lock();
                try {
                    for (GTalkConnectionWrapper connection : mConnections) {
                        IImSession imSession = connection.getImSessionForAccountId(accountId);
                        if (imSession != null) {
                            return imSession;
                        }
                    }
                    return null;
                } finally {
                    mSessionsReadLock.unlock();
                }
            }

            // The providerId argument is not used; every notification the notifier holds is
            // dismissed.
            public void dismissNotifications(long providerId) {
                enforcePermission();
                getStatusBarNotifier().dismissAllNotifications();
            }

            // providerId is ignored here as well. The notifier is called once per connection, with
            // that connection's account id and settings map, so a user chatting through two
            // connections has both cleared.
            public void dismissNotificationFor(String username, long providerId) {
                enforcePermission();
                mSessionsReadLock.lock();
                try {
                    for (GTalkConnectionWrapper connection : mConnections) {
                        GTalkConnection conn = connection.getGTalkConnection();
                        getStatusBarNotifier().dismissNotificationFor(username,
                                conn.getAccountId(), conn.getSettingsMap());
                    }
                } finally {
                    mSessionsReadLock.unlock();
                }
            }

            // Reuses dump() and returns its text. The null file descriptor and arguments are
            // accepted because dump() reads neither.
            public String printDiagnostics() {
                enforcePermission();
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                // dump() takes the read lock itself, so none is taken here.
                GTalkService.this.dump(null, pw, null);
                String retVal = sw.toString();
                pw.close();
                return retVal;
            }
        };

    // used to sync access to state shared through IPC
    private Object mIpcLock = new Object();

    /**
     * NOTE: mSessionsLock is NOT guarding mSessionsReadLock and mSessionsWriteLock,
     * but rather serialize access to 'mConnections' list
     */
    private ReentrantReadWriteLock mSessionsLock = new ReentrantReadWriteLock();
    /**
     * Held by any code that reads mConnections or mPrimaryConnection. Many readers may hold it at
     * once.
     */
    private Lock mSessionsReadLock = mSessionsLock.readLock();
    /**
     * Held while adding or removing wrappers and while writing mBackgroundDataEnabled. A thread
     * holding the read lock cannot upgrade to this lock, which is why createConnection releases
     * one before taking the other.
     */
    private Lock mSessionsWriteLock = mSessionsLock.writeLock();

    /**
     * Posts EVENT_NETWORK_STATE_CHANGED to mHandler. Set to null in onDestroy after listening
     * stops.
     */
    private NetworkConnectivityListener mNetworkConnectivityListener;

    /**
     * One object serves as the registered broadcast receiver and as the token fetcher's failure
     * callback, so fetch failures and broadcasts end in the same audit logic.
     */
    private AccountsAndSettingsMonitor mAccountsAndSettingsMonitor;
    
    /**
     * Guarded by mSessionsLock. Code that does slow or re-entrant work per connection first copies
     * it under the read lock, then works on the copy with no lock held.
     */
    private ArrayList<GTalkConnectionWrapper> mConnections;
    /**
     * Set to the first wrapper added to an empty pointer. removeConnection clears it, and the next
     * createConnection fills it again.
     */
    private IGTalkConnection mPrimaryConnection;
    
    // screen off recently. Idle will kick in only if this is set
    private static boolean sScreenOff;

    // the timestamp when screen went off last time (elapsed realtime)
    private static long sScreenOffTimestamp;

    /**
     * Obtained in onCreate. Every account lookup in the blocking helpers goes through it.
     */
    private AccountManager mAccountManager;
    /**
     * Starts true, but onCreate overwrites it from ConnectivityManager before any connection is
     * attempted. Writes take the write lock; reads through isBackgroundDataEnabled take none.
     */
    private boolean mBackgroundDataEnabled = true;

    // the master auto-sync setting
    private boolean mAutoSyncEnabled;

    /**
     * when false, {@link #shouldTryToConnect()} will return true as long as background data is
     * enabled and device storage is not low. otherwise, {@link #shouldTryToConnect()} will check
     * the auto-sync setting in addition to the other 2 conditions.
     */
    private boolean mControlAutoConnectUsingAutoSync;

    // the os sets this when the device is running low on applicable safe device storage
    // guarded by mIpcLock.
    private boolean mDeviceStorageLow;

    /**
     * Changed only through setJidResource, which also persists it to the settings store.
     */
    private String mJidResource;

    // the query map to map URI and its query
    private TalkContract.ProviderSettings.QueryMap mSettingsQueryMap;

    // settings from the sync settings database
    private boolean mShowMobileIndicator;

    // helper STUFF
    private GTalkServiceContext mServiceContext;
    /**
     * Written by WorkerThread.run, polled by onCreate until it is non-null, given to each new
     * GTalkConnection, and quit in onDestroy.
     */
    private Looper mWorkerLooper;
    /**
     * Uses the "mail" token type, the same type blockingGetAccount peeks, so a fetched token is
     * the one a later peek finds.
     */
    private AuthTokenFetcher mAuthTokenFetcher;

    private StatusBarNotifier mStatusBarNotifier;
    /**
     * Built in onCreate after initProviders, and given a fresh Smack ProviderManager.
     */
    private RawStanzaProvidersManager mRawStanzaProvidersManager;

    /**
     * Despite its name, this holds the elapsedRealtime value taken at onCreate. dump() subtracts
     * it from the current clock to get the uptime.
     */
    private long mTimeSinceServiceOnCreate;

    /**
     * True from the moment EVENT_GSERVICES_CHANGED is queued until the handler starts processing
     * it, which lets handleGservicesSettingChanged drop repeat broadcasts.
     */
    private boolean mPendingGservicesChange = false;

    /**
     * Hosts the looper every GTalkConnection runs on, so connection work stays off the main
     * thread.
     */
    private final class WorkerThread extends Thread {
        public WorkerThread() {
            super("GTalkConnWorker");
        }
        
        @Override
        public void run() {
            // prepare() must come before myLooper(), which returns null on a thread that has no
            // looper yet.
            Looper.prepare();
            // Published before loop() because loop() blocks until quit(). onCreate is spinning on
            // this field.
            mWorkerLooper = Looper.myLooper();
            // Background priority keeps connection work from competing with the foreground app.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            Looper.loop();
        }
    }

    /**
     * Our message handler
     */
    private Handler mHandler = new Handler() {

        // The handler was built in a field initializer with no looper argument, so it runs on the
        // thread that constructed the service, the main thread.
        @Override
        public void handleMessage(Message msg) {
            // onDestroy sets mHandler to null, so messages still in the queue, including delayed
            // settings changes, arrive here and are dropped.
            if (mHandler == null) { // we have been destroyed
                log("GTalkService.onDestroy() has been called, no-op");
                return;
            }

            switch (msg.what) {
            case EVENT_AUTH_TOKEN_REFRESH:
                refreshAuthToken((GTalkConnection)msg.obj);
                break;

            case EVENT_NETWORK_STATE_CHANGED:
                networkStateChanged();
                break;

            case EVENT_GSERVICES_CHANGED:
                // The flag is cleared before the work, so a settings broadcast that lands while
                // this runs schedules another pass instead of being lost.
                synchronized(this) {
                    mPendingGservicesChange = false;
                }

                // Only the size is read under the lock. The lock is released before the audit or
                // reset, which take the lock themselves.
                mSessionsReadLock.lock();
                int connNum = mConnections.size();
                mSessionsReadLock.unlock();
                // With no connection there is nothing to compare, so the service tries a fresh
                // audit. It does so only when android_id is nonzero, because createAccount returns
                // null while it is 0.
                if (connNum == 0) {
                    log("EVENT_GSERVICES_CHANGED: NO GTALK CONNECTION!");

                    final ContentResolver resolver = getContentResolver();
                    long androidId =
                        Gservices.getLong(resolver, "android_id", 0 /* default */);

                    // an android id of 0 means there is no valid android id yet
                    if (androidId != 0) {
                        initializeConnection(
                                mSettingsQueryMap.getAutomaticallyConnectToGTalkServer());

                    } else {
                        LogTag.logEvent(9);
                        log("android_id is 0");
                    }
                } else {
                    if (LogTag.sDebug) {
                        log("EVENT_GSERVICES_CHANGED: reset current connection");
                    }
                    // With connections present, each one's settings are compared against the new
                    // values, and connections are rebuilt only where they differ.
                    resetOnGservicesChange();
                }
                break;
            }
        }
    };

    /**
     * Clears the cached token on the account right away, then on a new thread asks the fetcher to
     * replace the old token, passing the monitor as the failure callback. A new token goes through
     * authTokenFetched, which audits just that username without stopping other connections.
     */
    private void refreshAuthToken(final GTalkConnection connection) {
    	final Account account = connection.getAccount();
    	final String username = account.getUsername();
    	final String oldToken = account.getAuthToken();
        // Clearing first means createConnectionAndLogin later sees the fetched token as different
        // from the connection's current one and reconnects.
        account.setAuthToken(null);
        
        new Thread(new Runnable() {
			public void run() {
				String authToken = mAuthTokenFetcher.blockingRefreshAuthToken(username, oldToken,
				        mAccountsAndSettingsMonitor);
		        if (authToken != null) {
		            mAccountsAndSettingsMonitor.authTokenFetched(username, authToken);
		        }
			}
        }).start();
    }

    /**
     * Holds the read lock for the whole dump so the list cannot change while each connection
     * prints. Prints a low-storage banner, uptime, android id, idle state, one block per
     * connection, then the usage gauge.
     */
    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        mSessionsReadLock.lock();
        try {
            if (getDeviceStorageLow()) {
                writer.println();
                writer.println("----- DEVICE STORAGE IS LOW -----");
                writer.println();
            }
    
            // Divided by 1000 because formatElapsedTime takes seconds. For example, 3725000 ms
            // since onCreate becomes 3725 s, which prints as "1:02:05".
            long timeSinceServiceOnCreate =
                    (SystemClock.elapsedRealtime() - mTimeSinceServiceOnCreate) / 1000;
    
            final ContentResolver resolver = getContentResolver();
            long androidId =
                    Gservices.getLong(resolver, "android_id", 0 /* default */);
    
            writer.println("Time since service creation: " +
                    DateUtils.formatElapsedTime(timeSinceServiceOnCreate));
            // Printed in hex. A zero id gets the warning suffix, matching the rule elsewhere that
            // 0 means no valid id.
            writer.println("aid: " + Long.toHexString(androidId) +
                    ((androidId == 0)? "(INVALID AID!!!)" : ""));
    
            writer.println("User idle timeout in ms: " + getIdleTimeout());
            writer.println("User idle: " + isUserIdle());
            writer.println("Screen-off: " + sScreenOff);
            writer.println("Use AutoSync setting: " + mControlAutoConnectUsingAutoSync);
    
            writer.println("Number of connections: " + mConnections.size());
    
            int cNum = 1;
            for (GTalkConnectionWrapper wrapper : mConnections) {
                writer.println("");
                writer.println("connection #" + cNum++);
                writer.println("------------------------");
                GTalkConnection conn = wrapper.getGTalkConnection();
                conn.dump(writer);
                writer.println("------------------------");
            }
            writer.println("");
            UsageGauge.dump(writer);
        } finally {
            mSessionsReadLock.unlock();
        }
    }

    /**
     * Sets up the service state, registers the receivers and starts the initial connection.
     */
    @Override
    public void onCreate() {
        LogTag.queryLoggingLevel();
        log("### onCreate ###");
        
        LogTag.logEvent(3);
        
        // Records the creation time for the uptime shown in dump().
        mTimeSinceServiceOnCreate = SystemClock.elapsedRealtime();
        mAccountManager = AccountManager.get(this);
        mServiceContext = new GTalkServiceContext(this);

        mAuthTokenFetcher = new AuthTokenFetcher(this, "mail");
        // Created before the network listener and receiver are registered, because their callbacks
        // read this list.
        mConnections = new ArrayList<GTalkConnectionWrapper>();

        mStatusBarNotifier = new StatusBarNotifier(this);
        mNetworkConnectivityListener = new NetworkConnectivityListener();
        // Network changes arrive as EVENT_NETWORK_STATE_CHANGED on mHandler, so
        // networkStateChanged runs on the main thread.
        mNetworkConnectivityListener.registerHandler(mHandler, EVENT_NETWORK_STATE_CHANGED);
        mNetworkConnectivityListener.startListening(this);

        // Created here but registered further down, once its intent filter is built.
        mAccountsAndSettingsMonitor = new AccountsAndSettingsMonitor(this);

        // keep track of settings
        mSettingsQueryMap =
            new TalkContract.ProviderSettings.QueryMap(
                        getContentResolver(), true /* keep updated */, null /* no handler */);
        // Cached so the observer below can tell whether this value actually changed, since it
        // fires on any settings change.
        mShowMobileIndicator = mSettingsQueryMap.getShowMobileIndicator();
        // Acts only when the show-mobile-indicator value flips. It then resends the presence
        // capability on the primary connection's default session; other connections are not told.
        mSettingsQueryMap.addObserver(new Observer() {

            public void update(Observable o, Object arg) {
                boolean old = mShowMobileIndicator;
                mShowMobileIndicator = mSettingsQueryMap.getShowMobileIndicator();
                if (old != mShowMobileIndicator) {
                    if (LogTag.sDebug) {
                        log("show mobile indicator setting changed");
                    }
                    GTalkConnectionWrapper conn =
                            (GTalkConnectionWrapper)getPrimaryConnection();
                    if (conn != null) {
                        GTalkConnection gtalk = conn.getGTalkConnection();
                        gtalk.getDefaultImSessionImpl().sendPresenceCapability();
                    }
                }
            }

        });
        
        WorkerThread worker = new WorkerThread();
        // The thread starts with mWorkerLooper still null. The loop below waits for it to be
        // published.
        worker.start();
        
        // wait until the worker thread has prepared its looper
        while (mWorkerLooper == null) {
            // wait() needs the monitor, hence the synchronized block. Nothing calls notify on it,
            // so each wait ends after its 2 ms timeout and the loop reads mWorkerLooper again. It
            // must be set before createConnection builds any connection.
            synchronized (this) {
                try {
                    this.wait(2);
                } catch (InterruptedException e) {
                }
            }
        }

        // read the auto-connect and auto-sync settings
        mControlAutoConnectUsingAutoSync = getAutoConnectUsingAutoSync();
        // Caches the master auto-sync flag that shouldTryToConnect reads when the auto-sync rule
        // is on.
        pollAutoSyncSetting();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Seeds the screen state. The off timestamp is left at 0; the receiver sets it on a later
        // screen-off broadcast.
        sScreenOff = !pm.isScreenOn();
        // Covers the broadcasts AccountsAndSettingsMonitor.onReceive handles: accounts, sync
        // status, background data, user present, screen off, storage low and OK, and settings
        // changed.
        IntentFilter filter = new IntentFilter();
        filter.addAction(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
        filter.addAction("com.android.sync.SYNC_CONN_STATUS_CHANGED");
        filter.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        filter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
        filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);

        filter.addAction("com.google.gservices.intent.action.GSERVICES_CHANGED");
        
        // Registered without a handler, so onReceive runs on the main thread.
        registerReceiver(mAccountsAndSettingsMonitor, filter);

        // initialize the providers
        initProviders();
        // Built after initProviders so the global Smack providers are in place.
        // searchProvidersFromIntent then discovers more stanza providers.
        mRawStanzaProvidersManager = new RawStanzaProvidersManager(this, new ProviderManager());
        mRawStanzaProvidersManager.searchProvidersFromIntent();

        ConnectivityManager connManager =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Must run before the first connection attempt, because createConnection refuses to build
        // anything while background data is off.
        setBackgroundDataWithLock(connManager.getBackgroundDataSetting());

        // Reuses the resource saved in settings so the value stays the same across restarts. A new
        // one is generated only when none is stored.
        String jidResource = getJidResourceFromSettings();
        if (TextUtils.isEmpty(jidResource)) {
            jidResource = computeJIDResource();
        }
        setJidResource(jidResource);

        // Starts an audit on a background thread when background data is allowed. If it is off, no
        // connection is attempted until the background-data broadcast turns it on.
        if (isBackgroundDataEnabled()) {
            initializeConnection(
                    mSettingsQueryMap.getAutomaticallyConnectToGTalkServer());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An empty list at start time, for example after the system restarted the service,
        // triggers an audit. Connections that already exist are left alone.
        mSessionsReadLock.lock();
        try {
            if (mConnections.size() == 0) {
                log("onStartCommand: found 0 connections, force audit connections...");
                mAccountsAndSettingsMonitor.asyncAuditGTalkConnections(null);
            }
        } finally {
            mSessionsReadLock.unlock();
        }

        // START_STICKY asks the system to restart the service if it is killed, which brings
        // execution back here with the list empty.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        log("### onDestroy ###");
        LogTag.logEvent(4);

        // Logs out every connection while the handler, receiver and worker looper are still alive.
        // The handler is then set to null so queued messages become no-ops.
        logoutAllSessions(true);
        mHandler = null;

        unregisterReceiver(mAccountsAndSettingsMonitor);
        mNetworkConnectivityListener.unregisterHandler(mHandler);
        mNetworkConnectivityListener.stopListening();
        mNetworkConnectivityListener = null;

        // The notifier gets its own teardown call once the connections are logged out.
        mStatusBarNotifier.onServiceDestroyed();

        // remove providers
        removeProviders();
        // Quitting ends WorkerThread.run. Any message still queued for the connections on that
        // looper is not delivered.
        mWorkerLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Debug logging of the bind intent is gated on the service tag.
        if (Log.isLoggable(GTALK_SERVICE, Log.DEBUG)) {
            log("onBind " + intent);
        }

        String action = intent.getAction();
        // Only an intent whose action equals the IGTalkService interface name gets the binder. Any
        // other action, including a null one, gets null and the bind fails.
        if (IGTalkService.class.getName().equals(action)) {
            return mGTalkServiceBinder;
        }

        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (Log.isLoggable(GTALK_SERVICE, Log.DEBUG)) {
            log("onUnbind");
        }
        LogTag.logEvent(5);
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true; // do allow re-bind
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        if (Log.isLoggable(GTALK_SERVICE, Log.DEBUG)) {
            log("onRebind");
        }
    }

    /**
     * This is where all monitored variables' callback runs
     */
    private class AccountsAndSettingsMonitor
            extends BroadcastReceiver
            implements AuthTokenFetcher.FetchFailedCallback {
        /**
         * The same instance as GTalkService.this; used when the monitor calls
         * createConnectionAndLogin.
         */
        private final GTalkService mService;
        /**
         * Prefix that marks log lines coming from this monitor.
         */
        static final String TAG = "AcctMonitor";
        
        /**
         * @param service our GTalkService
         */
        public AccountsAndSettingsMonitor(GTalkService service) {
            mService = service;
        }

        /**
         * Each branch either updates cached state or starts work off the main thread. The audits
         * and token fetches block, so onReceive itself returns quickly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (Log.isLoggable(GTALK_SERVICE, Log.DEBUG)) {
                log(TAG + ".onReceiveIntent: action " + action);
            }
            
            // The idle check reads sScreenOff and the off timestamp, so it must run before they
            // are reset. Connections are told the user is not idle only if the timeout had already
            // passed.
            if (Intent.ACTION_USER_PRESENT.equals(action)) {  // user becomes present
                if (isUserIdle()) {
                    sendDeviceIdleStatusForConnections(false);
                }
                sScreenOff = false;
                sScreenOffTimestamp = 0;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // The time is stamped only when it is 0, so repeated screen-off broadcasts keep
                // the first one. For example, off at 100 s, on without unlocking, off again at 200
                // s: idle time still counts from 100 s until USER_PRESENT resets it.
                sScreenOff = true;
                if (sScreenOffTimestamp == 0) {
                    sScreenOffTimestamp = SystemClock.elapsedRealtime();
                }
            } else if ("com.android.sync.SYNC_CONN_STATUS_CHANGED".equals(action)) {
                // Re-reads the master sync flag first, because the audit's shouldTryToConnect uses
                // the cached value.
                pollAutoSyncSetting();
                asyncAuditGTalkConnections(null);
            } else if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(action)) {
                asyncAuditGTalkConnections(null);
            } else if (ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.equals(action)) {
                ConnectivityManager connManager =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // The new value is stored before handleBackgroundDataSettingChange, which decides
                // between connecting and logging out from it.
                setBackgroundDataWithLock(connManager.getBackgroundDataSetting());
                handleBackgroundDataSettingChange();
            } else if ("com.google.gservices.intent.action.GSERVICES_CHANGED".equals(action)) {
                // The work is deferred: this only queues a delayed handler message, so closely
                // spaced broadcasts are merged.
                handleGservicesSettingChanged();
            } else if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)) {
                handleDeviceStorageLow();
            } else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(action)) {
                handleDeviceStorageOk();
            }
        }

        /**
         * Finds the user's connection or creates one whose account has no token. That new
         * connection does not log in; createConnection flags it with an error instead. Null means
         * createAccount or createConnection refused, for example for an empty username, an
         * android_id of 0, a negative port or background data off.
         */
        private GTalkConnection getConnection(String username) {
            GTalkConnectionWrapper conn = (GTalkConnectionWrapper)getConnectionForUser(username);
            if (conn == null) {
                // no GTalkConnection exists for this user, so let's create one
                Account account = createAccount(username, null /* no auth token */);
                conn = (GTalkConnectionWrapper)createConnection(account);
                if (conn == null) {
                    // the connection could not be created, just bail
                    return null;
                }
            }
            return conn.getGTalkConnection();
        }

        /**
         * Called when the auth token has been fetched for the provided username.
         *
         * @param username username associated with the account of this auth token
         * @param authToken the auth token fetched for this username
         */
        public void authTokenFetched(String username, String authToken) {
            if (LogTag.sDebug) {
                log("authTokenFetched(" + username +
                        (TextUtils.isEmpty(authToken) ? ") token is empty!" : ")"));
            }

            // Builds a one-entry map and audits with stopConnections false, so connections for
            // other usernames are untouched. createConnectionAndLogin then sees the new token
            // differs from the connection's and reconnects.
            Map<String, Account> accountMap = new HashMap<String, Account>();

            // propagate the fetched auth token our to corresponding gtalk connection
            Account account = createAccount(username, authToken);
            // createAccount returns null for an empty username or a zero android_id; the token is
            // then dropped.
            if (account != null) {
                accountMap.put(account.getUsername(), account);
                auditGTalkConnections(accountMap, false /* don't stop connections */);
            }
        }

        /**
         * Called by AuthTokenFetcher when an auth token could not be fetched for this username,
         * and we are to wait before trying to fetch again.
         *
         * @param username username associated with the account of this auth token
         */
        public void fetchAuthTokenLater(String username) {
            if (LogTag.sDebug) {
                log("fetchAuthTokenLater...");
            }

            // May create the connection, so a later retry has something to act on.
            GTalkConnection conn = getConnection(username);
            if (conn == null) {
                log("fetchAuthTokenLater: getConnection() returned null!");

            } else {
                // A connection with an open session retries in place; otherwise a fresh login is
                // started.
                if (conn.isSessionOpen()) {
                    conn.retryConnection(false /* no cancelCurrentRetry */);
                } else {
                    conn.login();
                }
            }
        }

        /**
         * Called by AuthTokenFetcher when there is no valid account. This method only logs
         * the error.
         */
        public void accountMissing() {
            logNoAccountError();
        }

        /**
         * Logs an event and a debug line; no connection state is changed.
         */
        private void logNoAccountError() {
            LogTag.logEvent(11);
            log("account missing");
        }

        /**
         * Called by AuthTokenFetcher when authentication failed for the provided username.
         *
         * @param username username associated with the account of this auth token
         */
        public void authFailed(String username) {
            if (LogTag.sDebug) {
                log("authFailed");
            }

            // As in fetchAuthTokenLater, a missing connection is created first so the failure can
            // be attached to it.
            GTalkConnection conn = getConnection(username);
            if (conn == null) {
                log("authFailed: getConnection() returned null!");

            } else {
                // Keeps the connection's current state value and only sets the error, so clients
                // watching the session see the failure without a state change.
                conn.getDefaultImSessionImpl().setConnectionStateAndError(
                        conn.getConnectionState().getState(), 4,
                        false /* not reconnecting */);
            }
        }

        /**
         * called when we want to check the accounts for changes, plus update to new account
         * or account settings and retry if network condition for sign-in is now satisfied.
         * the work runs on a new thread; the callback, if any, runs afterwards on that thread.
         */
        private void asyncAuditGTalkConnections(final Runnable callback) {
            // Runs on a new thread because blockingGetPrimaryAccount waits on AccountManager and
            // may block on a token fetch. Audits started close together may therefore run at the
            // same time.
            new Thread(new Runnable() {
                public void run() {
                    Map<String, Account> accountMap = new HashMap<String, Account>();
                    // The monitor is passed as the callback, so a failed token fetch comes back to
                    // fetchAuthTokenLater, authFailed or accountMissing.
                    Account account = blockingGetPrimaryAccount(AccountsAndSettingsMonitor.this);
                    if (account != null) {
                        accountMap.put(account.getUsername(), account);
                        // stopConnections is true here, so connections for usernames other than
                        // the primary account are logged out.
                        auditGTalkConnections(accountMap, true);
                    } else {
                        logNoAccountError();
                    }

                    // The callback runs whether or not an account was found, so
                    // initializeConnection's keepSignedIn and the settings reset still happen when
                    // there is no account.
                    if (null != callback) {
                        callback.run();
                    }
                }
            }).start();
        }

        /**
         * Does the necessary work to update all of the Accounts to match our from the AccountsManager.
         * @param accountMap a Map containing the available Accounts
         * @param stopConnections true when we should stop connections which aren't in the accountMap
         */
        private void auditGTalkConnections(Map<String, Account> accountMap, boolean stopConnections) {
            // An empty map logs and returns without stopping anything. A failed account lookup
            // therefore leaves current connections alone.
            if (accountMap == null || accountMap.size() == 0) {
                logNoAccountError();
                return;
            }

            boolean shouldTryToConnect = shouldTryToConnect();
            // The usernames are captured before any connection is created below, so a connection
            // made during this audit is never a stop candidate in the same pass.
            Set<String> allSessionUsernames = getAllSessionUsernames();
            if (Log.isLoggable(GTALK_SERVICE, Log.DEBUG)) {
                log("auditGTalkConnections: shouldTryToConnect="
                        + shouldTryToConnect);
            }

            if (shouldTryToConnect) {
                // loop through the accounts and ensure we're using all of them
                for (Iterator<String> iter = accountMap.keySet().iterator(); iter.hasNext(); ) {
                    String account = iter.next();
                    Account acc = accountMap.get(account);
                    if (Log.isLoggable(GTALK_SERVICE, Log.DEBUG)) {
                        log(TAG + ".auditGTalkConnections: create connection for "
                                + account);
                    }
                    // Returns the existing connection when one exists, and reconnects it only if
                    // the account carries a different, non-empty token.
                    mService.createConnectionAndLogin(acc);
                }
            } else {
                log(TAG + ".auditGTalkConnections: not starting any connections "
                    + "since shouldTryToConnect is false");
            }

            // for all active GTalkConnectionWrappers, stop any which
            // aren't listed in the accounts map, or all of them
            // if we aren't supposed to be logged in at this time
            if (stopConnections) {
                // For example, with accounts {a} and connections {a, b} while connecting is
                // allowed: a is kept and b is logged out with force set. When connecting is not
                // allowed, a is logged out too, forced only if storage is low.
                for (Iterator<String> iter = allSessionUsernames.iterator();
                     iter.hasNext();) {
                    String username = iter.next();
                    boolean accountDoesntExist = !accountMap.containsKey(username);
                    // keep the connection only when the account still exists and we
                    // should be connected
                    if (shouldTryToConnect && !accountDoesntExist) {
                        continue;
                    }
                    log(TAG + ".auditGTalkConnections: stopping connection for "
                            + username + ", accountDoesntExist is " + accountDoesntExist);
                    GTalkConnectionWrapper conn =
                        (GTalkConnectionWrapper)getConnectionForUser(username);
                    // Force applies when the account is gone or storage is low. Otherwise
                    // logoutConnection keeps any connection whose presence is available.
                    logoutConnection(conn, accountDoesntExist || getDeviceStorageLow());
                }
            }
        }

        /**
         * With force false, a connection is logged out only when its default session has no
         * presence or an unavailable one. For example, a user shown as available stays signed in
         * when connecting is not allowed.
         */
        private void logoutConnection(GTalkConnectionWrapper connection, boolean force) {
            // unless forced, keep the connection while the presence is available
            boolean logout = true;
            if (!force) {
                GTalkConnection gtalk = connection.getGTalkConnection();
                Presence currentPresence = gtalk.getDefaultImSessionImpl().getPresence();
                logout = currentPresence == null || !currentPresence.isAvailable();
                if (!logout) {
                    if (LogTag.sDebug) {
                        log(TAG + ".logoutConnection: presence online, bail!");
                    }
                }
            }
            if (logout) {
                if (LogTag.sDebug) {
                    log(TAG + ".logoutConnection: logout");
                }
                connection.logout();
            }
        }

        private void handleBackgroundDataSettingChange() {

            // Turning the setting on audits and, if the auto-connect setting asks for it, signs
            // saved accounts back in. Turning it off force-logs out every connection, whatever its
            // presence.
            if (GTalkService.this.isBackgroundDataEnabled()) {
                initializeConnection(
                        mSettingsQueryMap.getAutomaticallyConnectToGTalkServer());

            } else {
                logoutAllSessions(true);
            }
        }
    }

    /**
     * Audits first and then, on the audit thread, signs in each saved Talk account marked with
     * last_login_state 1. That step needs the primary connection that the audit may have just
     * created.
     */
    private void initializeConnection(final boolean alwaysSignIn) {
        mAccountsAndSettingsMonitor.asyncAuditGTalkConnections(new Runnable() {

            public void run() {
                if (alwaysSignIn) {
                    // The selection becomes "last_login_state=1".
                    StringBuilder where = new StringBuilder("last_login_state");
                    where.append("=1");
                    keepSignedIn(where.toString());
                }
            }

        });
    }

    /**
     * Compares each connection's account with one rebuilt from current settings. A connection
     * whose connection settings differ is torn down and recreated; one whose settings match just
     * takes the new account object.
     */
    private void resetOnGservicesChange() {
        Runnable gservicesChangedRunnable = new Runnable() {
            public void run() {
                // recompute the Account for each existing GTalkConnection and compare its
                // connection settings with what we just re-read from Gservices.
                mSessionsReadLock.lock();
                // The list is copied under the read lock, and the lock is released before the
                // loop, because removeConnection and createConnectionAndLogin below take the write
                // lock.
                List<GTalkConnectionWrapper> connections;
                try {
                    connections = new ArrayList<GTalkConnectionWrapper>(mConnections);
                } finally {
                    mSessionsReadLock.unlock();
                }
                
                for (GTalkConnectionWrapper connectionWrapper : connections) {
                    try {
	                    GTalkConnection connection = connectionWrapper.getGTalkConnection();
	                    final Account currentAccount = connection.getAccount();
	
	                    // A connection without an account is skipped.
	                    if (currentAccount != null) {
	                        String username = currentAccount.getUsername();
	                        // The rebuilt account keeps the current token, so the new connection
	                        // can log in without fetching a new one.
	                        final Account newAccount = createAccount(username, currentAccount.getAuthToken());
	                        // If only non-connection fields changed, the connection stays up and
	                        // setAccount swaps in the new values.
	                        if (!currentAccount.connectionSettingsMatch(newAccount)) {
	
	                            if (Log.isLoggable(GTALK_SERVICE, Log.DEBUG)) {
	                                log("resetOnGservicesChange: logout current connection and relogin");
	                                log("resetOnGservicesChange: old " + currentAccount.toString());
	                                log("resetOnGservicesChange: new " + newAccount.toString());
	                            }
	
	                            // keep track of the old presence info.
	                            ImSession imSessionImpl = connection.getDefaultImSessionImpl();
	                            Presence oldPresence = null;
	                            if (null != imSessionImpl) {
	                                oldPresence = imSessionImpl.getPresence();
	                            }
	
	                            // sign out.
	                            removeConnection(connectionWrapper);
	                            connection.logout();
	
	                            // create a new connection with the same account
	                            createConnectionAndLogin(newAccount);
	
	                            // sign the new connection in again if the old presence was available.
	                            if (null != oldPresence && oldPresence.isAvailable()) {
	                                // Looks the connection up again by username, since
	                                // createConnectionAndLogin does not return it; null if
	                                // creation was refused.
	                                IGTalkConnection newConnection = getConnectionForUser(username);
	                                if (null != newConnection) {
	                                    IImSession imSession = newConnection.getDefaultImSession();
	                                    imSession.login(username, null, true /*sync*/);
	                                }
	                            }
	
	                            // reset the connection state.
	                            if (null != imSessionImpl) {
	                                // The old session object gets its final state and error after
	                                // the replacement exists, so clients still holding it are told
	                                // of the change.
	                                imSessionImpl.setConnectionStateAndError(
	                                        0, 9,
	                                        true);
	                            }
	                        } else {
	                            connection.setAccount(newAccount);
	                        }
	                    }
                    } catch (RemoteException e) {
                    }
                }
            }
        };

        // When the gtalk_connect_on_auto_sync setting flips, the rule for whether to connect has
        // changed. A full audit runs first, with the reset as its callback on the audit thread.
        // Otherwise the reset runs right away on the handler thread.
        final boolean autoSyncSetting = getAutoConnectUsingAutoSync();
        if (mControlAutoConnectUsingAutoSync != autoSyncSetting) {
            mControlAutoConnectUsingAutoSync = autoSyncSetting;
            if (LogTag.sDebug) {
                log("useAutoSync=" + mControlAutoConnectUsingAutoSync + ", audit connections...");
            }
            mAccountsAndSettingsMonitor.asyncAuditGTalkConnections(gservicesChangedRunnable);
        } else {
            gservicesChangedRunnable.run();
        }
    }

    /**
     * Read from the settings store on each call, so a changed timeout takes effect the next time
     * isUserIdle runs.
     */
    private long getIdleTimeout() {
        return Gservices.getLong(getContentResolver(),
                "gtalk_idle_timeout_ms", DEFAULT_IDLE_TIMEOUT_MS);
    }


    /**
     * Computes whether user is idle now, i.e. whether the screen has been off
     * for longer than the idle timeout.
     *
     * @return true if we can assume user is now idle, false otherwise.
     */
    public boolean isUserIdle() {
        // no screen has ever been detected as off
        boolean userIsCurrentyIdle = false;
        // With the screen on, the user is never idle, whatever the timeout.
        if (sScreenOff) {
            long now = SystemClock.elapsedRealtime();
            long sinceScreenOff = now - sScreenOffTimestamp;
            // Idle only when remaining is strictly negative. For example, with the 30000 ms
            // default and the screen off for 45000 ms, remaining is -15000, so the user is idle;
            // at exactly 30000 ms remaining is 0 and the user is not idle.
            long remaining = getIdleTimeout() - sinceScreenOff;
            if (remaining < 0) {
                userIsCurrentyIdle = true;
                if (LogTag.sVerbose) {
                    log("isUserIdle: " + userIsCurrentyIdle);
                }
            } else {
                if (LogTag.sVerbose) {
                    log("isUserIdle: " + userIsCurrentyIdle +
                            ", will be idle in " + remaining + " ms");
                }
            }
        }
        return userIsCurrentyIdle;
    }

    /**
     * The read lock is held while every connection sends, so none is added or removed mid-loop.
     * forceSync is passed unchanged to each one.
     */
    private void sendDeviceIdleStatusForConnections(boolean forceSync) {
        mSessionsReadLock.lock();
        try {
            for (GTalkConnectionWrapper connWrapper : mConnections) {
                sendDeviceIdleStatusForConnection(connWrapper, forceSync);
            }
        } finally {
            mSessionsReadLock.unlock();
        }
    }

    private void sendDeviceIdleStatusForConnection(GTalkConnectionWrapper connWrapper,
            boolean forceSync) {
        GTalkConnection connection = connWrapper.getGTalkConnection();
        connection.sendDeviceIdleStatus(forceSync);
    }

    /**
     * mDeviceStorageLow is read from binder threads, audit threads and the main thread, so reads
     * and writes go through mIpcLock.
     */
    private boolean getDeviceStorageLow() {
        synchronized (mIpcLock) {
            return mDeviceStorageLow;
        }
    }

    private void setDeviceStorageLow(boolean deviceStorageLow) {
        synchronized (mIpcLock) {
            mDeviceStorageLow = deviceStorageLow;
        }
    }

    /**
     * Deal with the ACTION_DEVICE_STORAGE_LOW Intent
     */
    public void handleDeviceStorageLow() {
        // After the flag is set, shouldTryToConnect returns false, so the audit logs out every
        // connection with force set, even ones with available presence.
        LogTag.logEvent(6);
        setDeviceStorageLow(true);
        mAccountsAndSettingsMonitor.asyncAuditGTalkConnections(null);
    }

    /**
     * Deal with the ACTION_DEVICE_STORAGE_OK Intent
     */
    public void handleDeviceStorageOk() {
        // Clearing the flag lets the audit connect the primary account again, if the other
        // conditions allow.
        LogTag.logEvent(7);
        setDeviceStorageLow(false);
        mAccountsAndSettingsMonitor.asyncAuditGTalkConnections(null);
    }

    /**
     * For example, three settings broadcasts within 10 s queue one message, because the flag stays
     * set until the handler starts processing it.
     */
    public void handleGservicesSettingChanged() {
        synchronized(this) {
            if (!mPendingGservicesChange) {
                mHandler.sendMessageDelayed(
                        mHandler.obtainMessage(EVENT_GSERVICES_CHANGED), 10 * 1000);
                mPendingGservicesChange = true;
            }
        }
    }

    /**
     * Blocks on AccountManager, so it must run off the main thread. Of the accounts that have the
     * "legacy_hosted_or_google" feature it takes the first; it returns null when there are none or
     * when any of the three caught exceptions is thrown.
     */
    public String blockingGetPrimaryUsername() {
        String username = null;

        try {
            AccountManagerFuture<android.accounts.Account[]> future =
                mAccountManager.getAccountsByTypeAndFeatures(
                        "com.google", new String[] { "legacy_hosted_or_google" }, null, null);
            android.accounts.Account[] accounts = future.getResult();
            if (accounts.length != 0) {
                username = accounts[0].name;
            }
        } catch (IOException e) {
            Log.w(GTALK_SERVICE, "unable to get primary account username", e);
        } catch (AuthenticatorException e) {
            Log.w(GTALK_SERVICE, "unable to get primary account username", e);
        } catch (OperationCanceledException e) {
            Log.w(GTALK_SERVICE, "unable to get primary account username", e);
        }

        return username;
    }

    /**
     *  Returns the primary account, or null if there isn't one
     */
    public Account blockingGetPrimaryAccount(AuthTokenFetcher.FetchFailedCallback cb) {
        // A null name short-circuits to null without checking the account.
        String username = blockingGetPrimaryUsername();
        return (username == null) ? null : blockingGetAccount(username, cb);
    }

    /**
     * Matches exactly, case included, against every account of type "com.google", without the
     * feature filter used by blockingGetPrimaryUsername. username must be non-null.
     */
    private boolean isValidAccount(String username) {
        boolean result = false;

        android.accounts.Account[] accounts =
            mAccountManager.getAccountsByType("com.google");

        for (android.accounts.Account acct : accounts) {
            if (username.equals(acct.name)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Returns null for an unknown username. Otherwise it uses the cached token if any, and blocks
     * on a fetch only when a callback is given. With cb null the account may come back with no
     * token.
     */
    private Account blockingGetAccount(String username, AuthTokenFetcher.FetchFailedCallback cb) {
        Account account = null;

        if (!isValidAccount(username)) {
            Log.e(GTALK_SERVICE, "blockingGetAccount: " + username +
                " is not a valid account");

        } else {
            // first see if there is an auth token already set for this account
            String authToken = mAccountManager.peekAuthToken(
                new android.accounts.Account(username, "com.google"),
                "mail");

            // if there isn't a token currently and we have a callback, block on fetching it
            if (cb != null && TextUtils.isEmpty(authToken)) {
                log("blockingGetAccount: peek auth token returned null, fetch it");
                AuthTokenFetcher fetcher = mAuthTokenFetcher;
                // Blocks until the fetcher returns. Failures are reported through cb and leave
                // authToken as the fetcher returned it.
                authToken = fetcher.blockingFetch(username, cb);
            }

            account = createAccount(username, authToken);
        }

        return account;
    }

    /**
     * Remove GTalk app accounts not in Android's AccountManager store.
     */
    private void reconcileGTalkAccount(String allowedUsername) {
        // Null name: keep everything if a primary account exists, otherwise delete every Talk
        // account row for this provider. Non-null name: keep it if AccountManager knows it,
        // otherwise delete only rows with that username.
        if (LogTag.sDebug) {
            log("reconcileGTalkAccount for username=" + allowedUsername);
        }
        if (allowedUsername == null) {
            // a null username means we look at the primary username
            allowedUsername = blockingGetPrimaryUsername();

            // If the user has a primary account, we'll leave all of the GTalk accounts
            // untouched.  Otherwise, we'll delete them.
            if (!TextUtils.isEmpty(allowedUsername)) {
                return;
            }

        } else {
            // a non-null username is kept if it is a valid account; otherwise the
            // Talk accounts with that username are deleted.
            if (isValidAccount(allowedUsername)) {
                return;
            }
        }

        // Builds "provider=<id>" and, for a named user, appends "AND username=?". The name goes in
        // as a selection argument, not as text in the query.
        StringBuilder buf = new StringBuilder("provider");
        buf.append('=').append(mServiceContext.getGtalkProviderId());
        String[] selectionArgs = null;
        if (allowedUsername != null) {
            buf.append(" AND ").append("username").append("=?");
            selectionArgs = new String[] {allowedUsername};
        }
        String where = buf.toString();

        Log.i(GTALK_SERVICE, "[" + GTALK_SERVICE + "] delete Talk account(s) " +
                ((allowedUsername != null) ? allowedUsername : " because there is no account in AcctMgr"));

        // Deletes from the Talk account table through the content resolver.
        getContentResolver().delete(TalkContract.Account.CONTENT_URI, where, selectionArgs);
    }

    /**
     * Creates an account defined in Settings
     *
     * @return the new account
     */
    private Account createAccount(final String username, final String authToken) {
        // Returns null for an empty username or an android_id of 0. Otherwise the device id comes
        // from the android id and the account's other fields from settings, so a rebuilt account
        // reflects current settings.
        if (LogTag.sDebug) {
            log("createAccount: user=" + username);
        }

        Account account = null;
        if (TextUtils.isEmpty(username)) {
            Log.e(GTALK_SERVICE, "createConnection: empty username.");
        } else {
            final ContentResolver resolver = getContentResolver();
            long androidId =
                    Gservices.getLong(resolver, "android_id", 0 /* default */);

            if (androidId != 0) {
                String deviceId = MobileConnectionSettings.getDeviceId(androidId);
                account = Account.createAccountFromSettings(this, username, authToken, deviceId);
            } else {
                LogTag.logEvent(9);
                Log.e(GTALK_SERVICE, "createAccount: get ANDROID_ID returned 0!");
            }
        }
        return account;
    }

    /**
     * createConnection returns either the existing connection or a new one that already logged in
     * if it had a token. Afterwards, only a non-empty token that differs from the connection's
     * current one swaps the account and reconnects.
     */
    private void createConnectionAndLogin(Account account) {
        GTalkConnectionWrapper connWrapper =
            (GTalkConnectionWrapper)createConnection(account);

        if (null != connWrapper) {
            GTalkConnection conn = connWrapper.getGTalkConnection();
            String authToken = account.getAuthToken();
            if (!TextUtils.isEmpty(authToken) &&
                    !authToken.equals(conn.getAccount().getAuthToken())) {
                conn.setAccount(account);

                log("createConnAndLogin: auth token changed, reconnect...");

                // An open session resets the reconnection timer and retries with the new token; a
                // closed one starts a fresh login.
                if (conn.isSessionOpen()) {
                    conn.resetReconnectionTimer(false);
                    conn.retryConnection(false);
                } else {
                    conn.login();
                }
            }
        }
    }

    /**
     * Read under the lock so a caller sees either the old pointer or the cleared one, not a value
     * changing mid-read.
     */
    public IGTalkConnection getPrimaryConnection() {
        mSessionsReadLock.lock();
        try {
            return mPrimaryConnection;
        } finally {
            mSessionsReadLock.unlock();
        }
    }

    /**
     * @param account Account information for the newly created GTalkConnection
     */
    private IGTalkConnection createConnection(Account account) {
        // Refusals come in a fixed order: null account, negative port, background data off. Each
        // returns null before any lock is taken.
        if (account == null) {
            if (LogTag.sDebug) {
                log("createConnection: null account, bail");
            }
            return null;
        }

        // negative ports are rejected
        if (account.getPort() < 0) {
            if (LogTag.sDebug) {
                log("createConnection: rejected: port is negative");
            }
            return null;
        }

        if (!isBackgroundDataEnabled()) {
            // background data is off, bail
            if (LogTag.sDebug) {
                log("createConnection: rejected: background data is disabled");
            }
            return null;
        }

        IGTalkConnection result = null;
        String username = account.getUsername();

        // first, quickly obtain the lock and check if gtalk connection already exists
        mSessionsReadLock.lock();
        // First check under the read lock. The common case, an existing connection, returns
        // without building anything.
        try {
            result = internalGetConnectionForUser(username);
            if (result != null) {
                if (LogTag.sDebug) {
                    log("createConnection: (1) connection already exists");
                }
                return result;
            }
        } finally {
            mSessionsReadLock.unlock();
        }

        // then, create a new connection without holding the lock
        GTalkConnection newConnection = new GTalkConnection(mServiceContext, account, mWorkerLooper);
        // The connection and wrapper are built with no lock held, so a slow constructor does not
        // block readers.
        GTalkConnectionWrapper newConnectionWrapper =
            new GTalkConnectionWrapper(newConnection, this);

        // check again because some others may have created the GTalkConnection for the same 'username'
        // after we tested it above but before we lock.
        mSessionsWriteLock.lock();
        try {
            // Second check under the write lock. Another thread may have added this username
            // between the two checks, since the read lock had to be released before taking the
            // write lock.
            result = internalGetConnectionForUser(username);
            if (null != result) {
                log(
                    "createConnection(check #2): connection exists, drop newly created " +
                    "connection");
                // The connection built above is dropped without logging in, so exactly one
                // connection per username stays in the list.
                return result;
            }

            // at this point, we're ready to add the newly created GTalkConnection into
            // our data structure
            if (LogTag.sDebug) {
                log("createConnection: create new GTalk connection for " + username);
            }

            LogTag.logEvent(0);
            mConnections.add(newConnectionWrapper);

            // The first wrapper added while the pointer is empty becomes the primary connection
            // used by getDefaultConnection and keepSignedIn.
            if (mPrimaryConnection == null) {
                mPrimaryConnection = newConnectionWrapper;
            }
        } finally {
            mSessionsWriteLock.unlock();
        }

        // The connection records the current network before login. Only the network broadcasts,
        // handled in networkStateChanged(), start connects on their own.
        newConnection.initConnectionState();
        // check whether we have an authToken yet for this connection
        if (!TextUtils.isEmpty(account.getAuthToken())) {
            // we have an auth token, so start the connection
            newConnection.login();
        } else {
            // no auth token, flag the connection error
            Log.e(GTALK_SERVICE, "createConnection: missing account.authToken...");
            // Without a token there is no login; the connection stays in the list with an error
            // set until a later audit brings a token.
            newConnection.setConnectionError(4);
        }
        return newConnectionWrapper;
    }

    private IGTalkConnection blockingCreateGTalkConnection(String username) {
        // Low storage refuses at once; the binder listener then gets the failure callback.
        if (getDeviceStorageLow()) {
            Log.w(GTALK_SERVICE, "blockingCreateGTalkConnection failed due to low storage!");
            return null;
        }

        IGTalkConnection result = null;
        // Clears the binder caller's identity so AccountManager and content-provider calls run as
        // this service, not as the client. The finally block restores it.
        final long callingIdent = Binder.clearCallingIdentity();
        try {
            Account account = null;

            if (TextUtils.isEmpty(username)) {
                if (LogTag.sDebug) {
                    log("blockingCreateGTalkConnection: empty username, use primary account");
                }
                // An empty name means the primary account. Both lookups pass a null callback, so
                // neither fetches a token; the fetch happens below with a callback scoped to this
                // request.
                account = blockingGetPrimaryAccount(null);
            } else {
                account = blockingGetAccount(username, null);
            }

            if (account != null) {
                // Only a null token triggers a fetch here.
                if (account.getAuthToken() == null) {
                    if (LogTag.sDebug) {
                        log("blockingCreateGTalkConnection: async fetch auth token...");
                    }

                    final Account fetchAccount = account;
                    String authToken = mAuthTokenFetcher.blockingFetch(
                        account.getUsername(), new AuthTokenFetcher.FetchFailedCallback() {

                            // Clears the token and asks an existing connection for this user to
                            // log in, so it goes through its own retry path.
                            public void fetchAuthTokenLater(String username) {
                                if (LogTag.sDebug) {
                                    log("blockingCreateGTalkConnection: fetchAuthTokenLater...");
                                }

                                fetchAccount.setAuthToken(null);

                                IGTalkConnection conn = getConnectionForUser(username);
                                if (conn != null) {
                                    ((GTalkConnectionWrapper)conn)
                                        .getGTalkConnection().login();
                                }
                            }

                            // Attaches the failure to the user's connection if one exists; if none
                            // exists nothing is created.
                            public void authFailed(String username) {
                                // report the authentication failure on the current connection
                                log("blockingCreateGTalkConnection: authFailed!");
                                GTalkConnectionWrapper connWrapper =
                                        (GTalkConnectionWrapper)getConnectionForUser(username);
                                if (connWrapper != null) {
                                    GTalkConnection conn = connWrapper.getGTalkConnection();
                                    conn.getDefaultImSessionImpl().
                                        setConnectionStateAndError(
                                                conn.getConnectionState().getState(),
                                                4,
                                                false /* not during reconnection */);
                                }
                            }

                            public void accountMissing() {
                                log("blockingCreateGTalkConnection: account missing");
                            }
                        });

                    // The token goes onto the account before createConnection, so a new connection
                    // logs in immediately. A connection that already existed is told to log in
                    // here, since createConnection just returns it.
                    if (authToken != null) {
                        // we may already have a created connection, so let's check for it
                        if (LogTag.sDebug) {
                            log("blockingCreateGTalkConnection: authToken fetched, login...");
                        }

                        account.setAuthToken(authToken);
                        IGTalkConnection conn =
                            getConnectionForUser(account.getUsername());
                        if (conn != null) {
                            ((GTalkConnectionWrapper)conn).getGTalkConnection().login();
                        }
                    }
                }

                // Returns the existing or newly created connection, or null if createConnection
                // refused.
                result = createConnection(account);
            } else {
                // A missing account also removes Talk account rows that AccountManager no longer
                // backs, following reconcileGTalkAccount's rules for null and named users.
                Log.e(GTALK_SERVICE, "blockingCreateGTalkConnection: account is null!");
                // clean up Talk accounts that have no matching account
                reconcileGTalkAccount(username);
            }
        } catch (Exception e) {
            // Any exception in the lookup or fetch leaves result null, which the binder thread
            // reports as onConnectionCreationFailed.
            Log.w(GTALK_SERVICE, "blockingCreateGTalkConnection: caught ", e);
        } finally {
            Binder.restoreCallingIdentity(callingIdent);
        }
        return result;
    }

    /**
     * Locked wrapper around internalGetConnectionForUser, for callers not already holding the
     * session lock.
     */
    private IGTalkConnection getConnectionForUser(String user) {
        mSessionsReadLock.lock();
        try {
            return internalGetConnectionForUser(user);
        } finally {
            mSessionsReadLock.unlock();
        }
    }

    /**
     * @param user username associated with the GTalkConnection requested
     * @return the current GTalkConnection for the requested user
     */
    private IGTalkConnection internalGetConnectionForUser(String user) {
        // The caller must hold the read or write lock and pass a non-null user. It scans the list
        // and returns the first wrapper whose username equals user, or null.
        GTalkConnectionWrapper result = null;

        // loop through the provided connections and return the one for the requested user
        for (GTalkConnectionWrapper connection : mConnections) {
            String existingUsername = connection.getUsername();
            if (user.equals(existingUsername)) {
                if (LogTag.sVerbose) {
                    log("internalGetConnectionForUser: found conn for " + user);
                }
                result = connection;
                break;
            }
        }

        return result;
    }

    /**
     * Returns a separate set that callers iterate after the lock is released. Duplicate usernames
     * collapse into one entry.
     */
    private Set<String> getAllSessionUsernames() {
        Set<String> usernames = Sets.newHashSet();
        mSessionsReadLock.lock();
        try {
            for (GTalkConnectionWrapper connection : mConnections) {
                usernames.add(connection.getUsername());
            }
        } finally {
            mSessionsReadLock.unlock();
        }
        return usernames;
    }

    /**
     * The list is copied under the read lock and the logout calls run with no lock held. With
     * force false, each connection decides through logoutIfNotUsed whether to stay.
     */
    private void logoutAllSessions(boolean force) {
        log("logoutAllSessions: force=" + force);
        // logout all GTalkConnection instances
        final List<GTalkConnectionWrapper> connections;
        mSessionsReadLock.lock();
        try {
            connections =
                    new ArrayList<GTalkConnectionWrapper>(mConnections);
        } finally {
            mSessionsReadLock.unlock();
        }
        for (GTalkConnectionWrapper connection : connections) {
            if (force) {
                connection.logout();
            } else {
                connection.getGTalkConnection().logoutIfNotUsed();
            }
        }
    }

    /**
     * Clears the primary pointer when the removed wrapper was primary. The read lock inside
     * getPrimaryConnection can be taken here because a ReentrantReadWriteLock lets the write-lock
     * holder also take the read lock.
     */
    public void removeConnection(GTalkConnectionWrapper conn) {
        mSessionsWriteLock.lock();
        try {
            mConnections.remove(conn);
            if (conn == getPrimaryConnection()) {
                mPrimaryConnection = null;
            }
        } finally {
            mSessionsWriteLock.unlock();
        }
    }

    /**
     * Runs on the main thread for each network broadcast. Nothing happens when the listener has no
     * network info.
     */
    private void networkStateChanged() {
        NetworkInfo networkInfo = mNetworkConnectivityListener.getNetworkInfo();
        if (networkInfo != null) {
            NetworkInfo.State state = networkInfo.getState();
            int networkType = networkInfo.getType();

            boolean doNotify = false;
            // CONNECTED is always passed on. DISCONNECTED and SUSPENDED are passed on only when
            // the listener reports NOT_CONNECTED overall. Every other state is dropped.
            switch (state) {
                case CONNECTED:
                    doNotify = true;
                    break;

                case DISCONNECTED:
                case SUSPENDED:
                    // only pass on a disconnect when NetworkConnectivityListener
                    // also believes there is no connected network
                    if (mNetworkConnectivityListener.getState() == NetworkConnectivityListener.State.NOT_CONNECTED) {
                        doNotify = true;
                    } else {
                        doNotify = false;
                        if (LogTag.sDebugConnection) {
                            log("networkStateChanged: GOT " + state +
                                ", but NetConnListener.getState != NOT_CONNECTED, so drop notification");
                        }
                    }
                    break;

                default:
                    break;
            }

            if (doNotify) {
                mSessionsReadLock.lock();
                try {
                    for (GTalkConnectionWrapper wrapper : mConnections) {
                        // Each connection gets the same info, with both extra arguments set to 0.
                        wrapper.getGTalkConnection().networkStateChanged(
                                networkInfo, 0, 0);
                    }
                } finally {
                    mSessionsReadLock.unlock();
                }
            }
        }
    }

    /**
     * Determines whether we should try to and should be able to connect
     *
     * @return true if we should try to connect, false if not
     */
    public boolean shouldTryToConnect() {
        // For example, with background data on and storage fine: if the auto-sync rule is off the
        // result is true; if it is on, the result is whatever master auto-sync was last polled as.
        if (!isBackgroundDataEnabled()) {
            return false;
        }

        if (getDeviceStorageLow()) {
            return false;
        }

        // condition: background data is enabled and device storage is OK
        return mControlAutoConnectUsingAutoSync ? isAutoSyncEnabled() : true;
    }

    /**
     * Read from the settings store on each call, defaulting to false, so by default auto-sync does
     * not affect connecting.
     */
    boolean getAutoConnectUsingAutoSync() {
        final ContentResolver resolver = getContentResolver();
        return Gservices.getBoolean(resolver, "gtalk_connect_on_auto_sync",
                false /* default value */);
    }

    /**
     * Cached; refreshed in onCreate and on the sync status broadcast.
     */
    private void pollAutoSyncSetting() {
        mAutoSyncEnabled = ContentResolver.getMasterSyncAutomatically();
    }

    public boolean isAutoSyncEnabled() {
        return mAutoSyncEnabled;
    }

    private boolean isBackgroundDataEnabled() {
        return mBackgroundDataEnabled;
    }

    /**
     * Written under the write lock; isBackgroundDataEnabled reads it without a lock.
     */
    private void setBackgroundDataWithLock(boolean enabled) {
        mSessionsWriteLock.lock();
        try {
            mBackgroundDataEnabled = enabled;
            log("setBackgroundDataWithLock: mBackgroundDataEnabled=" +
                mBackgroundDataEnabled);
        } finally {
            mSessionsWriteLock.unlock();
        }
    }

    public boolean getShowMobileIndicator() {
        return mShowMobileIndicator;
    }

    /**
     * The capability bits the presence advertises: 8, private group chats. Voice (1), video (2)
     * and camera (4) need a call app this device does not have.
     */
    public int getCapabilities() {
        // Returns a constant; nothing in the service changes it at run time.
        return 8;
    }

    /** Tells the platform whether the network works, as the chat connection found it. */
    public void reportInetCondition(boolean good, int networkType) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Maps the boolean to 100 for good and 0 for bad, the values passed to
        // ConnectivityManager.reportInetCondition.
        cm.reportInetCondition(networkType, good ? 100 : 0);
    }

    public RawStanzaProvidersManager getRawStanzaProvidersManager() {
        return mRawStanzaProvidersManager;
    }

    /**
     * Read through the live settings map, so a changed setting is seen on the next call.
     */
    public boolean getShowAwayOnIdle() {
        return mSettingsQueryMap.getShowAwayOnIdle();
    }

    /**
     * Written back through the settings map.
     */
    public void setUploadHeartbeatStat(boolean enable) {
    	mSettingsQueryMap.setUploadHeartbeatStat(enable);
    }

    /**
     * Return the heartbeat interval configured in Settings
     *
     * @return the heartbeat interval
     */
    public long getHeartbeatInterval() {
        // Read from the settings map on each call, so a change in settings applies to the next
        // heartbeat scheduled.
        return mSettingsQueryMap.getHeartbeatInterval();
    }

    public void setHeartbeatInterval(long heartbeatIntervalMs) {
        mSettingsQueryMap.setHeartbeatInterval(heartbeatIntervalMs);
    }

    private String getJidResourceFromSettings() {
        return mSettingsQueryMap.getJidResource();
    }

    private void saveJidResourceToSettings(String jidResource) {
        mSettingsQueryMap.setJidResource(jidResource);
    }

    public String getJidResource() {
        return mJidResource;
    }

    /**
     * Empty values and values equal to the current one are ignored, so nothing is rewritten to
     * settings. For example, calling with the stored value does nothing, while a new non-empty
     * value is cached and saved.
     */
    public void setJidResource(String resource) {
        if (!TextUtils.isEmpty(resource) && !resource.equals(mJidResource)) {
            if (LogTag.sDebug) {
                log("### setJidResource: " + resource);
            }
            mJidResource = resource;
            saveJidResourceToSettings(resource);
        }
    }

    /**
     * Seeds a Random from wall-clock plus uptime and uses its next long in hex, truncated or
     * zero-padded to 12 digits after "android". For example, "1a2b3" becomes
     * "android00000001a2b3", while a 16-digit hex from a negative long keeps its first 12 digits.
     */
    private String computeJIDResource() {
        StringBuilder res = new StringBuilder("android");
        long time = System.currentTimeMillis() + SystemClock.uptimeMillis();
        String hash = Long.toHexString(new Random(time).nextLong());
        int len = hash.length();
        if (len > 12) {
            hash = hash.substring(0, 12);
        } else if (len < 12) {
            int pad = 12 - len;
            for (int i = 0; i < pad; i++) {
                res.append("0");
            }
        }
        res.append(hash);
        return res.toString();
    }

    /**
     * Logs messages to the log
     */
    private static void log(String msg) {
        // The thread id in the prefix separates lines from the main thread, the worker looper and
        // the short-lived audit and fetch threads.
        Log.d(GTALK_SERVICE, "[" + GTALK_SERVICE + "." + Thread.currentThread().getId() + "] " + msg);
    }

    /**
     * Returns null after onDestroy.
     */
    public Handler getHandler() {
        return mHandler;
    }

    public StatusBarNotifier getStatusBarNotifier() {
        return mStatusBarNotifier;
    }

    /**
     * For each matching row, logs in with the row's id, provider, username and password. A null
     * cursor is logged and skipped. An SQLException stops the remaining rows, and the cursor is
     * closed either way.
     */
    private void keepSignedIn(String where) {
        Cursor cursor = getContentResolver().query(TalkContract.Account.CONTENT_URI,
                ACCOUNT_PROJECTION, where, null, null);
        if (cursor == null) {
            logEmptyCursor("keepSignedIn");
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String acntUsername = cursor.getString(2);
                String acntPw = cursor.getString(3);
                long providerId = cursor.getInt(1);
                long accountId = cursor.getInt(0);
                if (LogTag.sDebug) {
                    log("keepSignedIn: login for " + acntUsername);
                }
                login(accountId, providerId, acntUsername, acntPw);
            }
        } catch (SQLException e) {
          Log.e(GTALK_SERVICE, "keepSignedIn caught ", e);
        } finally {
          cursor.close();
        }
    }

    /**
     * Reuses a session already open for this account id on any connection. Otherwise it creates
     * one on the primary connection for the provider. With no primary connection nothing logs in.
     * The login is marked automatic.
     */
    private void login(long accountId, long providerId, String username, String passwd) {
        try {
            IImSession session = mGTalkServiceBinder.getImSessionForAccountId(accountId);
            if (session == null) {
                IGTalkConnection conn = getPrimaryConnection();
                if (conn == null) {
                    Log.e(GTALK_SERVICE, "no primary GTalkConnection, login failed");
                    return;
                }
                session = getPrimaryConnection().createImSessionForProviderId(providerId);
                if (session == null) {
                    Log.e(GTALK_SERVICE,
                            "unable to create ImSession for providerId " + providerId);
                    return;
                }
            }
            session.login(username, passwd, true /* auto */);
        } catch (RemoteException doe) {
            Log.e(GTALK_SERVICE, "unable to login " + username, doe);
        }
    }

    /**
     * Called in the {@link #onCreate()} method to initialize global providers
     */
    private void initProviders() {
        // Registers Smack parsers keyed by element name and namespace, so "query" can appear under
        // several namespaces. The built-in providers come first, then the ones specific to this
        // service.
        if (LogTag.sDebug) {
            log("##### initProviders #####");
        }
        ProviderManager.initializeBuiltInProviders();
        ProviderManager.addExtensionProvider("data", "google:mobile:data", new DataMessageProvider());
        ProviderManager.addIQProvider("stanza-ack", "android:iq:rmq",new RmqAckProvider());
        ProviderManager.addIQProvider("last-stanza", "android:iq:rmq",new RmqLastIdReceivedProvider());
        ProviderManager.addIQProvider("selective-ack", "google:mobile:rmq2",new SelectiveAckProvider());
        ProviderManager.addIQProvider("stream-ack", "google:mobile:rmq2",new StreamAckProvider());
        ProviderManager.addIQProvider("read", "google:mobile:chat", new ChatReadProvider());
        ProviderManager.addIQProvider("closed", "google:mobile:chat", new ChatClosedProvider());
        ProviderManager.addIQProvider("query", "google:shared-status", new SharedStatusProvider());
        ProviderManager.addIQProvider("query", "google:nosave", new OtrQueryProvider());
        ProviderManager.addIQProvider("session", "http://www.google.com/session",
                new SessionStanzaProvider());
        ProviderManager.addIQProvider("query", "google:jingleinfo", new JingleInfoQueryProvider());
    }

    /**
     * Called in the {@link #onDestroy()} method of to clean up the providers defined in
     * {@link #initProviders()}
     */
    private void removeProviders() {
        // Mirrors initProviders pair for pair; adding a provider there needs a matching removal
        // here.
        if (LogTag.sDebug) {
            log("##### removeProviders #####");
        }
        ProviderManager.removeBultInProviders();
        ProviderManager.removeExtensionProvider("data", "google:mobile:data");
        ProviderManager.removeIQProvider("stanza-ack", "android:iq:rmq");
        ProviderManager.removeIQProvider("last-stanza", "android:iq:rmq");
        ProviderManager.removeIQProvider("selective-ack", "google:mobile:rmq2");
        ProviderManager.removeIQProvider("stream-ack", "google:mobile:rmq2");
        ProviderManager.removeIQProvider("read", "google:mobile:chat");
        ProviderManager.removeIQProvider("closed", "google:mobile:chat");
        ProviderManager.removeIQProvider("query", "google:shared-status");
        ProviderManager.removeIQProvider("query", "google:nosave");
        ProviderManager.removeIQProvider("session", "http://www.google.com/session");
        ProviderManager.removeIQProvider("query", "google:jingleinfo");
    }

    /**
     * A null cursor from the query is reported with a hint that memory may be low.
     */
    private void logEmptyCursor(String who) {
        Log.e(GTALK_SERVICE, "[" + GTALK_SERVICE + "] " + who +
                ": empty cursor, possibly low memory");
    }
}
