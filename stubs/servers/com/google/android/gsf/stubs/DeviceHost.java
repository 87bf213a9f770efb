/*
 * Stand-in for the device's event log, DropBox and wake locks, where Robolectric's differ from a
 * device's: the device's event log may be written and read from several threads at once, its
 * DropBox moves an entry that comes in the same millisecond as the one before a millisecond later
 * (Robolectric's clock stands still), and a wake lock may be acquired on one thread while another
 * releases it. Registered for every test and the start in robolectric.properties.
 */
package com.google.android.gsf.stubs;

import android.os.DropBoxManager;
import android.os.PowerManager;
import android.util.EventLog;

import java.util.Collection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDropBoxManager;
import org.robolectric.shadows.ShadowEventLog;
import org.robolectric.shadows.ShadowPowerManager;

public class DeviceHost {
    /** The event log, one writer or reader at a time. */
    @Implements(EventLog.class)
    public static class EventLogs extends ShadowEventLog {
        @Implementation
        protected static synchronized int writeEvent(int tag, String str) {
            return ShadowEventLog.writeEvent(tag, str);
        }

        @Implementation
        protected static synchronized int writeEvent(int tag, Object... list) {
            return ShadowEventLog.writeEvent(tag, list);
        }

        @Implementation
        protected static synchronized int writeEvent(int tag, int value) {
            return ShadowEventLog.writeEvent(tag, value);
        }

        @Implementation
        protected static synchronized void readEvents(int[] tags, Collection<EventLog.Event> output) {
            ShadowEventLog.readEvents(tags, output);
        }
    }

    /** DropBox, where an entry at the time of another goes a millisecond later. */
    @Implements(DropBoxManager.class)
    public static class DropBox extends ShadowDropBoxManager {
        @Override
        public void addData(String tag, long time, byte[] data) {
            try {
                super.addData(tag, time, data);
            } catch (AssertionError taken) {
                addData(tag, time + 1, data);
            }
        }
    }

    /** A wake lock, acquired and released one thread at a time (Robolectric's acquire() is not). */
    @Implements(PowerManager.WakeLock.class)
    public static class WakeLocks extends ShadowPowerManager.ShadowWakeLock {
        @Implementation
        @Override
        protected synchronized void acquire() {
            super.acquire();
        }
    }
}
