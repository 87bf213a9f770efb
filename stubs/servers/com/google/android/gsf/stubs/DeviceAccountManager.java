/*
 * Stand-in for a piece of the device: Android's account store keeps an account's user data even
 * when some values are null (they read back as null); Robolectric's ShadowAccountManager throws
 * on them. Register with @Config(shadows = DeviceAccountManager.class).
 */
package com.google.android.gsf.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class DeviceAccountManager extends ShadowAccountManager {

    @Implementation
    @Override
    protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
        Bundle kept = null;
        if (userdata != null) {
            kept = new Bundle();
            for (String key : userdata.keySet()) {
                if (userdata.get(key) != null) {
                    kept.putString(key, userdata.get(key).toString());
                }
            }
        }
        return super.addAccountExplicitly(account, password, kept);
    }
}
