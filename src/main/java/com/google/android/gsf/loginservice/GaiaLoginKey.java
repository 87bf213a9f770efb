package com.google.android.gsf.loginservice;

/**
 * The field names of the sign-in server's /auth form (ClientLogin style), and the error values
 * its replies carry.
 */
enum GaiaLoginKey {
    ACCOUNT_TYPE("accountType"),
    EMAIL("Email"),
    PASSWORD("Passwd"),
    ENCRYPTED_PASSWORD("EncryptedPasswd"),
    TOKEN("token"),
    SHA1HASH("sha1hash"),
    FLAGS("flags"),
    ACCOUNT_SERVICE("service"),
    ACCOUNT_SOURCE("source"),
    ANDROID_ID("androidId"),
    SECURITY_TOKEN("securityToken"),
    CAPTCHA_TOKEN("logintoken"),
    CAPTCHA_ANSWER("logincaptcha"),
    CAPTCHA_REQUIRED("CaptchaRequired"),
    CLIENT_LOGIN_DISABLED("ClientLoginDisabled");

    private final String mWire;

    GaiaLoginKey(String wire) {
        mWire = wire;
    }

    String getWire() {
        return mWire;
    }
}
