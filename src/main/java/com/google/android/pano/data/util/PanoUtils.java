/*
 * Checks whether one fixed package is installed by asking the PackageManager for its info; a null
 * manager, empty name or failed lookup counts as not installed.
 */
package com.google.android.pano.data.util;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

public final class PanoUtils {
    public static boolean isPanoInstalled(PackageManager pm) {
        return isPackageInstalled(pm, "com.google.android.canvas");
    }

    private static boolean isPackageInstalled(PackageManager pm, String packagename) {
        if (pm == null) {
            // Only the null-manager case logs a warning; an empty name returns false silently.
            Log.w("PanoUtils", "Null PackageManager in isPackageInstalled method");
            return false;
        } else if (TextUtils.isEmpty(packagename)) {
            return false;
        } else {
            try {
                // Flag 0 asks for basic info only; an absent package throws NameNotFoundException,
                // which falls through to false.
                if (pm.getPackageInfo(packagename, 0) != null) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Package is not installed.
            }
            return false;
        }
    }
}
