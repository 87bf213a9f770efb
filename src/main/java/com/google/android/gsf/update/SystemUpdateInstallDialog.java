/*
 * Prompts the user to install a downloaded system update while the "update" preference status is
 * 4, and enables or disables Now according to the battery state from StateWatcher. Pressing Now,
 * or a Gservices idle timeout, starts a ten-second countdown whose end time and URL survive
 * recreation through the saved bundle. A change of the stored URL aborts the countdown, and
 * reaching its end calls startUpdate. Later, a phone call, stopping, or low battery on a repeat
 * showing store a next_dialog time instead. sIsDialogUp is set in onStart and cleared in onStop or
 * startUpdate.
 */
package com.google.android.gsf.update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.EventLog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gsf.Gservices;
import com.google.android.gsf.R;

import java.lang.reflect.Method;

/**
 * Dialog that prompts the user to install a downloaded system update.
 * Tapping "Now" starts a short countdown which ends in the install and which
 * the user may cancel. If the screen turns off during the countdown, the
 * update is installed immediately.
 */
public class SystemUpdateInstallDialog extends Activity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private Handler mHandler;
    private SharedPreferences mSharedPrefs = null;
    private StateWatcher mWatcher = null;
    private TextView mMessage;
    /**
     * Wall-clock end of the running countdown, or 0 when none is running; refreshStatus, onStart
     * and the screen receiver all test it against 0.
     */
    private long mCountdownEnd;
    /**
     * Time at which stopCountdown last ended a running countdown; the cancel button resets it to 0
     * so that a user cancel never arms the screen-off install.
     */
    private long mCountdownStopTime;
    /**
     * URL captured when the countdown starts; each tick compares it with the stored URL.
     */
    private String mCountdownUrl = null;
    /**
     * Last battery state handled by refreshStatus, used to skip unforced refreshes when the state
     * is unchanged.
     */
    private int mLastBatteryState;
    private boolean mButtonClicked;

    private void startUpdate() {
        // finish() only requests closing, so the preference write and service start below still
        // run.
        finish();
        mSharedPrefs.edit()
                .putBoolean("install_approved", true)
                .apply();
        sIsDialogUp = false;
        startService(new Intent(this, SystemUpdateService.class));
    }

    // Whether the install dialog is currently showing.
    static volatile boolean sIsDialogUp = false;

    // If the screen turns off during the countdown, or within a second of it being
    // stopped, kick off the update.
    private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        // onStop calls stopCountdown, which zeroes mCountdownEnd but records mCountdownStopTime.
        // The one-second window therefore still installs when the screen-off broadcast arrives
        // just after the activity stopped.
        public void onReceive(Context context, Intent intent) {
            if (mCountdownEnd > 0 ||
                    System.currentTimeMillis() - mCountdownStopTime < 1000) {
                Log.d("SystemUpdateInstallDialog",
                      "screen turned off during countdown; installing immediately");
                EventLog.writeEvent(201002,
                                    "dialog-countdown-screen-off-install");
                startUpdate();
            }
        }
    };

    private View.OnClickListener mDefaultListener = new View.OnClickListener() {
        public void onClick(View view) {
            mButtonClicked = true;
            Log.i("SystemUpdateInstallDialog", "OTA update accepted by user!");
            EventLog.writeEvent(201002, "install-now");
            startCountdown();
        }
    };

    /**
     * Guards mDialogTimeoutAction so the timeout is posted at most once and a run after
     * stopDialogTimeout does nothing.
     */
    private boolean mDialogTimeoutPending = false;

    /**
     * When the idle timeout expires, this starts the countdown, so an unanswered dialog moves on
     * to installing.
     */
    private Runnable mDialogTimeoutAction = new Runnable() {
        public void run() {
            if (mDialogTimeoutPending) {
                Log.i("SystemUpdateInstallDialog",
                        "Install dialog timed out!");
                mDialogTimeoutPending = false;
                EventLog.writeEvent(201002,
                        "install-dialog-timeout");
                startCountdown();
            }
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mHandler = new Handler();
        mSharedPrefs = getSharedPreferences("update", MODE_PRIVATE);

        setContentView(R.layout.system_update_install_dialog);

        mMessage = (TextView) findViewById(R.id.message);
        setDefaultMessage();
        mButtonClicked = false;

        // StateWatcher calls this unforced refresh, which redraws only when the battery state
        // differs from mLastBatteryState.
        mWatcher = new StateWatcher(this, new Runnable() {
            public void run() {
                refreshStatus(false);
            }
        });

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenReceiver, filter);

        findViewById(R.id.now).setOnClickListener(mDefaultListener);
        findViewById(R.id.later).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mButtonClicked = true;
                Log.i("SystemUpdateInstallDialog", "OTA update dismissed by user");
                EventLog.writeEvent(201002, "install-later");
                reschedule(true);
                finish();
            }
        });
        findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mButtonClicked = true;
                EventLog.writeEvent(201002, "more-info");
                startActivity(new Intent(SystemUpdateInstallDialog.this,
                        SystemUpdateActivity.class));
                reschedule(false);
                finish();
            }
        });

        // The restored dialog starts with a stop time of 0, so a screen-off cannot install unless
        // the restored countdown is still running.
        if (icicle != null) {
            mCountdownEnd = icicle.getLong("countdown_end");
            mCountdownStopTime = 0;
            mCountdownUrl = icicle.getString("countdown_url");
        } else {
            mCountdownEnd = 0;
            mCountdownStopTime = 0;
            mCountdownUrl = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mScreenReceiver);
    }

    private void startCountdown() {
        // Stop the idle timeout and request a checkin before counting down.
        stopDialogTimeout();
        sendBroadcast(new Intent("android.server.checkin.CHECKIN"));
        // Subtract one millisecond so whole-second checks stay away from second boundaries.
        mCountdownEnd = System.currentTimeMillis() + 1000 * 10 - 1;
        // Capturing the URL here lets updateCountdownMessage abort if the stored URL changes
        // before the countdown ends.
        mCountdownUrl = mSharedPrefs.getString("url", null);
        resumeCountdown();
    }

    /**
     * Turns Now into a cancel button, hides Later and More info, and starts the ticks; onStart
     * also calls it to continue a countdown restored from the bundle.
     */
    private void resumeCountdown() {
        Button nowButton = (Button) findViewById(R.id.now);
        nowButton.setText(R.string.system_update_countdown_cancel_button);

        nowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("SystemUpdateInstallDialog", "OTA update install cancelled by user");
                stopCountdown();
                // Disable the screen-off install trigger.
                mCountdownStopTime = 0;
                // Cancelling re-arms the idle timeout, and the forced refresh redraws the
                // battery-dependent message and the Now button's enabled state.
                startDialogTimeout();
                refreshStatus(true);
            }
        });

        findViewById(R.id.later).setVisibility(View.GONE);
        findViewById(R.id.info).setVisibility(View.GONE);
        updateCountdownMessage(mCountdownEnd);
    }

    /**
     * onStop calls this on every stop. With no countdown running it logs nothing and keeps the old
     * stop time, but it still restores Now's label, listener and the hidden buttons.
     */
    private void stopCountdown() {
        if (mCountdownEnd != 0) {
            EventLog.writeEvent(201002,
                                "install-countdown-cancel");
            mCountdownEnd = 0;
            mCountdownStopTime = System.currentTimeMillis();
        }
        Button nowButton = (Button) findViewById(R.id.now);
        nowButton.setText(R.string.system_update_install_dialog_now_button);
        nowButton.setOnClickListener(mDefaultListener);

        findViewById(R.id.later).setVisibility(View.VISIBLE);
        findViewById(R.id.info).setVisibility(View.VISIBLE);
        mCountdownUrl = null;
    }

    private void updateCountdownMessage(final long endTime) {
        // Ticks posted for an earlier countdown carry a different end time, or find 0 after a
        // cancel, so they stop without posting again.
        if (endTime == mCountdownEnd) {
            // Abort if the download URL changes while the dialog is up.
            String url = mSharedPrefs.getString("url", null);
            if (url == null || !url.equals(mCountdownUrl)) {
                Log.w("SystemUpdateInstallDialog",
                        "URL changed during countdown; aborting");
                stopCountdown();
                refreshStatus(true);
            } else {
                long now = System.currentTimeMillis();
                if (now >= mCountdownEnd) {
                    startUpdate();
                } else {
                    // Round the remaining time up to whole seconds.
                    int secondsRemaining = (int) ((mCountdownEnd - now) / 1000) + 1;
                    mMessage.setText(getResources().getQuantityString(
                            R.plurals.system_update_countdown_message, secondsRemaining,
                            secondsRemaining));
                    // Determine the time remaining until the boundary between the remaining
                    // count and one less than that.
                    int howLongUntilUpdateDisplay = (int) (mCountdownEnd -
                            (secondsRemaining - 1) * 1000 - now);
                    mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateCountdownMessage(endTime);
                            }
                        }, howLongUntilUpdateDisplay);
                }
            }
        }
    }

    /**
     * Same scheme as the download prompt but under next_dialog, and only while status is 4; e.g.
     * 1800 s stores now + 1,798,000 ms, and a future stored time leaves it unchanged.
     */
    private void reschedule(boolean debit) {
        long nextDialog = mSharedPrefs.getLong("next_dialog", 0);
        long now = System.currentTimeMillis();

        if (nextDialog > now) {
            // Already rescheduled.
            return;
        }

        // If the current state has changed to something else, don't reschedule a retry.
        int status = mSharedPrefs.getInt("status", -1);
        if (status != 4) {
            return;
        }

        int timeInSec = Gservices.getInt(getContentResolver(),
                "update_install_reschedule_sec",
                1800);
        long nextTime = now + (1000L * timeInSec);

        // Store a new next dialog time, two seconds early, and optionally start the service.
        mSharedPrefs.edit()
                .putLong("next_dialog", nextTime - 2000L)
                .apply();

        if (debit) {
            startService(new Intent(this, SystemUpdateService.class));
        }
    }

    private void startDialogTimeout() {
        // Only start a timeout if it hasn't already been started.
        if (!mDialogTimeoutPending) {
            // The default −1 means no idle timeout unless Gservices supplies a value of 0 or more;
            // 0 posts the action to run immediately.
            int timeoutInSec = Gservices.getInt(getContentResolver(),
                    "update_install_dialog_timeout_sec",
                    -1);
            if (timeoutInSec >= 0) {
                Log.i("SystemUpdateInstallDialog", "Install dialog will timeout in " +
                        timeoutInSec + " seconds.");
                mHandler.postDelayed(mDialogTimeoutAction, 1000L * timeoutInSec);
                mDialogTimeoutPending = true;
            }
        }
    }

    private void stopDialogTimeout() {
        if (mDialogTimeoutPending) {
            mDialogTimeoutPending = false;
            mHandler.removeCallbacks(mDialogTimeoutAction);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mWatcher.start();
        // onNewIntent may finish the activity, so every later step is skipped in that case.
        onNewIntent(getIntent());

        if (!isFinishing()) {
            mSharedPrefs.registerOnSharedPreferenceChangeListener(this);

            sIsDialogUp = true;
            SystemUpdateService.cancelNotifications(this);
            // The forced refresh records the current battery state; if a countdown was restored,
            // it returns early and resumeCountdown then sets the message.
            refreshStatus(true);

            // If the activity is restarted with an ongoing countdown, resume it.
            if (mCountdownEnd > 0) {
                EventLog.writeEvent(201002,
                                    "install-countdown-resume");
                resumeCountdown();
            }

            // If there's an ongoing phone call, postpone the prompt.
            TelephonyManager telephony =
                ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            int state = telephony.getCallState();
            // A non-idle call state postpones the prompt even if a countdown was just resumed.
            if (state != TelephonyManager.CALL_STATE_IDLE) {
                Log.i("SystemUpdateInstallDialog",
                        "OTA update prompt postponed by phone call");
                EventLog.writeEvent(201002,
                                    "install-countdown-stop-phone");
                reschedule(true);
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isFinishing()) {
            // The idle timeout runs only while the dialog is resumed, and onPause cancels it.
            startDialogTimeout();
        }
    }

    @Override
    public void onPause() {
        stopDialogTimeout();
        super.onPause();
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();

        if (!mButtonClicked) {
            EventLog.writeEvent(201002, "user-leave");
        }
    }

    // Preserve the countdown end time and URL so they can be restored when the activity
    // is recreated.
    @Override
    protected void onSaveInstanceState (Bundle out) {
        super.onSaveInstanceState(out);
        out.putLong("countdown_end", mCountdownEnd);
        out.putString("countdown_url", mCountdownUrl);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping always ends a running countdown, which records the stop time for the screen-off
        // receiver. The later reschedule(true) stores a next prompt only if status is still 4 and
        // no future time is stored.
        stopCountdown();
        mWatcher.stop();
        sIsDialogUp = false;

        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);

        reschedule(true);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);

        int newStatus = mSharedPrefs.getInt("status", -1);
        // The install prompt applies only while status is 4; any other value, including the
        // missing default −1, closes it.
        if (newStatus != 4) {
            finish();
            return;
        }

        // If the system update activity is up, reschedule this dialog and close.
        if (SystemUpdateActivity.sIsActivityUp) {
            reschedule(true);
            finish();
        }
    }

    public void onSharedPreferenceChanged(
            SharedPreferences sharedPrefs, final String key) {
        // Only status changes matter here, and runOnUiThread moves the redraw onto the main thread
        // whichever thread delivers the change.
        if ("status".equals(key)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    refreshStatus(false);
                }
            });
        }
    }

    private void refreshStatus(boolean force) {
        int batteryState = mWatcher.getBatteryState();

        // Avoid unnecessary refresh.
        if (!force && batteryState == mLastBatteryState) {
            return;
        }
        mLastBatteryState = batteryState;

        // Battery changes don't affect a running countdown.
        if (mCountdownEnd > 0) {
            return;
        }

        // No stored next_dialog time counts as the first showing, which decides whether a low
        // battery blocks Now or closes the dialog.
        boolean firstTime = mSharedPrefs.getLong("next_dialog", 0) == 0;
        switch (batteryState) {
          // A Gservices update_dialog_message overrides the default text; this state is the only
          // one that enables Now.
          case 0:
            CharSequence message = Gservices.getString(getContentResolver(),
                    "update_dialog_message");
            if (message == null) {
              setDefaultMessage();
            } else {
              mMessage.setText(message);
            }

            findViewById(R.id.now).setEnabled(true);

            break;

          // On a first showing this state shows the charging text with Now disabled; on a repeat
          // showing it reschedules and closes.
          case 1:
            if (firstTime) {
              mMessage.setText(R.string.system_update_install_dialog_battery_low_charging_message);
              findViewById(R.id.now).setEnabled(false);
            } else {
              Log.v("SystemUpdateInstallDialog", "battery too low; skipping");
              reschedule(true);
              finish();
              break;
            }

            break;

          // Same first-showing and repeat rule as the previous case, but with the plain
          // low-battery text; any state value without a case leaves the dialog unchanged.
          case 2:
            if (firstTime) {
              mMessage.setText(R.string.system_update_install_dialog_battery_low_message);
              findViewById(R.id.now).setEnabled(false);
            } else {
              Log.v("SystemUpdateInstallDialog", "battery too low; skipping");
              reschedule(true);
              finish();
              break;
            }

            break;
        }
    }

    /**
     * Looks up isVoiceCapable by reflection. If anything in the lookup or call throws, the device
     * counts as voice capable whenever its phone type is not PHONE_TYPE_NONE.
     */
    private void setDefaultMessage() {
      boolean isVoiceCapable;
      TelephonyManager telephony =
          ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
      try {
        Method m = telephony.getClass().getMethod("isVoiceCapable");
        isVoiceCapable = (Boolean) m.invoke(telephony);
      } catch (Throwable t) {
        isVoiceCapable = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
      }

      mMessage.setText(isVoiceCapable ? R.string.system_update_install_dialog_message_phone
                       : R.string.system_update_install_dialog_message_nonphone);
    }
}
