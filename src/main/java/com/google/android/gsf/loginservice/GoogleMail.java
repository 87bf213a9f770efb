package com.google.android.gsf.loginservice;

import android.content.Context;
import android.provider.Settings;

/**
 * Where Gmail goes by Google Mail, the sign-in server says so once an account signs in; from then
 * on the device offers googlemail.com as its default mail domain (see
 * GoogleLoginService.getDefaultDomain).
 */
class GoogleMail {
    static void switchToGoogleMail(Context context) {
        Settings.Secure.putString(context.getContentResolver(), "use_google_mail", "1");
    }
}
