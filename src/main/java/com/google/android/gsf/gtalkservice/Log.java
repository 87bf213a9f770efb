/*
 * Wraps android.util.Log so that each message goes to the system log when its level allows, and is
 * also kept in an in-memory ring of the 500 most recent records for dump to print. The static list
 * is shared by all callers and guarded by its own monitor. isLoggable consults the debug switch in
 * LogTag before the system tag level. The sanitizeUsername methods hide account names unless
 * GTalkService debug logging is on.
 */
package com.google.android.gsf.gtalkservice;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.LinkedList;

public class Log {

    /**
     * Holds at most 500 records, oldest first; every access synchronizes on this list.
     */
    private static final LinkedList<LogRecord> sLogList = new LinkedList<LogRecord>();

    /**
     * An immutable snapshot of one message; the level letter is worked out once here so dump need
     * not map priorities.
     */
    private static class LogRecord {
        final int tid;
        final int level;
        final String levelString;
        final long time;
        final String tag;
        final String message;

        LogRecord(int tid, int level, long time, String tag, String message) {
            this.tid = tid;
            this.level = level;
            this.time = time;
            this.tag = tag;
            this.message = message;

            switch (level) {
                case android.util.Log.VERBOSE:
                    levelString = "V";
                    break;
                case android.util.Log.DEBUG:
                    levelString = "D";
                    break;
                case android.util.Log.INFO:
                    levelString = "I";
                    break;
                case android.util.Log.WARN:
                    levelString = "W";
                    break;
                case android.util.Log.ERROR:
                    levelString = "E";
                    break;
                case android.util.Log.ASSERT:
                    levelString = "A";
                    break;
                // Any priority outside the six standard levels prints as "?".
                default:
                    levelString = "?";
                    break;
            }
        }

    }

    public static void v(String tag, String msg) {
        println(android.util.Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        println(android.util.Log.DEBUG, tag, msg);
    }

    /**
     * The stack trace is appended to the message, so the ring keeps message and trace as a single
     * record.
     */
    public static void d(String tag, String msg, Throwable tr) {
        println(android.util.Log.DEBUG, tag,
                msg + "\n" + android.util.Log.getStackTraceString(tr));
    }

    public static void i(String tag, String msg) {
        println(android.util.Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        println(android.util.Log.WARN, tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        println(android.util.Log.WARN, tag,
                msg + "\n" + android.util.Log.getStackTraceString(tr));
    }

    public static void e(String tag, String msg) {
        println(android.util.Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        println(android.util.Log.ERROR, tag,
                msg + "\n" + android.util.Log.getStackTraceString(tr));
    }

    public static void wtf(String tag, String msg) {
        // The ring record gets a "wtf" prefix at ASSERT level, and the system wtf call is made
        // separately afterwards.
        println(android.util.Log.ASSERT, tag, "wtf\n" + msg);
        android.util.Log.wtf(tag, msg);
    }

    public static void println(int priority, String tag, String msg) {
        // INFO and above always reach the system log, and lower levels only when the tag is
        // enabled; the ring records every message whatever its level.
        if (priority >= android.util.Log.INFO || android.util.Log.isLoggable(tag, priority)) {
            android.util.Log.println(priority, tag, msg);
        }

        LogRecord rec = new LogRecord(android.os.Process.myTid(), priority,
                System.currentTimeMillis(), tag, msg);
        synchronized(sLogList) {
            sLogList.add(rec);
            // Trimming after each add keeps the size at 500 once the list is full.
            if (sLogList.size() > 500) {
                sLogList.removeFirst();
            }
        }
    }

    /* Checks if we should log data for the particular TAG and level.
     * Debug and higher levels are also logged when LogTag's debug logs are on.
     */
    public static boolean isLoggable(String tag, int level) {
        boolean retVal = false;

        // When LogTag's switch is off, or for VERBOSE, which sits below DEBUG, the answer falls
        // back to the system tag level.
        if (level >= android.util.Log.DEBUG) {
            retVal = LogTag.getShowDebugLogs();
        }

        if (retVal == false) {
            retVal = android.util.Log.isLoggable(tag, level);
        }

        return retVal;
    }

    public static void dump(PrintWriter pw) {
        // A new formatter is made per call; the pattern has no year.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        // Records keep only the thread id, so the current process id is printed on every line.
        int pid = android.os.Process.myPid();

        synchronized (sLogList) {
            for (LogRecord record : sLogList) {
                pw.println(
                        String.format("%s %5d %5d %s %s: %s",
                                      sdf.format(record.time), pid, record.tid,
                                      record.levelString, record.tag,
                                      record.message));
            }
        }
    }

    // return only the account id if logging level is not debugging
    public static String sanitizeUsername(long accountId, String u) {
        // For account 42 and user "x" this gives "42/x" with debug on and "42" otherwise.
        return android.util.Log.isLoggable("GTalkService", android.util.Log.DEBUG) ?
                accountId + "/" + u : Long.toString(accountId);
    }

    // always return the same string if logging level is not debugging
    public static String sanitizeUsername(String u) {
        // Every name maps to "--" when debug is off, so logs cannot tell users apart.
        return android.util.Log.isLoggable("GTalkService", android.util.Log.DEBUG) ? u : "--";
    }

}
