/*
 * Stand-in for the device's per-user calls, which Robolectric lacks: a pending intent for a user
 * (Robolectric runs the real PendingIntent.getActivityAsUser, whose mutability check ignores the
 * app's target SDK of 19) and a notification for every user (NotificationManager.notifyAsUser, which
 * Robolectric does not record). On this one-user device both act as the plain calls. Registered by
 * the tests and the start with @Config(shadows = {DeviceUsers.PendingIntents.class,
 * DeviceUsers.Notifications.class}).
 */
package com.google.android.gsf.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

public class DeviceUsers {
    @Implements(PendingIntent.class)
    public static class PendingIntents extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getActivityAsUser(Context context, int requestCode,
                Intent intent, int flags, Bundle options, UserHandle user) {
            return PendingIntent.getActivity(context, requestCode, intent, flags, options);
        }
    }

    @Implements(NotificationManager.class)
    public static class Notifications extends ShadowNotificationManager {
        @Implementation
        protected void notifyAsUser(String tag, int id, Notification notification, UserHandle user) {
            notify(tag, id, notification);
        }
    }
}
