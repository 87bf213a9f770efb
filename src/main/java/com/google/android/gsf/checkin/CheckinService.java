/*
 * Runs checkins on a schedule kept in a private preferences file and applies what the server sends
 * back. Receivers call launchService, which takes a handoff wake lock and starts the service;
 * onStartCommand takes the service's own wake lock, drops the handoff lock and calls launchTask.
 * launchTask runs at most one background CheckinTask at a time, which loops while checkSchedule
 * says a checkin is due and passes each response to handleResponse. When nothing is due,
 * checkSchedule arms an alarm that fires Receiver, and the service stops itself once a run ends
 * with no newer trigger.
 */
package com.google.android.gsf.checkin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.DropBoxManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.common.OperationScheduler;
import com.google.android.gsf.Gservices;
import com.google.android.gsf.checkin.proto.Checkin$AndroidCheckinRequest;
import com.google.android.gsf.checkin.proto.Checkin$AndroidCheckinResponse;

/**
 * Service that runs checkin tasks on schedule, and in return the server sends
 * messages back which are sent out as intents.
 */
public class CheckinService extends Service {
  private static final String TAG = "CheckinService";

  /** A private preferences file for saving scheduling info. */
  static final String PREFS_NAME = "CheckinService";

  /** A private preferences key for tracking SIM changes. */
  static final String LAST_NETWORK_INFO = "CheckinService_lastSim";

  /** A private preferences key for tracking upgrades. */
  static final String LAST_BUILD_INFO = "CheckinService_lastBuild";

  /** A private preferences key for the temporary ignore net condition setting. */
  static final String IGNORE_NET_CONDITION_OVERRIDE = "CheckinService_ignore_net";

  /** A private preferences key for secret code-triggered notification. */
  static final String SECRET_CODE_NOTIFY = "CheckinService_notify";

  /** Set once the current build differs from the last recorded one. */
  private static volatile boolean sSystemWasUpgraded = false;

  /** Wakelock held while the service is running. */
  private PowerManager.WakeLock mServiceWakeLock = null;

  /**
   * Binding is not supported; work is driven only through startService.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    // Releases the lock taken in onStartCommand so the CPU may sleep once the service is gone.
    if (mServiceWakeLock != null) {
      mServiceWakeLock.release();
      mServiceWakeLock = null;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The service lock is acquired once per service instance, so repeated start commands do not
    // stack acquisitions.
    if (mServiceWakeLock == null) {
      PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
      mServiceWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Checkin Service");
      mServiceWakeLock.acquire();
    }
    // Kick off actual work outside of this handler.
    synchronized (CheckinService.class) {
      // The handoff lock is released only after the service lock is held, so the device stays
      // awake across the gap between the broadcast and this call.
      if (sHandoffWakeLock != null) {
        sHandoffWakeLock.release();
        sHandoffWakeLock = null;
      }
    }
    launchTask();
    // START_STICKY asks the system to restart the service if its process is killed while it is
    // started.
    return START_STICKY;
  }

  /** Wakelock used while handing off to the service. */
  private static PowerManager.WakeLock sHandoffWakeLock = null;

  /**
   * The static guard means several broadcasts that arrive before the service starts share a single
   * handoff acquisition.
   */
  private static void launchService(Context context) {
    synchronized (CheckinService.class) {
      if (sHandoffWakeLock == null) {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        sHandoffWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Checkin Handoff");
        sHandoffWakeLock.acquire();
      }
    }
    Intent bg = new Intent(context, CheckinService.class);
    context.startService(bg);
  }

  /** The current checkin task, or null if not in the process of checkin. */
  private CheckinTask mTask = null;
  /**
   * Uptime at which the current task began, read by the watchdog in launchTask.
   */
  private long mTaskStartedUptime = 0;
  /**
   * Counts launchTask calls; a finishing task compares it with its own snapshot to detect triggers
   * that arrived while it ran.
   */
  private int mTaskTriggerCount = 0;

