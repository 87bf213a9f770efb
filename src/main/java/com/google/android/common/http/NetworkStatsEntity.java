/*
 * Wraps a response entity so that closing its content stream writes one event-log entry for the
 * request. The caller supplies the uid's traffic counters and the times taken before the request;
 * the values are compared with the current ones only when the stream is closed.
 */
package com.google.android.common.http;

import android.net.TrafficStats;
import android.os.SystemClock;
import android.util.EventLog;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps a response entity; when its content is closed, logs the uid's traffic and the request's
 * timings to the event log.
 */
public class NetworkStatsEntity extends HttpEntityWrapper {
    /**
     * Event tag written with, in order: user agent, response latency, processing time, bytes sent
     * and bytes received.
     */
    private static final int HTTP_STATS_EVENT = 52001;

    private final String mUa;
    private final int mUid;
    /**
     * Counters are per uid, so the deltas count all of the uid's traffic in the interval, not only
     * this request.
     */
    private final long mStartTx;
    private final long mStartRx;
    private final long mResponseLatency;
    private final long mProcessingStartTime;

    public NetworkStatsEntity(HttpEntity orig, String ua, int uid, long startTx, long startRx,
            long responseLatency, long processingStartTime) {
        super(orig);
        mUa = ua;
        mUid = uid;
        mStartTx = startTx;
        mStartRx = startRx;
        mResponseLatency = responseLatency;
        mProcessingStartTime = processingStartTime;
    }

    @Override
    public InputStream getContent() throws IOException {
        // Each call wraps a fresh stream, and each close of any of them logs again.
        return new FilterInputStream(super.getContent()) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    // In finally, so the event is logged even when close throws; the start time
                    // must come from elapsedRealtime too.
                    long processingTime = SystemClock.elapsedRealtime() - mProcessingStartTime;
                    long tx = TrafficStats.getUidTxBytes(mUid) - mStartTx;
                    // E.g. a start count of 1000 bytes and a current count of 1500 logs 500.
                    long rx = TrafficStats.getUidRxBytes(mUid) - mStartRx;
                    EventLog.writeEvent(HTTP_STATS_EVENT, mUa, mResponseLatency, processingTime,
                            tx, rx);
                }
            }
        };
    }
}
