package com.google.android.gsf.update;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

/**
 * The system update screen on a TV (SystemUpdateActivity hands over to it when the TV launcher is
 * installed). It shows the OtaPanoSetup* fragment for the service's status and drives it: download
 * and verify progress, the countdown before the install, and the choices after a failure.
 */
public class SystemUpdatePanoActivity extends Activity implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        OtaPanoSetupUnableToDownload.OnCorrectionActionListener {

    private final Handler mHandler = new Handler();
    private SharedPreferences mSharedPrefs;
    private Fragment mFragment;
    private int mSeconds;

    /** Counts the ready screen down one second at a time, then approves the install. */
    private final Runnable mCountdown = new Runnable() {
        public void run() {
            if (--mSeconds > 0) {
                ((OtaPanoSetupUpdateReady) mFragment).setSeconds(mSeconds);
                mHandler.postDelayed(this, 1000);
            } else {
                mSharedPrefs.edit().putBoolean("install_approved", true).commit();
                startService(new Intent(SystemUpdatePanoActivity.this, SystemUpdateService.class));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPrefs = getSharedPreferences("update", MODE_PRIVATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
        refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        // A countdown stops with the screen and starts afresh when it is shown again.
        mHandler.removeCallbacks(mCountdown);
        mFragment = null;
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        if ("status".equals(key) || "download_progress".equals(key)
                || "verify_progress".equals(key)) {
            refresh();
        }
    }

    private void refresh() {
        int status = mSharedPrefs.getInt("status", 0);
        switch (status) {
            case 1:
                // The TV screen has no download button: opening it approves the download.
                startDownload();
                // fall through
            case 2:
                if (!(mFragment instanceof OtaPanoSetupDownloading)) {
                    show(new OtaPanoSetupDownloading());
                }
                ((OtaPanoSetupDownloading) mFragment).setProgress(
                        mSharedPrefs.getInt("download_progress", 0));
                break;
            case 3:
                if (!(mFragment instanceof OtaPanoSetupVerifying)) {
                    show(new OtaPanoSetupVerifying());
                }
                ((OtaPanoSetupVerifying) mFragment).setProgress(
                        mSharedPrefs.getInt("verify_progress", 0));
                break;
            case 4:
                if (!(mFragment instanceof OtaPanoSetupUpdateReady)) {
                    show(new OtaPanoSetupUpdateReady());
                    mSeconds = 10;
                    ((OtaPanoSetupUpdateReady) mFragment).setSeconds(mSeconds);
                    mHandler.postDelayed(mCountdown, 1000);
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                if (!(mFragment instanceof OtaPanoSetupUnableToDownload)) {
                    show(OtaPanoSetupUnableToDownload.createInstance(this));
                }
                break;
            default:
                // 0: no update; 5: the device is restarting to install.
                finish();
        }
    }

    private void show(Fragment fragment) {
        mHandler.removeCallbacks(mCountdown);
        mFragment = fragment;
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    private void startDownload() {
        mSharedPrefs.edit().putBoolean("download_approved", true).apply();
        startService(new Intent(this, SystemUpdateService.class).putExtra("download_now", true));
    }

    /** 9: try again; 10: network settings. */
    public void onCorrectionAction(int action) {
        if (action == 9) {
            startDownload();
        } else if (action == 10) {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }
}
