/*
 * Prompts the user to download an available system update and records the answer in the private
 * "update" preferences, which SystemUpdateService also uses. On start, the dialog clears any
 * pending reschedule time. onNewIntent then closes it unless a download is available, the
 * Gservices update_urgency equals 5 and the current URL has no rejected_ flag. Accepting sets
 * download_approved and starts the service with download_now, postponing stores a new
 * download_next_dialog time, and rejecting stores a per-URL rejected_ flag and clears the
 * schedule.
 */
package com.google.android.gsf.update;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.EventLog;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.google.android.gsf.Gservices;
import com.google.android.gsf.R;

public class SystemUpdateDownloadDialog extends Activity {
    private SharedPreferences mSharedPrefs;
    /**
     * Each button handler sets this flag, so onUserLeaveHint logs user-leave-download only when no
     * button was pressed.
     */
    private boolean mButtonClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSharedPrefs = getSharedPreferences("update", MODE_PRIVATE);
        mButtonClicked = false;

        // Show the dialog.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.system_update_download_dialog);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                R.drawable.ic_dialog_system_update);

        // Set up the click handlers for the buttons.
        findViewById(R.id.download_now).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mButtonClicked = true;
                Log.i("SystemUpdateDownloadDialog", "OTA download accepted by user");
                EventLog.writeEvent(201002,
                        "download-now");

                // Clear out any previous rejections of the current URL.
                String url = mSharedPrefs.getString("url", "");
                // With no stored URL, the default "" makes the key plain "rejected_", which is the
                // same key onNewIntent builds in that case, so any old flag under it is cleared.
                String rejectedKey = "rejected_" + url;
                mSharedPrefs.edit()
                        .putBoolean("download_approved", true)
                        .remove(rejectedKey)
                        .commit();

                // commit() has already written the approval synchronously before the service is
                // started with download_now set to true.
                Intent service = new Intent(SystemUpdateDownloadDialog.this,
                        SystemUpdateService.class)
                                .putExtra("download_now", true);
                startService(service);

                finish();
            }
        });
        findViewById(R.id.download_later).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mButtonClicked = true;
                Log.i("SystemUpdateDownloadDialog", "OTA download postponed by user");
                EventLog.writeEvent(201002,
                        "download-later");
                reschedule(true);
                finish();
            }
        });
        findViewById(R.id.download_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mButtonClicked = true;
                Log.i("SystemUpdateDownloadDialog", "OTA download rejected by user");
                EventLog.writeEvent(201002,
                        "download-reject");

                // When a rejection occurs, store the current URL in a preference to remember
                // not to show the dialog again for this URL.
                String url = mSharedPrefs.getString("url", null);
                // The null default means nothing is recorded when no URL is stored; the accept
                // path uses "" instead.
                if (url != null) {
                    String rejectedKey = "rejected_" + url;
                    mSharedPrefs.edit()
                            .putBoolean(rejectedKey, true)
                            .commit();
                }
                deschedule();
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Clear any scheduled download dialog, since this one is showing.
        deschedule();

        // onNewIntent may finish the activity, and the isFinishing check leaves notifications in
        // place when the dialog closes straight away.
        onNewIntent(getIntent());

        if (!isFinishing()) {
            SystemUpdateService.cancelNotifications(this);
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);

        int newStatus = mSharedPrefs.getInt("status", -1);
        int urgency = Gservices.getInt(getContentResolver(), "update_urgency",
                3);
        String url = mSharedPrefs.getString("url", "");
        String rejectedKey = "rejected_" + url;

        // Any one of these closes the dialog: status no longer reports a download, urgency is not
        // 5 (the default 3 also fails), or the user already rejected this URL.
        if (!SystemUpdateService.isDownloadAvailable(newStatus)
                || urgency != 5
                || mSharedPrefs.getBoolean(rejectedKey, false)) {
            finish();
            return;
        }

        // If the system update activity is up, reschedule this dialog and close.
        if (SystemUpdateActivity.sIsActivityUp) {
            // While SystemUpdateActivity reports itself up, the prompt is pushed back by the
            // reschedule interval instead of being shown on top of it.
            reschedule(true);
            finish();
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();

        if (!mButtonClicked) {
            EventLog.writeEvent(201002,
                    "user-leave-download");
        }
    }

    /**
     * Stores download_next_dialog as now plus update_install_reschedule_sec minus 2 s; with the
     * default 1800 s, the stored time is now + 1,798,000 ms. Nothing is written while a future
     * time is already stored or once status stops reporting a download. debit additionally starts
     * SystemUpdateService.
     */
    private void reschedule(boolean debit) {
        long nextDialog = mSharedPrefs.getLong("download_next_dialog", 0);
        long now = System.currentTimeMillis();

        if (nextDialog > now) {
            // Already rescheduled.
            return;
        }

        // If the current state has changed to something else, don't reschedule a retry.
        int status = mSharedPrefs.getInt("status", -1);
        if (!SystemUpdateService.isDownloadAvailable(status)) {
            return;
        }

        int timeInSec = Gservices.getInt(getContentResolver(),
                "update_install_reschedule_sec",
                1800);
        long nextTime = now + (1000L * timeInSec);

        // Store a new next dialog time, two seconds early, and optionally start the service.
        mSharedPrefs.edit()
                .putLong("download_next_dialog", nextTime - 2000L)
                .apply();

        if (debit) {
            startService(new Intent(this, SystemUpdateService.class));
        }
    }

    /**
     * commit() writes synchronously, so the cleared time is on disk before the dialog carries on.
     */
    private void deschedule() {
        // Clear the scheduled time for the next download dialog.
        mSharedPrefs.edit()
                .remove("download_next_dialog")
                .commit();
    }

}
