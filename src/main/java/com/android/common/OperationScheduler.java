package com.android.common;

import android.content.SharedPreferences;

import java.util.Date;

import org.apache.http.client.utils.DateUtils;

/**
 * Decides when an operation that repeats and is retried on errors is next due. Its state lives in
 * the given SharedPreferences only, so any number of instances over the same preferences agree.
 * A trigger (or the periodic interval after the last success) makes the operation due; the
 * backoff after errors, a moratorium and the minimum time after a success are lower bounds that
 * no trigger overrides.
 */
public class OperationScheduler {
    /** How the due time is worked out. All times are in milliseconds; 0 turns a rule off. */
    public static class Options {
        /** Backoff after errors: fixed + incremental * errors + exponential * 2^(errors-1). */
        public long backoffFixedMillis = 0;
        public long backoffIncrementalMillis = 0;
        public long backoffExponentialMillis = 0;
        /** A trigger is not due sooner than this after the last success. */
        public long minTriggerMillis = 0;
        /** The operation is due this long after the last success; this also caps the backoff. */
        public long periodicIntervalMillis = 0;

        @Override
        public String toString() {
            return "OperationScheduler.Options[backoff=" + backoffFixedMillis + "+"
                    + backoffIncrementalMillis + "+" + backoffExponentialMillis + " minTrigger="
                    + minTriggerMillis + " period=" + periodicIntervalMillis + "]";
        }
    }

    private static final String PREFIX = "OperationScheduler_";
    private static final String ENABLED_STATE = PREFIX + "enabledState";
    private static final String TRIGGER_TIME = PREFIX + "triggerTimeMillis";
    private static final String MORATORIUM_TIME = PREFIX + "moratoriumTimeMillis";
    private static final String ERROR_COUNT = PREFIX + "errorCount";
    private static final String LAST_ERROR_TIME = PREFIX + "lastErrorTimeMillis";
    private static final String LAST_SUCCESS_TIME = PREFIX + "lastSuccessTimeMillis";

    private final SharedPreferences mStorage;

    public OperationScheduler(SharedPreferences storage) {
        mStorage = storage;
    }

    /** The time the operation is next due, or Long.MAX_VALUE when disabled or never due. */
    public long getNextTimeMillis(Options options) {
        if (!mStorage.getBoolean(ENABLED_STATE, true)) {
            return Long.MAX_VALUE;
        }
        long lastSuccess = getLastSuccessTimeMillis();
        long next = mStorage.getLong(TRIGGER_TIME, Long.MAX_VALUE);
        if (next != Long.MAX_VALUE) {
            next = Math.max(next, lastSuccess + options.minTriggerMillis);
        }
        if (options.periodicIntervalMillis > 0) {
            next = Math.min(next, lastSuccess + options.periodicIntervalMillis);
        }
        next = Math.max(next, mStorage.getLong(MORATORIUM_TIME, 0));
        int errors = mStorage.getInt(ERROR_COUNT, 0);
        if (errors > 0) {
            long backoff = options.backoffFixedMillis + options.backoffIncrementalMillis * errors
                    + (options.backoffExponentialMillis << Math.min(errors - 1, 30));
            if (options.periodicIntervalMillis > 0) {
                backoff = Math.min(backoff, options.periodicIntervalMillis);
            }
            next = Math.max(next, mStorage.getLong(LAST_ERROR_TIME, 0) + backoff);
        }
        return next;
    }

    public long getLastSuccessTimeMillis() {
        return mStorage.getLong(LAST_SUCCESS_TIME, 0);
    }

    public void setEnabledState(boolean enabled) {
        mStorage.edit().putBoolean(ENABLED_STATE, enabled).apply();
    }

    public void setTriggerTimeMillis(long millis) {
        mStorage.edit().putLong(TRIGGER_TIME, millis).apply();
    }

    public void setMoratoriumTimeMillis(long millis) {
        mStorage.edit().putLong(MORATORIUM_TIME, millis).apply();
    }

    /** Sets the moratorium from an HTTP Retry-After value: seconds, or a date. */
    public boolean setMoratoriumTimeHttp(String retryAfter) {
        try {
            setMoratoriumTimeMillis(
                    System.currentTimeMillis() + 1000 * Long.parseLong(retryAfter.trim()));
            return true;
        } catch (NumberFormatException e) {
            Date date = DateUtils.parseDate(retryAfter.trim());
            if (date == null) {
                return false;
            }
            setMoratoriumTimeMillis(date.getTime());
            return true;
        }
    }

    public void resetTransientError() {
        mStorage.edit().remove(ERROR_COUNT).apply();
    }

    public void onTransientError() {
        mStorage.edit().putInt(ERROR_COUNT, mStorage.getInt(ERROR_COUNT, 0) + 1)
                .putLong(LAST_ERROR_TIME, System.currentTimeMillis()).apply();
    }

    /** Records the success, and clears the errors and the trigger it answered. */
    public void onSuccess() {
        mStorage.edit().putLong(LAST_SUCCESS_TIME, System.currentTimeMillis())
                .remove(ERROR_COUNT).remove(TRIGGER_TIME).apply();
    }

    @Override
    public String toString() {
        return "OperationScheduler[enabled=" + mStorage.getBoolean(ENABLED_STATE, true)
                + " trigger=" + mStorage.getLong(TRIGGER_TIME, Long.MAX_VALUE)
                + " moratorium=" + mStorage.getLong(MORATORIUM_TIME, 0)
                + " errors=" + mStorage.getInt(ERROR_COUNT, 0)
                + " lastError=" + mStorage.getLong(LAST_ERROR_TIME, 0)
                + " lastSuccess=" + getLastSuccessTimeMillis() + "]";
    }
}
