/*
 * Drives a system update through a state machine kept in the "update" shared preferences. Receiver
 * takes a wake lock and starts the service on boot, on the retry alarm or on any other broadcast
 * that is not an update-lock change, and onStartCommand runs at most one UpdateTask at a time.
 * Each task reads the offer from Gservices, downloads it through the static DownloadAttempt,
 * checks it with a SystemUpdateVerifierTask and finally hands the file to RecoverySystem. Each run
 * picks up from the keys earlier runs wrote, such as status, url, approvals, filename and
 * verified, and every status or progress change is rebroadcast as a sticky intent. Retries go
 * through one AlarmManager PendingIntent aimed at Receiver, with download backoff held in a
 * separate OperationScheduler store.
 */
package com.google.android.gsf.update;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.EventLog;
import android.util.Log;
import android.util.Slog;

import com.android.common.OperationScheduler;
import com.google.android.gsf.Gservices;
import com.google.android.gsf.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Firmware (system) update handler service. Downloads the update announced by
 * update_url, verifies it and, depending on update_urgency, notifies the user
 * or installs it.
 */
public class SystemUpdateService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "SystemUpdateService";

	/**
	 * Accepts exactly four digits, a dash and four digits, capturing start hour, start minute, end
	 * hour and end minute, e.g. "2230-0600"; the hour and minute ranges are checked afterwards in
	 * getMaintenanceWindow.
	 */
	static Pattern MAINTENANCE_WINDOW_PATTERN = Pattern.compile("^([0-9][0-9])([0-9][0-9])-([0-9][0-9])([0-9][0-9])$");
    /**
     * Static so an in-flight download outlives a recreated service instance in the same process;
     * null means no attempt, and every failure, cancel or hold-for-wifi path sets it back to null.
     */
    private static DownloadAttempt sAttempt = null;
    /**
     * Gives each UpdateTask and each verifier its own thread, so a verifier still running never
     * delays the next UpdateTask.
     */
    private static final Executor EXECUTOR = new ThreadPerTaskExecutor();

    /**
     * Executes each task on its own thread.
     */
    public static class ThreadPerTaskExecutor implements Executor {
        public void execute(Runnable r) {
            new Thread(r).start();
        }
    }

    /**
     * Last status and progress sent by onSharedPreferenceChanged, used to drop duplicate
     * broadcasts; a progress of -2 means no progress extra was sent.
     */
    private int mLastBroadcastStatus;
    private int mLastBroadcastProgress;
    /**
     * Guards mVerifier, which UpdateTask threads start, cancel and clear while earlier verifiers
     * may still be running.
     */
    private Object mVerifierLock;
	private SystemUpdateVerifierTask mVerifier;
	/**
	 * Guards only the lazy creation of sWakeLock in Receiver; the lock is released when the task
	 * chain ends or when a secondary user starts the service.
	 */
	private static Object sWakeLockLock = new Object();
	private static PowerManager.WakeLock sWakeLock = null;
	/**
	 * Wall-clock millis before which urgency-6 installs are held; 0 means no hold.
	 */
	private static long sUpdatesLockedUntil = 0L;

    /**
     * Guards mRunning, mStartPending and mIntentPending, which onStartCommand and onPostExecute
     * both read and change.
     */
    private Object mPendingLock;
    private boolean mRunning;       // an update task is running
    private boolean mStartPending;  // another run was requested while a task is running
    private Intent mIntentPending;  // intent to be processed when current task is done
    /**
     * The single retry alarm intent; retryAt and cancelUpdate cancel it before anything else, so
     * at most one retry is scheduled.
     */
    private PendingIntent mPending;
    /**
     * Starts true; set false when a download could not start for lack of a connection, so that the
     * next successful start resets the error count and the outage does not lengthen the download
     * backoff.
     */
    private boolean mNetworkWasUp;

    /**
     * Download backoff state, persisted in its own preferences file so that error counts and
     * moratoriums survive process death.
     */
    private OperationScheduler mDownloadRetry;
    private OperationScheduler.Options mDownloadRetryOptions;

    private SharedPreferences mSharedPrefs = null;

    /**
     * Started-only service; binding is not supported.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    public SystemUpdateService() {
        mLastBroadcastStatus = -1;
        mLastBroadcastProgress = -2;

        mVerifierLock = new Object();
		mVerifier = null;
		
		mPendingLock = new Object();
		mRunning = false;
		mStartPending = false;
		mIntentPending = null;
        mPending = null;
        mNetworkWasUp = true;
    }

    /**
     * Wires up the preference listener, the retry scheduler and the alarm intent before any
     * onStartCommand can run a task that needs them.
     */
    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");

        mSharedPrefs = getSharedPreferences("update", MODE_PRIVATE);
        // Registering here is what makes every status or progress write produce a sticky
        // broadcast.
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);

        mDownloadRetry = new OperationScheduler(
                getSharedPreferences("update.download.scheduler", MODE_PRIVATE));
        mDownloadRetryOptions = new OperationScheduler.Options();
        // Backoff is a 10 s fixed part plus a 10 s increment per transient error recorded by
        // onTransientError.
        mDownloadRetryOptions.backoffFixedMillis = 10000L;
        mDownloadRetryOptions.backoffIncrementalMillis = 10000L;


        // An alarm manager intent to retry operations
        mPending = PendingIntent.getBroadcast(
                this, 0, new Intent(this, Receiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

        // With a null receiver, registerReceiver only returns the current sticky update-lock
        // broadcast, or null if none was sent, so the lock state set before this service started
        // is still applied.
        Intent updateLockIntent = registerReceiver(null, new IntentFilter("android.os.UpdateLock.UPDATE_LOCK_CHANGED"));
        processUpdateLock(this, updateLockIntent);
    }
	
	/**
	 * Applies an update-lock broadcast to sUpdatesLockedUntil. With "nowisconvenient" the hold is
	 * cleared and the service is started so that a waiting urgency-6 install is checked again.
	 * Otherwise the hold runs 48 hours from the extra's timestamp: 1,000 gives 1,000 + 172,800,000
	 * ms; a missing timestamp gives 172,800,000 ms after the epoch, which is already past, so
	 * nothing is held.
	 */
	public static void processUpdateLock(Context ctx, Intent intent) {
		if (intent == null) {
            return;
        }
		if (intent.getBooleanExtra("nowisconvenient", false)) {
            // wake up as soon as possible
			sUpdatesLockedUntil = 0;
            ctx.startService(new Intent(ctx, SystemUpdateService.class));
		} else {
			long valueTime = intent.getLongExtra("timestamp", 0);
			sUpdatesLockedUntil = valueTime + 48*60*60*1000;  // 48 hours
		}
	}

    /**
     * Pairs with the registration in onCreate so a destroyed instance stops sending broadcasts.
     */
    @Override
    public void onDestroy() {
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Collapses start requests into one running UpdateTask plus at most one pending run. While a
     * task runs, a later request only marks a rerun and keeps its intent if no intent has been
     * kept yet. The first non-null intent therefore wins, and a null intent never overwrites one.
     * START_STICKY restarts the service with a null intent, which checkUpdateState accepts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the primary user handles system updates
		if (UserHandle.myUserId() > 0) {
            // Receiver took this wake lock before starting the service; a secondary user never
            // starts a task, so it is dropped here instead of in onPostExecute.
            if (sWakeLock != null && sWakeLock.isHeld()) {
                sWakeLock.release();
            }
            return Service.START_NOT_STICKY;
		}
        synchronized(mPendingLock) {
            if (!mRunning) {
                mRunning = true;
                new UpdateTask().executeOnExecutor(EXECUTOR, intent);
            } else {
                // Already mRunning, so intent will get processed later
                if (!mStartPending || mIntentPending == null) {
                    mStartPending = true;
                    if (intent != null) {
                        mIntentPending = intent;
                    }
                }
            }
        }
        // Restart automatically if killed, but don't repeat last intent
        return Service.START_STICKY;
    }

    /**
     * Notification ids are the icon resource ids, matching notifyWithActivity, which posts with
     * its icon as the id.
     */
    static void cancelNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(R.drawable.notification_system_update_available);
        nm.cancel(R.drawable.notification_system_update_download_failure);
    }

    /*
     * Returns the time at which mobile networks can be used; 0 for immediately.
     */
    static long whenMobileAllowed(SharedPreferences sp, Context ctx) {
        // Treats a missing update_urgency as 3, while checkUpdateState defaults to 2, so with no
        // setting mobile networks are held back here. Only urgency 3 delays mobile downloads.
        int urgency = Gservices.getInt(ctx.getContentResolver(), "update_urgency", 3);
        if (urgency != 3) {
            // user gets to pick the network for update downloads
            return 0L;
        }
        long delay = Gservices.getInt(ctx.getContentResolver(), "update_mobile_network_delay", 0);
        if (delay <= 0) {
            return 0L;
        }
        // Example: URL first seen at T and a delay of 3,600 s gives T + 3,600,000 ms; a missing
        // url_change counts from 0, which is already past.
        return sp.getLong("url_change", 0L) + delay*1000L;
    }

    /**
     * True for the statuses that offer a download: 1 (waiting for approval) and the failures
     * that SystemUpdateActivity answers with its download button (6, 8, 9).
     */
    static boolean isDownloadAvailable(int status) {
        return status == 1 || status == 6 || status == 8 || status == 9;
    }

    /**
     * Rebroadcasts status changes as a sticky intent so late receivers see the latest state.
     * Progress is attached only for status 2, using download_progress, and status 3, using
     * verify_progress; other statuses send no progress extra. An unchanged pair is dropped: two
     * writes leaving status 2 at progress 40 send one broadcast.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        // send updates if status or progress changes
        if (key.equals("status") || key.equals("verify_progress") || key.equals("download_progress")) {
            int status = sharedPrefs.getInt("status", -1);
            int progress = -2;

            switch(status) {
                case 2:
                    progress = sharedPrefs.getInt("download_progress", -1);
                    break;
                case 3:
                    progress = sharedPrefs.getInt("verify_progress", -1);
                    break;
            }

            if (status == mLastBroadcastStatus && progress == mLastBroadcastProgress) {
                return;
            }

            Intent i = new Intent("com.google.android.update.SYSTEM_UPDATE");
            i.putExtra("status", status);
            if (progress != -2) {
                i.putExtra("progress", progress);
            }
            mLastBroadcastStatus = status;
            mLastBroadcastProgress = progress;
            sendStickyBroadcast(i);
        }
    }

    /**
     * Used only to skip the success dialog after a reboot; failure dialogs still show on a TV.
     */
    private boolean isRunningOnTv() {
        UiModeManager uiMgr = (UiModeManager)getSystemService(Context.UI_MODE_SERVICE);
        return uiMgr.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * One pass of the update state machine. doInBackground runs on its own EXECUTOR thread and
     * onPostExecute on the main thread. The fields hold only per-run facts, since each request
     * gets a new instance.
     */
    private class UpdateTask extends AsyncTask<Intent, Void, Boolean> {
        private boolean mProvisioned;
        private boolean mRequiredSetup;
        private int mLastDownloadStatus;

        private UpdateTask() {
            mProvisioned = false;
            mRequiredSetup = false;
        }

		/**
		 * The intent can be null after a sticky restart or when a pending rerun had no intent.
		 */
		@Override protected Boolean doInBackground(Intent... params) {
            if (params.length > 0) {
                return checkUpdateState(params[0]);
            } else {
                return checkUpdateState(null);
            }
        }

        /**
         * Chains runs: a request that arrived during this run starts a new task at once and keeps
         * the wake lock held for it. Otherwise the service stops unless this run reported work
         * still in progress (download or verification), and the wake lock is released in both
         * cases so the device can sleep until the next alarm.
         */
        @Override protected void onPostExecute(Boolean doRetry) {
            // rerun if new intent came in during this mRunning
            synchronized(mPendingLock) {
                mRunning = false;
                if (mStartPending) {
                    mStartPending = false;
                    mRunning = true;
                    new UpdateTask().executeOnExecutor(EXECUTOR, mIntentPending);
                } else {
                    if (doRetry == null || !doRetry) {
                        stopSelf();
                    }

                    if (sWakeLock != null && sWakeLock.isHeld()) {
                        sWakeLock.release();
                    }
                }
            }
        }

        /**
         * Zeroes the error count, trigger time and moratorium, so the next getNextTimeMillis
         * allows a download at once; used for download_now and for a new URL.
         */
        private void clearDownloadBackoffs() {
            mDownloadRetry.resetTransientError();
            mDownloadRetry.setTriggerTimeMillis(0L);
            mDownloadRetry.setMoratoriumTimeMillis(0L);
        }

        /**
         * Update checking state machine.
         *
         * @return true if the service should keep running
         */
		private boolean checkUpdateState(Intent intent) {
		    // Secondary users don't handle updates
		    if (UserHandle.myUserId() > 0) {
                return false;
            }
		    // One timestamp is used for every comparison in this run.
		    long now = System.currentTimeMillis();
            long timeProvisioned = mSharedPrefs.getLong("provisioned", 0);
            // Records the first run that sees DEVICE_PROVISIONED set. 0 is stored while
            // unprovisioned so the check repeats each run, and a stored time in the future, as
            // after the clock moved back, is replaced with now.
            if (timeProvisioned == 0 || timeProvisioned > now) {
                int deviceProvisioned = Settings.Global.getInt(
                        getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
                timeProvisioned = (deviceProvisioned == 0) ? 0 : now;
                mSharedPrefs.edit().putLong("provisioned", timeProvisioned).apply();
            }
            mProvisioned = timeProvisioned > 0;

		    // Only Receiver sets "boot", and only for ACTION_BOOT_COMPLETED, so the post-install
		    // check runs once per boot.
		    if (intent != null && intent.getBooleanExtra("boot", false)) {
                checkPostInstallIntents();
            }
            mLastDownloadStatus = 0;

			// No URL means no update is offered, so any download, verification, approval or
			// notification left from an older offer is wiped.
			String update_url = Gservices.getString(getContentResolver(), "update_url");
            if (TextUtils.isEmpty(update_url)) {
                Slog.i(TAG, "cancelUpdate (empty URL)");
                cancelUpdate();
                logState();
                return false;
            }

            // A user-forced download skips whatever backoff or moratorium is in force.
            if (intent != null && intent.getBooleanExtra("download_now", false)) {
                clearDownloadBackoffs();
            }

            // A required-setup update bypasses the provisioning wait below and is recorded in
            // prefs with a new URL.
            String required_setup = Gservices.getString(getContentResolver(), "update_required_setup");
            if (!TextUtils.isEmpty(required_setup)) {
                mRequiredSetup = true;
                Slog.i(TAG, "update required during setup wizard");
            }

            // if the install failed, wait until the update_url changes or
            // update_retry_delay_sec have elapsed since the install

            if (mSharedPrefs.getInt("status", -1) == 5
                    && update_url.equals(mSharedPrefs.getString("url", null))
                    && (now > (mSharedPrefs.getLong("install_time", 0L)
                            + 1000L*Gservices.getInt(getContentResolver(),
                                "update_retry_delay_sec",
                                259200))
                    || now < (mSharedPrefs.getLong("install_time", 0L) - 1000L*60*60))) {
                Slog.i(TAG, "cancelUpdate (willing to retry now)");
                // cancelUpdate also removes "url", so the URL-change branch below treats the same
                // URL as new and starts the flow over. With the default 259,200 s, an install at T
                // is retried after T + 259,200,000 ms, or at once if the clock now reads more than
                // an hour before T.
                cancelUpdate();
                // and continue...
            }

            // Any value other than 3, 4 or 6 is treated as 2 by the switch below.
            int urgency = Gservices.getInt(getContentResolver(), "update_urgency", 2);
            
            // if the URL changes, reset
            
            if (!update_url.equals(mSharedPrefs.getString("url", null))) {
                Slog.i(TAG, "cancelUpdate (update URL has changed)");
                cancelUpdate();
                SharedPreferences.Editor edit = mSharedPrefs.edit();
                edit.putString("url", update_url)
                        .putInt("status", 1)
                        .putLong("url_change", System.currentTimeMillis())
                        .putBoolean("required_setup", mRequiredSetup);

                // Urgencies 3 and 6 approve only the download; 4 approves download and install;
                // everything else needs the user for both.
                switch (urgency) {
                case 3: {
                    edit.putBoolean("download_approved", true)
                            .remove("install_approved");
                    break;
                }
                case 4: {
                    edit.putBoolean("download_approved", true)
                            .putBoolean("install_approved", true);
                    break;
                }
                case 6: {
                    edit.putBoolean("download_approved", true)
                            .remove("install_approved");
                    break;
                }
                case 2:
                default: {
                    edit.remove("download_approved")
                            .remove("install_approved");
                    // Normalised so the isAutomaticallyDownloaded and urgency-6 checks later in
                    // this run see 2 for unknown values.
                    urgency = 2;
                    break;
                }
                }
                edit.apply();
                // A new offer starts without backoff inherited from failures of the old one.
                clearDownloadBackoffs();
            }

            // Wait for provisioning if necessary
            int provisioningDelaySec = Gservices.getInt(getContentResolver(),
                        "update_provisioning_delay_sec",
                        0);
            // Holds everything until the device has been provisioned for provisioningDelaySec; a
            // negative delay or a required-setup update skips the wait. Provisioned at T with
            // 3,600 s, the service wakes at T + 3,600,000 ms. While unprovisioned it checks again
            // after max(900, delay) s, so at least every 15 minutes. cancelUpdate clears "url", so
            // the run after the wait takes the new-URL branch.
            if (!mRequiredSetup && (provisioningDelaySec >= 0) &&
                    ((timeProvisioned == 0) || (now < (1000*provisioningDelaySec + timeProvisioned)))) {
                long when;
                if (timeProvisioned == 0) {
                    when = now + 1000 * Math.max(900, provisioningDelaySec);
                } else {
                    when = timeProvisioned + 1000 * provisioningDelaySec;
                }
                
                Slog.i(TAG, "cancelUpdate (not provisioned)");
                cancelUpdate();
                retryAt(when, true);
                logState();
                return false;
            }
            
            // Stay in download backoff until the scheduler allows another attempt
            
            long nextTime = 0L;
            // Status 6 is set by downloadFailed, 7 after it when verification failed. Only the
            // automatic modes wait out the scheduler here. Manual modes lost download_approved and
            // wait for the user instead.
            int failedStatus = mSharedPrefs.getInt("status", -1);
            // Returns without setting an alarm; the one set by downloadFailed when the failure was
            // recorded wakes the service when the scheduler allows the next attempt.
            if ((failedStatus == 6 || failedStatus == 7) &&
                    isAutomaticallyDownloaded(urgency)) {
                nextTime = mDownloadRetry.getNextTimeMillis(mDownloadRetryOptions);
                if (now < nextTime) {
                    logState();
                    return false;
                }
            }
            
            // Get approval for the download if appropriate, or skip past this step if approval isn't necessary.
            
            boolean downloadRunning = false;
            // Status 5 is written by install(); from there nothing is downloaded again until the
            // retry check above or a new URL resets it.
            if (mSharedPrefs.getInt("status", -1) != 5) {
                if (mSharedPrefs.getBoolean("download_approved", false)) {
                    downloadRunning = checkDownload(update_url, urgency);
                } else {
                    // Gservices gives the notify time in seconds; it is converted to millis and
                    // compared with wall time.
                    nextTime = 1000L*Gservices
                            .getLong(getContentResolver(), "update_download_notify_time",
                                    0L);
                    // Sanity check
                    if (nextTime - now > 1000L*60*60*24*30) {
                        // More than 30 days (2,592,000,000 ms) ahead is ignored and the
                        // notification is shown now.
                        Log.w(TAG, "download_notify_time too far in future; ignoring (" + nextTime + ")");
                        nextTime = 0L;
                    }
                    if (now >= nextTime) {
                        setStatus(1);
                        notifyWithActivity(R.string.system_update_update_available_notification_title,
                                R.string.system_update_update_available_download_message,
                                R.drawable.notification_system_update_available);
                        // Renotifies hourly with a non-waking alarm, so the check waits until the
                        // device is awake anyway.
                        retryAt(now + 3600*1000L, false);
                    } else {
                        Log.i(TAG, "deferring notification for " + (nextTime - now) + " ms");
                        retryAt(nextTime, false);
                    }
                }
            }

            logState();
            // A running verifier keeps the service alive even when no download is in flight, so
            // its result is acted on in a later run.
            synchronized (mVerifierLock) {
                downloadRunning |= mVerifier != null;
            }
            return downloadRunning;
        }

        /**
         * Shows the outcome of the pending install after the first boot following it.
         */
        private void checkPostInstallIntents() {
            // The pending_filename key is removed only after a matching last_install was read, so
            // failed reads or a mismatch leave the check for a later boot.
            String pendingFilename = mSharedPrefs.getString("pending_filename", null);
            if (pendingFilename == null) {
                return;
            }

            BufferedReader r;
            String lastInstallPackage;
            boolean lastInstallSuccess;
            try {
                // Recovery's last_install holds the package path on its first line and "1" on the
                // second when the install succeeded.
                r = new BufferedReader(new FileReader("/cache/recovery/last_install"));
                lastInstallPackage = r.readLine();
                lastInstallSuccess = "1".equals(r.readLine());
                r.close();
            } catch (IOException e) {
                Slog.i(TAG, "failed to read last_install", e);
                return;
            }
            if (lastInstallPackage == null) {
                Slog.i(TAG, "can't determine last-installed OTA package name");
                return;
            }
            if (!lastInstallPackage.equals(pendingFilename)) {
                return;
            }

            Slog.i(TAG, "first boot since " + lastInstallSuccess + " install of " + lastInstallPackage);

            String message = null;
            if (lastInstallSuccess) {
                message = mSharedPrefs.getString("success_message", null);
            } else {
                message = mSharedPrefs.getString("failure_message", null);
            }
            // Don't open a dialog on a TV
            if (message != null && (!lastInstallSuccess || !isRunningOnTv())) {
                startActivity(new Intent(SystemUpdateService.this, CompleteDialog.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                        .putExtra("message", message));
            }
            mSharedPrefs.edit().remove("pending_filename").apply();
        }


        /**
         * Records a failed download: status 6, one more transient error and no current attempt.
         * Manual modes lose download_approved and get a failure notification, so the user must
         * retry. Automatic modes instead schedule a waking alarm at the scheduler's next allowed
         * time, with a moratorium of at least min_retry_delay_sec: 43,200 gives now + 43,200,000
         * ms.
         */
        private void downloadFailed(int urgency, int min_retry_delay_sec) {
            setStatus(6);
            mDownloadRetry.onTransientError();
            Log.i(TAG, "download failed; clearing attempt");
            sAttempt = null;
            SharedPreferences.Editor edit = mSharedPrefs.edit();
            if (mSharedPrefs.getInt("status", -1) != 6) {
                edit.putInt("status", 6);
            }

            if (!isAutomaticallyDownloaded(urgency)) { // none of the self-install modes
                edit.putBoolean("download_approved", false);
                notifyWithActivity(R.string.system_update_nonmandatory_update_download_failure_notification_title,
                        R.string.system_update_nonmandatory_update_download_failure_notification_message,
                        R.drawable.notification_system_update_download_failure);
            } else {
                if (min_retry_delay_sec > 0) {
                    long min_retry_delay_millis = min_retry_delay_sec * 1000 + System.currentTimeMillis();
                    mDownloadRetry.setMoratoriumTimeMillis(min_retry_delay_millis);
                }
                retryAt(mDownloadRetry.getNextTimeMillis(mDownloadRetryOptions), true);
            }
            edit.apply();
        }

        /**
         * Sets status 9 and notifies whatever the urgency; no retry alarm is set here, so a later
         * start or alarm from elsewhere decides the next attempt.
         */
        private void downloadFailedSpace() {
            Log.i(TAG, "download failed due to space; clearing attempt");
            setStatus(9);
            sAttempt = null;

            if (mSharedPrefs.getInt("status", -1) != 9) {
                mSharedPrefs.edit()
                    .putInt("status", 9)
                    .apply();
            }

            notifyWithActivity(R.string.system_update_nonmandatory_update_download_failure_notification_title,
                    R.string.system_update_update_download_failure_no_space_notification_message,
                    R.drawable.notification_system_update_download_failure);
        }
        
        /**
         * Cancelling first replaces any earlier alarm with this one. RTC_WAKEUP wakes a sleeping
         * device; RTC fires only once it is awake.
         */
        private void retryAt(long time, boolean wakeup) {
            AlarmManager alman = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            alman.cancel(mPending);

            alman.set(wakeup ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, time, mPending);
            Slog.v(TAG, "retry (wakeup: " + wakeup
                    + ") in " + (time - System.currentTimeMillis()) + " ms");
        }

        /**
         * Starts or resumes the download and maps the attempt's status onto the next step. It
         * returns true only while the download or the verification started from it is still
         * running. Every failure path drops sAttempt, so the next run builds a fresh
         * DownloadAttempt.
         */
        private boolean checkDownload(String url, int urgency) {
            // Start a background download of the update
            long when_mobile_allowed = whenMobileAllowed(mSharedPrefs, SystemUpdateService.this);
            ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            Log.i(TAG, "network: " + ni + "; metered: "
                    + cm.isActiveNetworkMetered() + "; mobile allowed: "
                    + (when_mobile_allowed <= System.currentTimeMillis()));

            // hold out for wifi unless it's time to let mobile networks download
            if (when_mobile_allowed > System.currentTimeMillis() && cm.isActiveNetworkMetered()
                    && (sAttempt == null || sAttempt.getCurrentStatus() != 0)) {
                if (sAttempt != null) {
                    sAttempt.cancel(false /* don't interrupt */);
                    sAttempt = null;
                }
                retryAt(when_mobile_allowed, true);
                return false;
            }

            int attemptStatus;
            if (sAttempt == null) {
                String update_token = Gservices.getString(getContentResolver(), "update_token");
                sAttempt = new DownloadAttempt(SystemUpdateService.this, mSharedPrefs, url, update_token);
                attemptStatus = sAttempt.getCurrentStatus();
                Log.i(TAG, "status is " + attemptStatus);
                // Status 1 means ready to start; a download begins only with a connected active
                // network, otherwise the local status 5 sends it to the backoff below.
                if (attemptStatus == 1) {
                    // actually transition to downloading
                    if (ni != null && ni.isConnected()) {
                        Slog.i(TAG, "starting download of " + url);
                        if (!mNetworkWasUp) {
                            // After an outage the error count is reset, so being offline does not
                            // lengthen the backoff.
                            mDownloadRetry.resetTransientError();
                        }
                        sAttempt.start();
                        // Status 2 is written before reading the attempt again, and "verified" is
                        // removed so an earlier verification cannot count for this download.
                        mSharedPrefs.edit()
                                .putInt("status", 2)
                                .remove("verified")
                                .apply();
                        mNetworkWasUp = true;
                        attemptStatus = sAttempt.getCurrentStatus();
                    } else {
                        Log.i(TAG, "network down");
                        attemptStatus = 5;
                        mNetworkWasUp = false;
                    }
                }
            } else {
                // resume previous
                attemptStatus = sAttempt.getCurrentStatus();
            }
            Log.i(TAG, "now status is " + attemptStatus);
            switch(attemptStatus) {
            case 0: // download completed
                return processDownloadedFile(sAttempt.getFilename(), urgency);
            case 2: // still downloading; let it continue
                return true;
            case 3: { // out of space
                downloadFailedSpace();
                sAttempt = null;
                return false;
            }
            case 4:
                // Zeroing the count before the onTransientError below leaves a count of one, the
                // shortest backoff.
                mDownloadRetry.resetTransientError();
                break;
            case 5:
                break;
            default: {
                Slog.w(TAG, "checkDownload unexpected state " + attemptStatus);
                mDownloadRetry.onTransientError();
                retryAt(mDownloadRetry.getNextTimeMillis(mDownloadRetryOptions), true);
                sAttempt = null;
                return false;
            }
            }
            // discard and back off
            mDownloadRetry.onTransientError();
            retryAt(mDownloadRetry.getNextTimeMillis(mDownloadRetryOptions), true);
            sAttempt = null;
            return false;
        }

        /**
         * Takes a completed download through verification and then either installs it or waits.
         * The "verified" key is absent while no verifier result exists, true after a pass and
         * false after a failure. A new filename removes it and cancels any verifier, so a result
         * always belongs to the current file.
         */
        private boolean processDownloadedFile(String filename, int urgency) {
            Log.i(TAG, "processDownloadedFile " + filename);
            if (TextUtils.isEmpty(filename)) {
                Slog.i(TAG, "download completed but no filename available");
                downloadFailed(urgency, 0);
                return false;
            }

            // update our filename as soon as we hear of a non-null one
            if (filename != null &&
                    !filename.equals(mSharedPrefs.getString("filename", null))) {
                Slog.i(TAG, "download filename now " + filename);
                mSharedPrefs.edit()
                        .putString("filename", filename)
                        .remove("verified")
                        .apply();
                synchronized (mVerifierLock) {
                    if (mVerifier != null) {
                        Slog.i(TAG, "checkDownload: cancelling verifier");
                        mVerifier.cancel(true /* interrupt */);
                        mVerifier = null;
                    }
                }
            }

            long now = System.currentTimeMillis();
            // Verify the file
            if (mSharedPrefs.contains("verified")) {
                synchronized (mVerifierLock) {
                    mVerifier = null;
                }
                // verifier has finished
                if (mSharedPrefs.getBoolean("verified", false)) {
                    Slog.i(TAG, "file has been verified");
                    checkFile(); // sanity check
                    if (isOkToInstallNow(urgency, now)) {
                        install();
                        return true;
                    } else {
                        setStatus(4);
                        mDownloadRetry.onSuccess();
                        if (urgency == 6) {
                            // Waits for the later of the next window start and the end of the
                            // update lock. At 22:00 with a 0200-0400 window and no lock this is
                            // 240 minutes, 14,400,000 ms. With no window, msUntilMaintenanceWindow
                            // gives Long.MAX_VALUE and no alarm is set.
                            long wait = Math.max(msUntilMaintenanceWindow(now),
                                    sUpdatesLockedUntil - now);
                            if (wait != Long.MAX_VALUE) {
                                retryAt(now + wait, true);
                            }
                        } else {
                            // tap needed for install
                            if (!SystemUpdateActivity.sIsActivityUp) {
                                notifyWithActivity(
                                    R.string.system_update_update_downloaded_notification_title,
                                    R.string.system_update_update_downloaded_install_message,
                                    R.drawable.notification_system_update_available);
                            }
                        }
                    }
                } else {
                    // verifier failed
                    Slog.w(TAG, "verification of system update package failed");
                    // By default the redownload is held back 43200 s (12 hours). Status is then
                    // overwritten with 7 after downloadFailed set 6. The verifier deleted the
                    // file, so the attempt's state goes too and the next one downloads afresh.
                    downloadFailed(urgency, Gservices.getInt(getContentResolver(),
                            "update_verify_redownload_delay_sec",
                            43200));
                    DownloadAttempt.clear(SystemUpdateService.this, mSharedPrefs);
                    setStatus(7);
                }
                return false;
            } else {
                // Verifier has not yet run, or run but output hasn't been
                // acted on yet. Get to work.
                synchronized (mVerifierLock) {
                    // checkFile only logs here; its result is not used.
                    checkFile(); // sanity check
                    if (mVerifier == null) {
                        Slog.i(TAG, "starting package verification");
                        setStatus(3);
                        // The verifier gets the shared preferences and the file; status 3 makes
                        // onSharedPreferenceChanged broadcast verify_progress. Returning true
                        // keeps the service running until it is done.
                        mVerifier = new SystemUpdateVerifierTask(SystemUpdateService.this,
                                    new File(filename), mSharedPrefs);
                        mVerifier.executeOnExecutor(EXECUTOR);
                        return true;
                    } else {
                        Slog.i(TAG, "verification already in progress");
                    }
                }
                return false;
            }
        }

        /**
         * Urgency 6 installs only after the update lock expires and inside the maintenance window;
         * every other urgency needs install_approved, which the new-URL branch sets only for
         * urgency 4.
         */
        private boolean isOkToInstallNow(int urgency, long now) {
            if (urgency == 6) {
                if (now > sUpdatesLockedUntil) {
                    return isInMaintenanceWindow(now);
                } else {
                    return false;
                }
            } else {
                return mSharedPrefs.getBoolean("install_approved", false);
            }
        }

        private boolean isAutomaticallyDownloaded(int urgency) {
            return urgency == 4 ||
                    urgency == 3 ||
                    urgency == 6;
        }
        
        /**
         * Writes only on change, so no duplicate preference change or broadcast is triggered.
         */
        private void setStatus(int status) {
            if (mSharedPrefs.getInt("status", -1) != status) {
                mSharedPrefs.edit()
                        .putInt("status", status)
                        .apply();
            }
        }

        /**
         * Returns the stored package path, or null when the key is empty or the file is gone; the
         * size is only logged.
         */
        private String checkFile() {
            String filename = mSharedPrefs.getString("filename", null);
            if (TextUtils.isEmpty(filename)) {
                Slog.e(TAG, "OTA package filename empty");
                return null;
            }
            File f = new File(filename);
            if (!f.exists()) {
                Slog.e(TAG, "OTA package doesn't exist!");
                return null;
            }
            long length = f.length();
            Slog.i(TAG, "OTA package size = " + length);
            return filename;
        }

        /**
         * Writes status 5, install_time and pending_filename before rebooting. The retry check in
         * checkUpdateState reads install_time, and checkPostInstallIntents reads pending_filename
         * after the reboot. The commit is synchronous so these survive the reboot.
         */
        private void install() {
            Slog.v(TAG, "called install()");
            final String filename = checkFile();
            if (filename == null) {
                return;
            }

            SharedPreferences.Editor edit = mSharedPrefs.edit();

            edit.putInt("status", 5)
                .putLong("install_time", System.currentTimeMillis())
                // remember this file to check on boot
                .putString("pending_filename", filename);

            String successMessage = Gservices
                    .getString(getContentResolver(), "update_install_success_message");
            if (successMessage != null) {
                edit.putString("success_message", successMessage);
            }
            String failureMessage = Gservices
                    .getString(getContentResolver(), "update_install_failure_message");
            if  (failureMessage != null) {
                edit.putString("failure_message", failureMessage);
            }

            edit.commit(); // write synchronously before rebooting

            logState();

            final Context context = SystemUpdateService.this;

            Slog.v(TAG, "calling installPackage()");
            // installPackage reboots into recovery when it succeeds, so the log lines after it run
            // only if it returns or throws.
            new Thread() {
                public void run() {
                    try {
                        RecoverySystem.installPackage(context, new File(filename));
                    } catch (IOException e) {
                        Slog.e(TAG, "exception trying to install package", e);
                    }
                    Slog.e(TAG, "reboot to install failed");
                }
            }.start();
        }

        /**
         * Tears down the whole offer: the alarm, any verifier and download, the attempt's stored
         * state, every progress and approval key, and the notifications. Status goes to 0. Because
         * "url" is removed, the next run with a URL takes the new-URL branch again.
         */
        private void cancelUpdate() {
            AlarmManager alman = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            alman.cancel(mPending);
            synchronized (mVerifierLock) {
                if (mVerifier != null) {
                    Slog.i(TAG, "cancelUpdate: cancelling verifier");
                    mVerifier.cancel(true);
                    mVerifier = null;
                }
            }
            if (sAttempt != null) {
                Log.i(TAG, "cancelling current attempt");
                sAttempt.cancel(true); // no point in continuing
                sAttempt = null;
            }
            
            DownloadAttempt.clear(SystemUpdateService.this, mSharedPrefs);
            mSharedPrefs.edit()
                    .remove("download_approved")
                    .remove("install_approved")
                    .remove("url")
                    .remove("url_change")
                    .remove("download_mobile")
                    .remove("filename")
                    .remove("download_id")
                    .remove("verified")
                    .remove("install_time")
                    .remove("started_download")
                    .remove("pending_filename")
                    .remove("success_message")
                    .remove("failure_message")
                    .remove("verify_progress")
                    .putInt("status", 0)
                    .apply();
            cancelNotifications(SystemUpdateService.this);
        }

        /**
         * Posts an ongoing, non-cancelling notification that opens SystemUpdateActivity for the
         * current user. The icon doubles as the id, so a later call with the same icon replaces
         * the earlier one, and cancelNotifications removes both ids.
         */
        private void notifyWithActivity(int titleRes, int messageRes, int icon) {
            if (SystemUpdateActivity.sIsActivityUp) {
                Slog.i(TAG, "skipping notification");
                return;
            }
            Resources res = getResources();
            CharSequence title = res.getString(titleRes);
            CharSequence message = res.getString(messageRes);

            Intent intent = new Intent(SystemUpdateService.this, SystemUpdateActivity.class);
            PendingIntent launchIntent = PendingIntent.getActivityAsUser(
                    SystemUpdateService.this, 0, intent, 0, null, UserHandle.CURRENT);

            Notification n = new Notification.Builder(SystemUpdateService.this)
                    .setTicker(title)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(icon)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(launchIntent)
                    .setWhen(0)
                    .build();
            NotificationManager manager = (NotificationManager) SystemUpdateService.this
                    .getSystemService(NOTIFICATION_SERVICE);
            manager.notifyAsUser(null, icon, n, UserHandle.ALL);
        }

        /**
         * Packs the state into one int for the event log. Status takes the low bits, 0x20 is
         * download approved, 0x40 install approved, 0x80 verified passed, 0x100 verified failed,
         * 0x200 provisioned, and 0x400 set when download_mobile is false. Example: status 4,
         * download approved, verified, provisioned, no download_mobile gives
         * 4|0x20|0x80|0x200|0x400 = 0x6A4.
         */
        void logState() {
            // status in the low bits, flags above it
            int state;
            state = mSharedPrefs.getInt("status", 0);
            if (mSharedPrefs.getBoolean("download_approved", false)) {
                state |= 0x020;
            }
            if (mSharedPrefs.getBoolean("install_approved", false)) {
                state |= 0x040;
            }

            if (mSharedPrefs.contains("verified")) {
                state |= (mSharedPrefs.getBoolean("verified", false) ? 1 : 2) << 7;
            }

            if (mProvisioned) {
                state |= 0x200;
            }
            if (!mSharedPrefs.getBoolean("download_mobile", false)) {
                state |= 0x400;
            }
            EventLog.writeEvent(201001, state, mLastDownloadStatus, 0,
                    mSharedPrefs.getString("url", null));
        }

        /**
         * Equal start and end mean the window covers the whole day, so the default 0/0 Window is
         * all day.
         */
        private class Window {
            int start = 0;  // minutes since midnight
            int end = 0;  // minutes since midnight
        }

        /**
         * A missing or empty setting gives an all-day window; "none", a bad format or an
         * out-of-range value gives null, which means no window, so urgency-6 installs never become
         * due. Example: "2230-0600" gives start 1350 and end 360.
         */
        private Window getMaintenanceWindow() {
            String windowString = Settings.Secure.getString(getContentResolver(),
                    "maintenance_window");
            if (windowString == null || "".equals(windowString)) {
                return new Window();
            } else if ("none".equals(windowString)) {
                Slog.i(TAG, "maintenance window set to \"none\"");
                return null;
            }

            Matcher m = MAINTENANCE_WINDOW_PATTERN.matcher(windowString);
            if (!m.matches()) {
                Slog.w(TAG, "malformed maintenance window \"" + windowString + "\"");
                return null;
            }

            int startHour, startMin, endHour, endMin;
            try {
                startHour = Integer.parseInt(m.group(1));
                startMin = Integer.parseInt(m.group(2));
                endHour = Integer.parseInt(m.group(3));
                endMin = Integer.parseInt(m.group(4));
            } catch (NumberFormatException e) {
                // shouldn't be possible because the regex matcher already
                // validated the values to be all digits
                throw new RuntimeException(e);
            }
            // reject out-of-range hours or minutes
            if (startHour > 23 || startMin > 59 || endHour > 23 || endMin > 59) {
                Slog.w(TAG, "malformed maintenance window \"" + windowString + "\"");
                return null;
            } else {
                Window w = new Window();
                w.start = startHour*60 + startMin;
                w.end = endHour*60 + endMin;
                return w;
            }
        }

        /**
         * Both ends are inclusive. A window whose start is after its end wraps past midnight: for
         * 1350-360, 23:00 (1380) is inside through the second clause, while 12:00 (720) is
         * outside.
         */
        private boolean isInMaintenanceWindow(long when) {
            Window window = getMaintenanceWindow();
            if (window == null) {
                return false; // no window
            }
            if (window.start == window.end) {
                return true; // window is all day
            }

            Calendar query = Calendar.getInstance();
            query.setTimeInMillis(when);
            int now = query.get(Calendar.HOUR_OF_DAY)*60 + query.get(Calendar.MINUTE);
            return (window.start <= now &&  now <= window.end) ||
                    (window.start > window.end && (window.start <= now ||  now <= window.end));
        }

        /**
         * Minutes until the next window start, as millis; a start already passed today moves to
         * tomorrow. At 22:00 (1320) with start 120, start becomes 1560, so 240 minutes, 14,400,000
         * ms. At exactly the start minute the result is 0.
         */
        private long msUntilMaintenanceWindow(long when) {
            Window window = getMaintenanceWindow();
            if (window == null) {
                return Long.MAX_VALUE; // there is no window
            }
            if (window.start == window.end) {
                return 0; // the window is all day
            }

            Calendar query = Calendar.getInstance();
            query.setTimeInMillis(when);
            int now = query.get(Calendar.HOUR_OF_DAY)*60 + query.get(Calendar.MINUTE);

            if (now > window.start) {
                window.start += 60*24;
            }
            return (window.start - now) * 60 * 1000L;
        }
    }

    /**
     * An update-lock broadcast only updates the hold. Any other broadcast, or a null intent, takes
     * the wake lock and starts the service, flagging boot only for ACTION_BOOT_COMPLETED. The wake
     * lock is not reference counted, so one release in the service drops it however many
     * broadcasts acquired it.
     */
    public static class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            if (intent != null && "android.os.UpdateLock.UPDATE_LOCK_CHANGED"
                    .equals(intent.getAction())) {
                processUpdateLock(context, intent);
            } else {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                synchronized(sWakeLockLock) {
                    if (sWakeLock == null) {
                        sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                        sWakeLock.setReferenceCounted(false);
                    }
                }

                sWakeLock.acquire();

                context.startService(new Intent(context, SystemUpdateService.class)
                    .putExtra("boot", intent != null ? Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) : false));
            }
		}
	}

    /**
     * Any broadcast delivered here reboots into recovery to wipe the cache partition; if the
     * reboot cannot be requested, the failure is only logged.
     */
    public static class SecretCodeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            Slog.v(TAG, "wiping cache from SecretCodeReceiver");
            try {
                RecoverySystem.rebootWipeCache(context);
            } catch (IOException e) {
                Slog.w(TAG, "failed to reboot to wipe cache:", e);
            }
        }
    }
}
