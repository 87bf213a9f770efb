package com.google.android.gsf.checkin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.DropBoxManager;
import android.util.EventLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Copies the event-log records this app writes (HTTP request stats, system update and sign-in
 * events) that are new since the last capture into one DropBox entry, which the next check-in
 * uploads.
 */
public class EventLogService {
  /** The DropBox tag of the captured records. */
  private static final String DROPBOX_TAG = "event_log";

  /** The event tags the app writes. */
  private static final int[] EVENT_TAGS = {52001, 201001, 201002, 203002, 205008, 205009, 205010};

  private static final String LAST_EVENT_NANOS = "EventLogService_lastEventNanos";

  public static void captureLogs(Context context) {
    List<EventLog.Event> events = new ArrayList<EventLog.Event>();
    try {
      EventLog.readEvents(EVENT_TAGS, events);
    } catch (IOException e) {
      return;
    }
    SharedPreferences prefs = CheckinService.getSharedPreferences(context);
    long last = prefs.getLong(LAST_EVENT_NANOS, 0);
    long newest = last;
    StringBuilder text = new StringBuilder();
    for (EventLog.Event event : events) {
      if (event.getTimeNanos() > last) {
        newest = Math.max(newest, event.getTimeNanos());
        Object data = event.getData();
        text.append(event.getTag()).append(' ').append(event.getTimeNanos() / 1000000).append(' ')
            .append(data instanceof Object[] ? Arrays.toString((Object[]) data) : data)
            .append('\n');
      }
    }
    if (text.length() > 0) {
      DropBoxManager dropbox = (DropBoxManager) context.getSystemService(Context.DROPBOX_SERVICE);
      dropbox.addText(DROPBOX_TAG, text.toString());
      prefs.edit().putLong(LAST_EVENT_NANOS, newest).apply();
    }
  }
}
