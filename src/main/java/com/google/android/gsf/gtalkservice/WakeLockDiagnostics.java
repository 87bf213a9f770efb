package com.google.android.gsf.gtalkservice;

import android.os.SystemClock;
import android.util.Log;

public class WakeLockDiagnostics {

    private String mTag;

    // holding a wakelock for long time may be a sign of problems
    private long mLastWakeLockAcquiredTs;
 
    public WakeLockDiagnostics(String tag) {
        mTag = tag;
    }
    
    public void wakeLockAcquired() {
        // currentThreadTimeMillis is CPU time of the calling thread, not wall-clock time. Both
        // calls must run on the same thread.
        mLastWakeLockAcquiredTs = SystemClock.currentThreadTimeMillis(); 
    }

    public long timeElapsedSinceWakelockAcquired() {
        long elapsed = SystemClock.currentThreadTimeMillis() - mLastWakeLockAcquiredTs;
        long limit = 500L; // ms
        // Over 500 ms of this thread time, a HELD_WAKELOCK event is logged.
        if (elapsed > limit) {
            LogTag.logEvent(LogTag.HELD_WAKELOCK);
            Log.d("GTalkService/wake", "held wakelock(tag=" + mTag + ") for "
                    + elapsed + " ms.");
        }
        return elapsed;
    }
    
}
