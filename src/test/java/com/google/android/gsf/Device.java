package com.google.android.gsf;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.android.gsf.gservices.GservicesProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

/**
 * The device around the app, for the tests and the start: it delivers broadcasts, runs the
 * services the app starts (one instance each, as Android does), fires alarms and writes settings.
 */
public final class Device {
    private static final Map<ComponentName, ServiceController<? extends Service>> sServices =
            new HashMap<>();
    private static Application sApp;
    private static int sStartId;

    private Device() {
    }

    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != sApp) {
            sApp = app;
            sServices.clear();
        }
        return app;
    }

    /** Writes settings through the settings store's diff URI; a null value deletes the key. */
    public static void settings(String... namesAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        app().getContentResolver().update(GservicesProvider.UPDATE_MAIN_DIFF_URI, values, null, null);
        run();
    }

    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        run();
    }

    /**
     * Idles the main looper and hands each started service its command, until the app starts no
     * more; then destroys the services that were stopped.
     */
    public static void run() {
        ShadowApplication shadow = shadowOf(app());
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadow.getNextStartedService()) != null) {
                // A service that no app on this device has is not started, as on a device.
                if (component(intent) != null) {
                    controller(intent).withIntent(intent).startCommand(0, ++sStartId);
                }
            } else if ((intent = shadow.getNextStoppedService()) != null) {
                destroy(component(intent));
            } else {
                break;
            }
        }
        for (ComponentName name : sServices.keySet().toArray(new ComponentName[0])) {
            if (shadowOf(sServices.get(name).get()).isStoppedBySelf()) {
                destroy(name);
            }
        }
    }

    /** Binds a service as a client of another app would, creating it when it is not running. */
    public static android.os.IBinder bind(Intent intent) {
        return controller(intent).get().onBind(intent);
    }

    /** The running instance of a service, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = sServices.get(new ComponentName(app(), cls));
        return c == null ? null : cls.cast(c.get());
    }

    /** Fires every alarm that is set now, as if its time had come. */
    public static void fireAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarms.getScheduledAlarms().contains(alarm)) {
                alarms.fireAlarm(alarm);
            }
        }
        run();
    }

    /** Runs the device until the condition holds, failing after 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            run();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static ComponentName component(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static ServiceController<? extends Service> controller(Intent intent) {
        ComponentName name = component(intent);
        if (name == null) {
            throw new AssertionError("no service for " + intent);
        }
        ServiceController<? extends Service> c = sServices.get(name);
        if (c == null) {
            try {
                c = Robolectric.buildService(
                        Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            sServices.put(name, c);
        }
        return c;
    }

    private static void destroy(ComponentName name) {
        ServiceController<? extends Service> c = sServices.remove(name);
        if (c != null) {
            c.destroy();
        }
    }
}