  /** The main loop that keeps checkin running. */
  private void launchTask() {
    mTaskTriggerCount++;
    if (Log.isLoggable(TAG, Log.VERBOSE)) {
      Log.v(TAG, "launchTask");
    }
    if (mTask != null) {
      ContentResolver cr = getContentResolver();
      // This is reached only when a later trigger finds a task still running.
      long uptime = SystemClock.uptimeMillis() - mTaskStartedUptime;
      // The setting is in seconds, with a default of 3600, which gives 3,600,000 ms; a value of 0
      // or less turns the watchdog off.
      long watchdog = 1000 * Gservices.getLong(cr,
              "checkin_watchdog_seconds", 3600);
      if (watchdog > 0 && uptime > watchdog) {
        if (Settings.Secure.getInt(cr, "wtf_is_fatal", 0) != 0) {
          SystemClock.sleep(60000);
        }
        Log.wtf(TAG, "Checkin still running after " + uptime + "ms");
        // A task past the limit ends the whole process, not just the task, and exit code 10
        // follows if the kill call returns.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
      }
      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, "checkinRunning");
      }
      return;
    }

    // Example: this launch raises the count to 3, and a trigger during the run raises it to 4, so
    // onPostExecute sees 4 != 3 and launches again instead of stopping.
    final int lastTriggerCount = mTaskTriggerCount;
    CheckinTask.Params params = new CheckinTask.Params();
    params.context = CheckinService.this;
    params.dropbox = (DropBoxManager) getSystemService(DROPBOX_SERVICE);
    params.storage = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    params.scheduler = new OperationScheduler(params.storage);

    mTaskStartedUptime = SystemClock.uptimeMillis();
    mTask = new CheckinTask() {
          @Override
          public Checkin$AndroidCheckinResponse doInBackground(CheckinTask.Params... params_array) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
              Log.v(TAG, "task doInBackground");
            }
            Checkin$AndroidCheckinResponse result = null;
            // When checkSchedule returns false it has always either set or cancelled the alarm, so
            // every exit from this loop leaves the next wake-up decided.
            while (checkSchedule()) {
              Log.i(CheckinService.TAG, "Preparing to send checkin request");
              EventLogService.captureLogs(CheckinService.this);
              result = super.doInBackground(params_array);
              // request comes from the CheckinTask superclass and supplies the account cookies
              // used for invalidation.
              handleResponse(request, result);
              // system wasn't upgraded after the first successful request
              if (result != null) CheckinService.sSystemWasUpgraded = false;
            }
            return result;
          }

          @Override
          public void onPostExecute(Checkin$AndroidCheckinResponse response) {
            // The task is cleared first so the launchTask call below does not see a running task
            // and return early.
            mTask = null;
            if (mTaskTriggerCount == lastTriggerCount) {
              sendBroadcast(new Intent("com.google.android.checkin.CHECKIN_COMPLETE"));
              stopSelf();
            } else {
              launchTask();
            }
          }
        };
    mTask.execute(params);
  }

  /** Handle server response, calls into Broadcast processor. */
  private void handleResponse(Checkin$AndroidCheckinRequest request, Checkin$AndroidCheckinResponse response) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    // A null response means the checkin failed; in that case only the notification step below can
    // run.
    if (response != null) {
      CheckinResponseProcessor.updateGservices(response, getContentResolver());
      for (Intent intent : CheckinResponseProcessor.getIntents(response)) {
        Log.i(TAG, "From server: " + intent);

        // The invalidate action is handled here and never broadcast; every other intent from the
        // server is broadcast unchanged.
        if ("com.google.android.checkin.INVALIDATE".equals(intent.getAction())) {
          CheckinRequestBuilder.invalidateAuthTokens(this, request.getAccountCookieList());
        } else {
          sendBroadcast(intent);
        }
      }
      // The network override survives failed checkins and is cleared only after a response
      // arrives.
      if (prefs.getBoolean(IGNORE_NET_CONDITION_OVERRIDE, false)) {
        prefs.edit().putBoolean(IGNORE_NET_CONDITION_OVERRIDE, false).apply();
      }
    }
    // SecretCodeReceiver sets this flag; a single notification reports the outcome of the next
    // checkin, and then the flag is removed.
    if (prefs.getBoolean(SECRET_CODE_NOTIFY, false)) {
      String message = response != null ? "checkin succeeded" : "checkin failed";
      Notification notification = new Notification(
          android.R.drawable.stat_sys_warning, message, System.currentTimeMillis());
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      PendingIntent contentIntent = PendingIntent.getActivity(
          this, 0 /* requestCode */, new Intent() /* intent */, 0 /* flags */);
      notification.setLatestEventInfo(this, message, null, contentIntent);
      ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
          .notify(android.R.drawable.stat_sys_warning, notification);
      prefs.edit().remove(SECRET_CODE_NOTIFY).apply();
    }
  }

  /** State machine - determines whether the checkin is allowed or not. */
  private boolean checkSchedule() {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    OperationScheduler scheduler = new OperationScheduler(prefs);
    ContentResolver cr = getContentResolver();

    // With the override set, checkin is enabled whatever the network state; otherwise it needs a
    // connected active network and background data allowed, and the stored state is kept if there
    // is no ConnectivityManager.
    if (prefs.getBoolean(IGNORE_NET_CONDITION_OVERRIDE, false)) {
      scheduler.setEnabledState(true);
    } else {
      ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm != null) {
        NetworkInfo ni = cm.getActiveNetworkInfo();
        scheduler.setEnabledState(ni == null || !ni.isConnected() ? false :
            cm.getBackgroundDataSetting());
      }
    }

    // Set to 0 if the system was just upgraded.
    if (wasSystemUpgraded(this)) {
      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, "system was upgraded");
      }
      // A trigger time of 0 asks the scheduler for an immediate checkin.
      scheduler.setTriggerTimeMillis(0);
    }

    // Set to 0 if the SIM identity has changed.
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    String sim = tm.getSimSerialNumber();
    String imsi = tm.getSubscriberId();
    // With no SIM and no subscriber ID the string is "no-sim\nno-imsi"; on first run nothing is
    // stored, so any value counts as a change.
    String sub = new StringBuilder()
        .append(sim == null ? "no-sim" : sim).append("\n")
        .append(imsi == null ? "no-imsi" : imsi).toString();
    if (!sub.equals(prefs.getString(LAST_NETWORK_INFO, null))) {
      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, "subscriberid changed to " + sub);
      }
      scheduler.setTriggerTimeMillis(0);
      prefs.edit().putString(LAST_NETWORK_INFO, sub).apply();
    }

    OperationScheduler.Options opts = new OperationScheduler.Options();
    opts.minTriggerMillis = 30000;
    // The interval setting is in seconds with a default of 43200, giving 43,200,000 ms between
    // periodic checkins.
    opts.periodicIntervalMillis = 1000 *
        Gservices.getLong(cr, "checkin_interval", 43200);
    opts.backoffExponentialMillis = 5000;

    if (Log.isLoggable(TAG, Log.VERBOSE)) {
      Log.v(TAG, scheduler.toString());
    }

    long now = System.currentTimeMillis();
    long next = scheduler.getNextTimeMillis(opts);
    if (next <= now) {
      return true; // run now!
    }

    // The same target and request code each time make this match the PendingIntent of earlier
    // alarms, so cancel and set below replace them rather than adding more.
    Intent intent = new Intent(this, Receiver.class);
    PendingIntent broadcast = PendingIntent.getBroadcast(this, 0 /* requestCode */,
            intent /* intent */, 0 /* flags */);

    // The code treats Long.MAX_VALUE as checkin being disabled and removes any pending alarm
    // instead of arming one.
    if (next == Long.MAX_VALUE) {
      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, "Checkin disabled");
      }
      broadcast.cancel();
      return false;
    }

    if (Log.isLoggable(TAG, Log.VERBOSE)) {
      Log.v(TAG, "Checkin scheduled at " + next + ": " + opts);
    }
    AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    // A positive interval makes the alarm repeat from next; otherwise a single alarm is set at
    // next.
    if (opts.periodicIntervalMillis > 0) {
      alarm.setRepeating(AlarmManager.RTC_WAKEUP, next, opts.periodicIntervalMillis, broadcast);
    } else {
      alarm.set(AlarmManager.RTC_WAKEUP, next, broadcast);
    }
    return false; // don't run now!
  }

  public static SharedPreferences getSharedPreferences(Context context) {
    return context.getSharedPreferences(CheckinService.PREFS_NAME, MODE_PRIVATE);
  }

  /** Whether the current system build is different than the last built. */
  public static boolean wasSystemUpgraded(Context context) {
    // Once set, the flag stays true in this process until a successful checkin clears it, since
    // the new build is saved just below and a second comparison would match.
    if (sSystemWasUpgraded) return true;
    SharedPreferences prefs = getSharedPreferences(context);
    // Fingerprint, radio and bootloader are joined with newlines, so a change in any of them
    // counts as an upgrade.
    String lastBuild = Build.FINGERPRINT + "\n" +
            Build.RADIO + "\n" + Build.BOOTLOADER;
    if (lastBuild.equals(prefs.getString(LAST_BUILD_INFO, null))) {
      return false;
    }
    sSystemWasUpgraded = true;
    prefs.edit().putString(LAST_BUILD_INFO, lastBuild).apply();
    return true;
  }

  /** Return the last time a regular checkin was successfully completed. */
  public static long getLastCheckinSuccessTime(Context context) {
    // Reads the same preferences file that checkSchedule's scheduler writes during checkins.
    OperationScheduler scheduler = new OperationScheduler(getSharedPreferences(context));
    return scheduler.getLastSuccessTimeMillis();
  }

  /** Launches the service when a broadcast, such as the scheduled alarm, arrives. */
  public static class Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, "launching from Receiver: " + intent);
      }
      launchService(context);
    }
  }

  /** Triggers an immediate checkin, optionally resetting errors and ignoring network state. */
  public static class TriggerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      OperationScheduler scheduler = new OperationScheduler(prefs);
      // A zero trigger time requests an immediate checkin, and with force the transient error
      // state is also reset so it is not held back.
      scheduler.setTriggerTimeMillis(0);

      if (intent.getBooleanExtra("force", false)) {
        scheduler.resetTransientError();
      }
      if (intent.getBooleanExtra("ignoreNetworkState", false)) {
        prefs.edit().putBoolean(IGNORE_NET_CONDITION_OVERRIDE, true).apply();
      }

      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, "launching from TriggerReceiver: " + intent);
      }
      launchService(context);
    }
  }

  /**
   * Forces an immediate checkin like TriggerReceiver with force set, and additionally sets the
   * flag that makes handleResponse post a notification with the result.
   */
  public static class SecretCodeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      prefs.edit().putBoolean(SECRET_CODE_NOTIFY, true).apply();
      OperationScheduler scheduler = new OperationScheduler(prefs);
      scheduler.setTriggerTimeMillis(0);
      scheduler.resetTransientError();

      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        Log.v(TAG, "launching from SecretCodeReceiver: " + intent);
      }
      launchService(context);
    }
  }
}
