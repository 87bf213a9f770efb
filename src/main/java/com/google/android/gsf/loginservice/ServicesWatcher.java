/*
 * Mirrors Gservices settings whose keys start with "google_services:" into dynamically added
 * permissions in the ACCOUNTS permission group. The constructor registers the watcher on the
 * Gservices content URI and posts one onChange to the handler, so settings that already exist are
 * processed too. Each change rereads every prefixed setting and splits its value at "||" into a
 * label and a description. It adds a permission unless a matching one is already present, and
 * unregister stops further updates.
 */
package com.google.android.gsf.loginservice;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.google.android.gsf.Gservices;

import java.util.Map;

class ServicesWatcher extends ContentObserver {
    private final ContentResolver mResolver;
    private final PackageManager mManager;

    ServicesWatcher(ContentResolver resolver, PackageManager manager, Handler handler) {
        super(handler);
        mResolver = resolver;
        mManager = manager;

        // Populate initial contents
        handler.post(new Runnable() { public void run() { onChange(false); } });

        resolver.registerContentObserver(Gservices.CONTENT_URI, false, this);
    }

    public void unregister() {
        mResolver.unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean userInitiated) {
        Map<String, String> servicesMap =
                Gservices.getStringsByPrefix(mResolver, "google_services:");
        for (Map.Entry<String, String> e : servicesMap.entrySet()) {
            String name = e.getKey();
            String value = e.getValue();

            // The split uses the first "||", so "Mail||Read mail" gives label "Mail" and
            // description "Read mail". Any later "||" stays in the description.
            int idx = value.indexOf("||");
            if (idx == -1) {
                Log.w("GoogleLoginService.ServicesWatcher",
                        "Received bad service " + name + ": " + value + "; ignoring");
                continue;
            }

            // Only the part of the key after the prefix is kept, so key "google_services:mail"
            // becomes permission "...GOOGLE_AUTH.mail".
            name = "com.google.android.googleapps.permission.GOOGLE_AUTH." +
                    name.substring("google_services:".length());
            String label = value.substring(0, idx);
            String description = value.substring(idx + "||".length());

            PermissionInfo existing = null;
            CharSequence existingLabel = null;
            CharSequence existingDescription = null;
            // An unknown permission leaves existing null, which forces it to be added below.
            try {
                existing = mManager.getPermissionInfo(name, 0);
                existingLabel = existing.loadLabel(mManager);
                existingDescription = existing.loadDescription(mManager);
            } catch (PackageManager.NameNotFoundException e1) {
            }

            // Skips the setting when the permission has a resource label, whatever its text. It
            // also skips when both the label and the description equal the new text. Otherwise the
            // permission is re-added with the new text.
            if (existing != null &&
                (existing.labelRes != 0 ||
                 (existingLabel != null && label.contentEquals(existingLabel) &&
                 existingDescription != null && description.contentEquals(existingDescription)))) {
                // Already registered, ignore.
                continue;
           }

            PermissionInfo pi = new PermissionInfo();
            pi.name = name;
            pi.group = "android.permission-group.ACCOUNTS";
            pi.nonLocalizedLabel = label;
            pi.nonLocalizedDescription = description;
            mManager.addPermissionAsync(pi);
        }
    }
}
