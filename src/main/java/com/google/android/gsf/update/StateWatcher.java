/*
 * Tracks battery level, charging state and network roaming from broadcasts, and runs a callback
 * when the derived battery state or the roaming flag changes. start registers for battery,
 * connectivity and Gservices-changed broadcasts, and stop unregisters, so the two calls must be
 * paired. Every broadcast recomputes the battery state from the last battery values and the
 * current Gservices thresholds, so a settings change alone can alter it. Roaming is rechecked only
 * on connectivity broadcasts. getBatteryState and isNetworkRoaming return the cached results.
 */
package com.google.android.gsf.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gsf.Gservices;

/**
 * Monitors battery state and network connectivity.
 */
public class StateWatcher extends BroadcastReceiver {
    private final Runnable mOnChange;
    private final Context mContext;
    /**
     * Holds 0, 1 or 2 as described above getBatteryState.
     */
    private int mBatteryState = 0;
    private boolean mRoaming = false;

    // latest received battery status
    private int mLastLevel = 100;
    private boolean mLastCharging = false;

    public StateWatcher(Context context, Runnable onChange) {
        mContext = context;
        mOnChange = onChange;
    }

    public void start() {
        // listen for battery and network state changes
        IntentFilter filter = new IntentFilter();
        // Thresholds may have changed, so this broadcast triggers the same re-evaluation of the
        // battery state.
        filter.addAction("com.google.gservices.intent.action.GSERVICES_CHANGED");
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);   // update battery info
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);   // update roaming info
        mContext.registerReceiver(this, filter);
    }

    public void stop() {
        mContext.unregisterReceiver(this);
    }

    /* possible battery state:
     * 0 OK
     * 1 battery too low while charging
     * 2 battery too low and not charging
     */
    public int getBatteryState() {
        return mBatteryState;
    }

    public boolean isNetworkRoaming() {
        return mRoaming;
    }

    private int getMinBatteryChargingThreshold() {
        // onReceive compares this value (default 40) with the level when the device is not
        // charging.
        return Gservices.getInt(mContext.getContentResolver(),
            "update_battery_threshold", 40);
    }

    private int getMinBatteryThreshold() {
        // onReceive compares this value (default 20) with the level while charging.
        return Gservices.getInt(mContext.getContentResolver(),
            "update_min_battery_threshold", 20);
    }

    /**
     * @see android.content.BroadcastReceiver#onReceive
     */
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean changed = false;
        int oldBatteryState = mBatteryState;

        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            // A missing level becomes -1, which is below any positive threshold.
            mLastLevel = intent.getIntExtra("level", -1);
            mLastCharging = (intent.getIntExtra("plugged", 0) != 0);
        }

        int newBatteryState = 0;
        // With the defaults, charging at 15 gives 1, unplugged at 35 gives 2, and unplugged at 50
        // or charging at 25 gives 0.
        if (mLastCharging) {
            if (mLastLevel < getMinBatteryThreshold()) {
                newBatteryState = 1;
            }
        } else if (mLastLevel < getMinBatteryChargingThreshold()) {
            newBatteryState = 2;
        }

        if (newBatteryState != oldBatteryState) {
            mBatteryState = newBatteryState;
            changed = true;
        }

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            boolean oldRoaming = mRoaming;
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                Log.w("StateWatcher", "couldn't get connectivity manager");
            } else {
                // Cleared first, so having no active network counts as not roaming; if the manager
                // is unavailable, the old value is kept.
                mRoaming = false;
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    if (activeNetwork.isRoaming()) {
                        mRoaming = true;
                    }
                }
            }

            if (mRoaming != oldRoaming) {
                changed = true;
            }
        }

        // The callback runs once, even when both the battery state and roaming changed.
        if (changed) {
            mOnChange.run();
        }
    }
}
