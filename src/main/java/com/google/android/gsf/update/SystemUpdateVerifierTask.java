/*
 * Verifies a downloaded system update package off the main thread with
 * RecoverySystem.verifyPackage, keeping the device awake while it runs. The verifier's progress
 * callbacks go through publishProgress to the UI thread and are saved in shared preferences under
 * "verify_progress". The result is stored under "verified", then SystemUpdateService is started. A
 * partial wake lock taken in the constructor is released in onPostExecute or onCancelled, while a
 * second lock covers only the verification call.
 */
package com.google.android.gsf.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.Process;
import android.os.RecoverySystem;
import android.os.SystemClock;
import android.util.Slog;

import java.io.File;

public class SystemUpdateVerifierTask
        extends AsyncTask<Void, Integer, Boolean>
        implements RecoverySystem.ProgressListener  {
    private static final String TAG = "SystemUpdateVerifierTask";
    private final Context mContext;
    private final PowerManager.WakeLock mWakeLock;
    private final File mFile;
    private final SharedPreferences mSharedPrefs;
    private final long mStartedRealtime;

    private boolean mCancelled;

    public SystemUpdateVerifierTask(
            Context ctx, File f, SharedPreferences sp) {
        mContext = ctx;
        mFile = f;
        mSharedPrefs = sp;
        mStartedRealtime = SystemClock.elapsedRealtime();
        mCancelled = false;

        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // With reference counting off, one release frees the lock however many times it was
        // acquired.
        mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire();
    }

    @Override
    public Boolean doInBackground(Void... unused) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "UpdateVerifier");
        wakeLock.acquire();
        try {
            // Passing this as the listener routes verification progress into onProgress on the
            // background thread.
            RecoverySystem.verifyPackage(mFile, SystemUpdateVerifierTask.this, null);
        } catch (Exception e) {
            Slog.e(TAG, "verification of " + mFile + " failed: " + e);
            // Any exception, whether a bad signature or a read error, deletes the file and reports
            // false.
            mFile.delete();
            return false;
        } finally {
            wakeLock.release();
        }
        Slog.i(TAG, "verification of " + mFile + " succeeded");
        return true;
    }

    @Override public void onProgress(int progress) {
        publishProgress(progress);
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        // Once cancelled, late updates are dropped so the stored percentage stops changing.
        if (mCancelled) return;

        int percent = values[0];
        mSharedPrefs.edit().putInt("verify_progress", percent).apply();
    }

    @Override
    public void onPostExecute(Boolean success) {
        mSharedPrefs.edit().putBoolean("verified", success).apply();

        Intent i = new Intent(mContext, SystemUpdateService.class);
        mContext.startService(i);

        // The isHeld check means the lock is released at most once.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    @Override public void onCancelled() {
        mCancelled = true;

        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
