package com.google.android.gsf;

import android.content.Context;
import android.content.Intent;

/**
 * Whether the user lets Google apps use location: 1 on, 0 off, 2 never chosen. The value lives in
 * the partner settings; each write is announced by {@link #ACTION_USE_LOCATION_FOR_SERVICES_CHANGED}.
 */
public class UseLocationForServices {
    public static final String ACTION_USE_LOCATION_FOR_SERVICES_CHANGED =
            "com.google.android.gsf.action.USE_LOCATION_FOR_SERVICES_CHANGED";
    private static final String NAME = "use_location_for_services";
    private static final int USE_LOCATION_FOR_SERVICES_OFF = 0;
    private static final int USE_LOCATION_FOR_SERVICES_ON = 1;
    private static final int USE_LOCATION_FOR_SERVICES_NOT_SET = 2;

    public static int getUseLocationForServices(Context context) {
        String value = GoogleSettingsContract.Partner.getString(context.getContentResolver(), NAME);
        try {
            return value == null ? USE_LOCATION_FOR_SERVICES_NOT_SET : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return USE_LOCATION_FOR_SERVICES_NOT_SET;
        }
    }

    /** Writes the value if it differs from the stored one. */
    public static boolean setUseLocationForServices(Context context, boolean use) {
        return getUseLocationForServices(context) == (use ? USE_LOCATION_FOR_SERVICES_ON
                : USE_LOCATION_FOR_SERVICES_OFF) || forceSetUseLocationForServices(context, use);
    }

    /** Writes the value and announces it, even when it is unchanged. */
    public static boolean forceSetUseLocationForServices(Context context, boolean use) {
        boolean written = GoogleSettingsContract.Partner.putString(context.getContentResolver(),
                NAME, use ? "1" : "0");
        context.sendBroadcast(new Intent(ACTION_USE_LOCATION_FOR_SERVICES_CHANGED));
        return written;
    }
}
