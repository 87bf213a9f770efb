/*
 * Shows the system update state kept in the "update" shared preferences to the device owner and
 * lets them check, download or install. The integer "status" preference picks which screen
 * refreshStatus draws, and preference callbacks, the StateWatcher callback and onStart all lead
 * into it. An install first runs a countdown driven by Handler posts keyed on mCountdownEnd.
 * Approval goes to SystemUpdateService by writing "download_approved" or "install_approved" and
 * then starting the service. onStart and onStop pair the listener, the watcher and the
 * sIsActivityUp flag.
 */
package com.google.android.gsf.update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.EventLog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gsf.Gservices;
import com.google.android.gsf.R;
import com.google.android.gsf.checkin.CheckinService;
import com.google.android.pano.data.util.PanoUtils;

/**
 * Main or wizard activity for the system update service.
 * <p>
 * Shows whatever state is the most current.
 */
public class SystemUpdateActivity extends Activity
    implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

  private static final String TAG = "SystemUpdateActivity";

  /**
   * True between onStart and onStop, and cleared early by startUpdate; it is package-private and
   * static, so it can be read without an activity instance.
   */
  static volatile boolean sIsActivityUp = false;

  private Handler mHandler;
  private SharedPreferences mSharedPrefs;
  private StateWatcher mWatcher;
  private boolean mSetupWizard;
  private TextView mButtonQualifier;
  private ProgressBar mProgressBar;

  /**
   * Last values drawn by refreshStatus, compared on unforced refreshes to skip redraws;
   * mLastStatus also chooses what onClick does and gates the progress runnables.
   */
  private int mLastStatus;
  private boolean mLastMobile = false;
  private int mLastBatteryState;
  private boolean mLastRoaming;
  private long mLastCheckinTime;

  /**
   * Wall-clock time in ms when the countdown installs, 0 when none runs; it also identifies which
   * posted countdown chain is current.
   */
  private long mCountdownEnd;
  /**
   * When the countdown was last stopped, so a screen-off broadcast arriving within one second
   * still installs; an explicit cancel click sets it back to 0.
   */
  private long mCountdownStopTime;
  /**
   * The "url" preference captured at countdown start; if the preference no longer matches,
   * updateCountdownMessage aborts the countdown.
   */
  private String mCountdownUrl = null;

  /**
   * Set once startUpdate hands the install to the service, so a later status of 5 skips the
   * redraw.
   */
  private boolean mInstallPending = false;

  /**
   * onStop cancels the countdown and the activity may stop before this broadcast arrives, so a
   * stop within the last 1000 ms still counts as during the countdown.
   */
  private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (mCountdownEnd > 0 || System.currentTimeMillis() - mCountdownStopTime < 1000) {
        Log.d(TAG, "screen turned off during countdown; installing immediately");
        EventLog.writeEvent(201002, "activity-countdown-screen-off-install");
        startUpdate();
      }
    }
  };
  private Runnable mVerifyUpdate = new Runnable() {
    @Override
    public void run() {
      // A default of -1 means no value has been stored yet, and the bar is then left unchanged.
      int progress = mSharedPrefs
          .getInt("verify_progress", -1);
      if (progress >= 0 && mLastStatus == 3) {
        mProgressBar.setIndeterminate(false);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(progress);
      }
    }
  };

  private int mDownloadPercent = -1;

  private Runnable mDownloadUpdate = new Runnable() {
    @Override
    public void run() {
      int percent = mSharedPrefs
          .getInt("download_progress", -1);
      if (mLastStatus == 2) {
        // True only when the percentage crosses between unknown (negative) and known, e.g.
        // mDownloadPercent -1 and percent 40 gives true.
        boolean statusChanged = percent < 0 != mDownloadPercent < 0;
        // Stored before refreshStatus, whose status 2 branch calls this runnable again; that
        // nested run then sees no change and does not recurse.
        mDownloadPercent = percent;
        mProgressBar.setIndeterminate(false);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(percent >= 0 ? percent : 0);
        if (statusChanged) {
          // We only show extra text if we don't have a percentage to show,
          // so make sure that text gets updated when the percentage
          // becomes available/not available.
          refreshStatus(true);
        }
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Disallow access for non-owner users.
    if (UserHandle.myUserId() > 0) {
      Toast toast = Toast
          .makeText(this, R.string.system_update_not_owner_text, Toast.LENGTH_LONG);
      toast.setGravity(Gravity.CENTER, toast.getXOffset(), toast.getYOffset());
      toast.show();
      finish();
      return;
    }

    PackageManager pm = getPackageManager();
    // finish() does not return from onCreate, so the rest still runs and registers the receiver
    // that onDestroy unregisters.
    if (PanoUtils.isPanoInstalled(pm)) {
      Intent intent = new Intent(this, SystemUpdatePanoActivity.class);
      startActivity(intent);
      finish();
    }
    mHandler = new Handler();
    mSharedPrefs = getSharedPreferences("update", MODE_PRIVATE);

    Intent intent = getIntent();
    if (intent != null) {
      // Setup wizard mode needs both the "firstRun" extra and the "required_setup" preference; it
      // stays false when there is no intent.
      mSetupWizard = intent.getBooleanExtra("firstRun", false) ?
          mSharedPrefs.getBoolean("required_setup", false) : false;
    }

    setTitle(R.string.system_update_activity_title);
    setContentView(mSetupWizard ? R.layout.system_update_activity_setup_wizard
        : R.layout.system_update_activity);
    findViewById(R.id.action_button).setOnClickListener(this);
    mButtonQualifier = (TextView) findViewById(R.id.button_qualifier);
    mProgressBar = (ProgressBar) findViewById(R.id.progress);
    ((TextView) findViewById(R.id.description))
        .setMovementMethod(LinkMovementMethod.getInstance());

    // The watcher supplies the battery state and roaming flag that refreshStatus reads, and
    // triggers an unforced refresh.
    mWatcher = new StateWatcher(this, new Runnable() {
      @Override
      public void run() {
        refreshStatus(false);
      }
    });

    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    registerReceiver(mScreenReceiver, filter);

    // Restoring "countdown_end" lets onStart resume a countdown after recreation; the stop time is
    // zeroed so the screen-off grace window does not apply.
    if (savedInstanceState != null) {
      mCountdownEnd = savedInstanceState.getLong("countdown_end", 0);
      mCountdownStopTime = 0;
      mCountdownUrl = savedInstanceState.getString("countdown_url", null);
    } else {
      mCountdownEnd = mCountdownStopTime = 0;
      mCountdownUrl = null;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Do not attempt to unregisterReceiver() as mScreenReceiver was not registered for
    // non-owner users.
    if (UserHandle.myUserId() > 0) {
      return;
    }
    unregisterReceiver(mScreenReceiver);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only later getIntent callers see this intent; mSetupWizard, set in onCreate, is not
    // recomputed.
    setIntent(intent);
  }

  @Override
  protected void onStart() {
    super.onStart();
    mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
    sIsActivityUp = true;
    SystemUpdateService.cancelNotifications(this);
    mWatcher.start();
    // Forced because the mLast values may be stale from before the activity stopped.
    refreshStatus(true);
    // onStop always zeroes mCountdownEnd through stopCountdown, so only a value restored in
    // onCreate is nonzero here.
    if (mCountdownEnd > 0) {
      EventLog.writeEvent(201002, "activity-countdown-resume");
      resumeCountdown();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The countdown stops first so nothing installs while the activity is hidden; the service is
    // then started once the activity is no longer visible.
    stopCountdown();
    mWatcher.stop();
    sIsActivityUp = false;
    mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    startService(new Intent(this, SystemUpdateService.class));
  }

  @Override
  protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putLong("countdown_end", mCountdownEnd);
    out.putString("countdown_url", mCountdownUrl);
  }

  /**
   * Only these keys redraw anything; runOnUiThread runs the work at once when already on the UI
   * thread and posts it otherwise.
   */
  public void onSharedPreferenceChanged(final SharedPreferences sharedPrefs, final String key) {
    if ("status".equals(key)
        || "download_mobile".equals(key)) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          refreshStatus(false);
        }
      });
    } else if ("verify_progress".equals(key)) {
      runOnUiThread(mVerifyUpdate);
    } else if ("download_progress".equals(key)) {
      runOnUiThread(mDownloadUpdate);
    }
  }

  private void refreshForSetupWizardDownload() {
    setText(R.id.title, R.string.system_update_downloading_required_update_title, true);
    setText(R.id.description, TextUtils.expandTemplate(
        getText(R.string.system_update_downloading_required_update_text), "5"), true);
    setVisibility(R.id.action_button, View.GONE);
    setVisibility(R.id.status, View.GONE);
  }

  private void refreshForSetupWizardRestart() {
    setText(R.id.title, R.string.system_update_required_update_restart_title, true);
    setText(R.id.description, R.string.system_update_required_update_restart_text, true);
    setVisibility(R.id.action_button, View.GONE);
    setVisibility(R.id.status, View.GONE);
  }

  /**
   * Redraws the whole screen for the current status, starting from resetContent defaults; with
   * force false it returns early unless a watched value differs from the last one drawn.
   */
  private void refreshStatus(boolean force) {
    int status = mSharedPrefs.getInt("status", 0);
    boolean mobile = mSharedPrefs.getBoolean("download_mobile", false);
    int batteryState = mWatcher.getBatteryState();
    boolean roaming = mWatcher.isNetworkRoaming();
    long checkinTime = CheckinService.getLastCheckinSuccessTime(this);

    Log.d(TAG, "status=" + status + " mobile=" + mobile + " batteryState=" + batteryState
        + " roaming=" + roaming + " lastCheckinTime=" + checkinTime
        + " mSetupWizard=" + mSetupWizard);

    // Nothing to redraw unless forced or one of the watched values changed.
    if (!force && status == mLastStatus && mobile == mLastMobile
        && batteryState == mLastBatteryState && roaming == mLastRoaming
        && checkinTime == mLastCheckinTime) {
      return;
    }
    mLastStatus = status;
    mLastMobile = mobile;
    mLastBatteryState = batteryState;
    mLastRoaming = roaming;
    mLastCheckinTime = checkinTime;

    if (status == 5 && mInstallPending) {
      Log.v(TAG, "skipping refresh; about to reboot");
      return;
    }

    // Any status other than 2 clears the percentage, so the next download starts on the waiting
    // text.
    if (status != 2) {
      // reset for next update
      mDownloadPercent = -1;
    }

    resetContent();

    // Setup wizard mode replaces the title and description first; the switch below then sets
    // status, button and qualifier.
    if (mSetupWizard) {
      if (status == 4) {
        refreshForSetupWizardRestart();
      } else {
        refreshForSetupWizardDownload();
      }
    }

    switch (status) {
      case 0:
      case 5:
        // In setup wizard mode there is nothing left to show, so the activity closes.
        if (mSetupWizard) {
          finish();
        } else {
          setText(R.id.title, R.string.system_update_no_update_content_text, true);
          CharSequence last = DateUtils.getRelativeTimeSpanString(this, checkinTime, true);
          setText(R.id.description, TextUtils
              .expandTemplate(getText(R.string.system_update_last_checkin), last), true);
          setVisibility(R.id.status, View.GONE);
          setVisibility(R.id.size, View.GONE);
          setText(R.id.action_button, R.string.system_update_check_now_button_text, true);
        }
        break;
      case 6:
      case 8:
        setText(R.id.status, R.string.system_update_download_failed_status_text, true);
        setText(R.id.action_button, R.string.system_update_download_retry_button_text, true);
        break;
      case 9:
        setText(R.id.status, R.string.system_update_download_failed_no_space_status_text, true);
        setText(R.id.action_button, R.string.system_update_download_retry_button_text, true);
        break;
      case 7:
        setVisibility(R.id.progress, View.INVISIBLE);
        setText(R.id.status, R.string.system_update_verification_failed_text, true);
        setText(R.id.action_button, R.string.system_update_check_now_button_text, true);
        break;
      case 3:
        setVisibility(R.id.progress, View.VISIBLE);
        setText(R.id.status, R.string.system_update_verifying_status_text, true);
        setText(R.id.action_button, R.string.system_update_download_button_text, false);
        setVisibility(R.id.action_button, View.GONE);
        mVerifyUpdate.run();
        break;
      case 4:
        // A countdown chain is already posting updates, so run is false here to avoid starting a
        // second chain.
        if (mCountdownEnd > 0) {
          updateCountdownMessage(mCountdownEnd, false);
        } else {
          setText(R.id.status, R.string.system_update_verified_status_text, true);
          // The install button is enabled and shown only at battery state 0; states 2 and 1 hide
          // it and explain why in the qualifier.
          setText(R.id.action_button, R.string.system_update_install_button_text,
              batteryState == 0);
          if (batteryState != 0) {
            setVisibility(R.id.action_button, View.GONE);
          }
          if (batteryState == 2) {
            mButtonQualifier.setText(R.string.system_update_activity_battery_low_text);
            mButtonQualifier.setVisibility(View.VISIBLE);
          } else if (batteryState == 1) {
            mButtonQualifier.setText(R.string.system_update_activity_battery_low_charging_text);
            mButtonQualifier.setVisibility(View.VISIBLE);
          } else if (mSetupWizard) {
            EventLog.writeEvent(201001, "install");
            startCountdown();
          }
        }
        break;
      case 1:
        setText(R.id.status, R.string.system_update_requires_restart_status_text, true);
        // While roaming the download button is hidden; in setup wizard mode the download starts at
        // once.
        if (roaming) {
          setText(R.id.action_button, R.string.system_update_download_button_text, false);
          setVisibility(R.id.action_button, View.GONE);
          mButtonQualifier.setText(R.string.system_update_activity_roaming_text);
          mButtonQualifier.setVisibility(View.VISIBLE);
        } else if (mSetupWizard) {
          startDownload();
        } else {
          setText(R.id.action_button, R.string.system_update_download_button_text, true);
        }
        break;
      case 2:
        long timeRemaining = SystemUpdateService.whenMobileAllowed(mSharedPrefs, this);
        setText(R.id.status,
            mDownloadPercent < 0 ? R.string.system_update_download_waiting_status_text
            : R.string.system_update_downloading_status_text, true);
        // A mobile-allowed time still in the future is shown in status2 as a relative time.
        if (timeRemaining > System.currentTimeMillis()) {
          setVisibility(R.id.status2, View.VISIBLE);
          CharSequence when = DateUtils.getRelativeTimeSpanString(this, timeRemaining, false);
          setText(R.id.status2, TextUtils.expandTemplate(
              getText(R.string.system_update_downloading_wifi_status2_text), when), true);
        }
        setVisibility(R.id.progress, View.VISIBLE);
        setText(R.id.action_button, R.string.system_update_download_button_text, false);
        setVisibility(R.id.action_button, View.GONE);
        mDownloadUpdate.run();
        break;
    }
  }

  private void startCountdown() {
    // Sends the checkin broadcast, then gives the countdown 5 seconds in setup wizard mode and 10
    // otherwise.
    sendBroadcast(new Intent("android.server.checkin.CHECKIN"));
    final int delaySeconds = mSetupWizard ? 5 : 10;
    // End one ms early so that the first calculation when remaining is delaySeconds - 1 rounds up
    mCountdownEnd = System.currentTimeMillis() + (delaySeconds * 1000) - 1;
    mCountdownUrl = mSharedPrefs.getString("url", null);
    resumeCountdown();
  }

  private void resumeCountdown() {
    setText(R.id.action_button, R.string.system_update_countdown_cancel_button, true);
    updateCountdownMessage(mCountdownEnd, true);
  }

  private void stopCountdown() {
    if (mCountdownEnd > 0) {
      EventLog.writeEvent(201002, "activity-countdown-cancel");
      mCountdownEnd = 0;
      mCountdownStopTime = System.currentTimeMillis();
    }
    mCountdownUrl = null;
  }

  /**
   * A post whose mark no longer equals mCountdownEnd belongs to a stopped or restarted countdown
   * and does nothing.
   */
  private void updateCountdownMessage(final long mark, final boolean run) {
    if (mark != mCountdownEnd) {
      return;
    }
    final String url = mSharedPrefs.getString("url", null);
    // A missing or changed "url" preference aborts the countdown and forces a redraw of the normal
    // screen.
    if (url == null || !url.equals(mCountdownUrl)) {
      Log.w(TAG, "URL changed during countdown; aborting");
      stopCountdown();
      refreshStatus(true);
      return;
    }
    final long now = System.currentTimeMillis();
    if (now >= mCountdownEnd) {
      startUpdate();
    } else {
      // Rounds up: with a 10 s delay started at time 0, mCountdownEnd is 9999 and this gives 1 + 9
      // = 10; without the 1 ms offset it would give 11.
      final int secsRemaining = 1 + (int) ((mCountdownEnd - now) / 1000);
      String seconds = getResources().getQuantityString(
          R.plurals.system_update_countdown_message, secsRemaining, secsRemaining);
      setText(R.id.status, seconds, true);
      if (run) {
        // Delay until the shown count drops by one: 9999 - 9000 - 0 = 999 ms for the example
        // above.
        final int msUntilNextSec = (int)
            (mCountdownEnd - ((secsRemaining - 1) * 1000) - now);
        mHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            updateCountdownMessage(mark, run);
          }
        }, msUntilNextSec);
      }
    }
  }

  private void startDownload() {
    EventLog.writeEvent(201002, "download");
    mSharedPrefs.getString("url", "");
    // apply writes asynchronously; the "download_now" extra asks the service to download at once.
    mSharedPrefs.edit().putBoolean("download_approved", true).apply();
    Intent serviceIntent = new Intent(this, SystemUpdateService.class);
    serviceIntent.putExtra("download_now", true);
    startService(serviceIntent);
  }

  private void startUpdate() {
    setText(R.id.status, R.string.system_update_countdown_complete, true);
    // commit writes synchronously, so the flag is stored before the service starts; sIsActivityUp
    // is cleared before onStop would clear it.
    mSharedPrefs.edit().putBoolean("install_approved", true).commit();
    sIsActivityUp = false;
    mInstallPending = true;
    startService(new Intent(this, SystemUpdateService.class));
  }

  /**
   * Erase the variable content of the view, to allow any of the status to be shown without
   * confusion.
   */
  private void resetContent() {
    // Title, size and description come from Gservices values; the description is parsed as HTML,
    // and its links respond to taps through the movement method set in onCreate.
    mProgressBar.setMax(100);
    mProgressBar.setProgress(0);
    mProgressBar.setIndeterminate(false);
    mButtonQualifier.setVisibility(View.GONE);
    setText(R.id.title, Gservices.getString(getContentResolver(),
        "update_title"), true);
    setText(R.id.size, " \u00b7 " + Gservices.getString(getContentResolver(),
        "update_size"), true);
    String description = Gservices.getString(getContentResolver(),
        "update_description");
    setText(R.id.description, TextUtils.isEmpty(description) ? ""
        : Html.fromHtml(description), true);
    setVisibility(R.id.status, View.VISIBLE);
    setVisibility(R.id.status2, View.GONE);
    setVisibility(R.id.size, View.VISIBLE);
    setVisibility(R.id.action_button, View.VISIBLE);
  }

  /**
   * Resolves the string resource and defers to the CharSequence overload.
   */
  private void setText(int id, int stringId, boolean enabled) {
    setText(id, getText(stringId), enabled);
  }

  /**
   * A view missing from the current layout is skipped; enabled is applied even to views that are
   * not TextViews.
   */
  private void setText(int id, CharSequence text, boolean enabled) {
    View view = findViewById(id);
    if (view == null) {
      return;
    }
    if (view instanceof TextView) {
      ((TextView)view).setText(text);
    }
    view.setEnabled(enabled);
  }

  /**
   * Like setText, ignores ids absent from the current layout.
   */
  private void setVisibility(int id, int visibility) {
    View view = findViewById(id);
    if (view != null) {
      view.setVisibility(visibility);
    }
  }

  @Override
  public void onClick(View v) {
    // The action follows mLastStatus, so it matches the button label refreshStatus drew; statuses
    // 2 and 3 hide the button and have no action.
    switch (mLastStatus) {
      case 0:
      case 5:
      case 7:
        sendBroadcast(new Intent("android.server.checkin.CHECKIN"));
        break;
      case 6:
      case 8:
      case 9:
      case 1:
        startDownload();
        break;
      case 4:
        if (mCountdownEnd > 0) {
          // During a countdown, setup wizard mode installs at once; otherwise the countdown is
          // cancelled and the stop time is zeroed so a screen-off right after cancelling does not
          // install.
          if (mSetupWizard) {
            startUpdate();
          } else {
            stopCountdown();
            mCountdownStopTime = 0L;
            refreshStatus(true);
          }
        } else {
          EventLog.writeEvent(201002, "install");
          startCountdown();
        }
        break;
    }
  }
}
