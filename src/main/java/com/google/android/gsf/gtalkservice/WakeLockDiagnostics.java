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
        // elapsedRealtime is wall-clock time since boot, not CPU time of the calling thread. The
        // calls may run on different threads.
        mLastWakeLockAcquiredTs = SystemClock.elapsedRealtime(); 
    }

    public long timeElapsedSinceWakelockAcquired() {
        long elapsed = SystemClock.elapsedRealtime() - mLastWakeLockAcquiredTs;
        long limit = 500L; // ms
        // Over 500 ms of real time, a HELD_WAKELOCK event is logged.
        if (elapsed > limit) {
            LogTag.logEvent(LogTag.HELD_WAKELOCK);
            Log.d("GTalkService/wake", "held wakelock(tag=" + mTag + ") for "
                    + elapsed + " ms.");
        }
        return elapsed;
    }
    
}
