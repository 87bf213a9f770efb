package com.google.android.gsf.loginservice;

import android.content.ContentResolver;
import android.util.Base64;
import android.util.Log;

import com.google.android.gsf.Gservices;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * The account store keeps no plain password. It keeps the password encrypted for the sign-in
 * server alone (RSA-OAEP with the server's public key, Base64 X.509, from the setting
 * gls_public_key), which /auth takes as EncryptedPasswd, and a salted SHA-1 hash of it, against
 * which a password can be checked on the device.
 */
class PasswordEncrypter {
    private static final String TAG = "GoogleLoginService";

    /** Base64 of RSA-OAEP("username\0password"); null without a password or a server key. */
    static String encryptPassword(ContentResolver resolver, String username, String password) {
        String key = Gservices.getString(resolver, "gls_public_key");
        if (password == null || key == null) {
            return null;
        }
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] secret = cipher.doFinal(
                    (username + "\0" + password).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(secret, Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "can't encrypt the password", e);
            return null;
        }
    }

    /** Hex SHA-1 of "username\0password"; null without a password. */
    static String hashPassword(String username, String password) {
        if (password == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest((username + "\0" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }
}
