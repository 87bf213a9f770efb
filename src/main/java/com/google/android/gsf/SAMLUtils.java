package com.google.android.gsf;

import android.net.Uri;

/**
 * Where a user of an organisation that signs its users in itself (SAML) starts signing in: the
 * sign-in server's web page for the organisation's domain.
 */
public class SAMLUtils {
    private SAMLUtils() {
    }

    /**
     * @param useTestGaia whether the device uses the test sign-in server (Gservices
     *        {@code use_test_gaia})
     * @param domain the organisation's domain, e.g. "example.com"
     */
    public static String makeWebLoginStartUrl(boolean useTestGaia, String domain) {
        return (useTestGaia ? "https://accounts.sandbox.google.com/accounts/"
                : "https://www.google.com/accounts/")
                + "SAMLStart?domain=" + Uri.encode(domain);
    }
}
