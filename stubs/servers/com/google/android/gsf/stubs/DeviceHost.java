/*
 * Stand-in for the device's event log, DropBox, wake locks and service starts, where Robolectric's
 * differ from a device's: the device's event log may be written and read from several threads at
 * once, its DropBox moves an entry that comes in the same millisecond as the one before a
 * millisecond later (Robolectric's clock stands still), a wake lock may be acquired on one thread
 * while another releases it, and an app that targets KitKat may start a service by its action
 * alone. Registered for every test and the start in robolectric.properties.
 */
package com.google.android.gsf.stubs;

import android.content.Intent;
import android.os.Build;
import android.os.DropBoxManager;
import android.os.PowerManager;
import android.util.EventLog;

import java.util.Collection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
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

    /** A context, where an app that targets KitKat or older may start a service by its action. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Services extends ShadowContextImpl {
        @Override
        protected void validateServiceIntent(Intent service) {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                    > Build.VERSION_CODES.KITKAT) {
                super.validateServiceIntent(service);
            }
        }
    }
}
