package com.google.android.gsf.gtalkservice.usagegauge;

import java.io.PrintWriter;

/**
 * Usage statistics of the chat service for its diagnostics. Nothing records any yet, so the dump
 * says so.
 */
public class UsageGauge {
    public static void dump(PrintWriter pw) {
        pw.println("Usage gauge: no usage recorded");
    }
}
