package com.google.android.gsf.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.gsf.Gservices;
import com.google.android.gsf.IGoogleLoginService;
import com.google.android.gsf.LoginData;
import com.google.android.gsf.R;
import com.google.android.gsf.SAMLUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthServiceProvider;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Instances hold only the login-service binding. All per-request state lives in the caller's
 * userData map and Message, so the same instance serves every operation.
 */
public class BackendStub {
    /**
     * Set only through setGls. loginSync, and createAccountSync through it, report NETWORK_ERROR
     * while this is still null.
     */
    private IGoogleLoginService mGls;

    /**
     * The context is not kept, so mGls starts out null and stays that way until setGls is called.
     */
    public BackendStub(Context context) {}

    /**
     * Each constant pairs a Java name with the string used both as a JSON field name and as a key
     * in the userData map. Because the two are the same, a value copied out of one response lands
     * under the key a later request reads. Bundle results use name() instead, e.g. STATUS is
     * stored as "STATUS", not "status".
     */
    public enum Key {
        ACCOUNTS("accounts"),
        ACCOUNTS_LEFT("accountsLeft"),
        ACCOUNT_ID("accountId"),
        ANDROID_ID("androidId"),
        APPS("apps"),
        ARCHIVE("archive"),
        AUTH_TOKEN("authToken"),
        CAPTCHA_ANSWER("captchaAnswer"),
        CAPTCHA_DATA("captchaData"),
        CAPTCHA_MIME_TYPE("captchaMime"),
        CAPTCHA_TOKEN("captchaToken"),
        DETAIL("detail"),
        DOMAIN("domain"),
        EMAIL("email"),
        ERROR_CODE("errorCode"),
        FIRST_NAME("firstName"),
        FLAGS("flags"),
        FRIENDLY_NAME("friendlyName"),
        HARDWARE("hardware"),
        HOST("host"),
        IMEI("imei"),
        LABEL("label"),
        LAST_FETCH("lastFetch"),
        LAST_NAME("lastName"),
        LEAVE_MESSAGES("leaveMessages"),
        LOCALE("locale"),
        MIN_SECONDS("minSeconds"),
        NEW_PASSWORD("newPassword"),
        NICKNAME("nickname"),
        OPERATOR_COUNTRY("operatorCountry"),
        OTHER_SID("otherSID"),
        PASSWORD("password"),
        PORT("port"),
        PROTOCOL("protocol"),
        SECONDARY_EMAIL("secondaryEmail"),
        SECURITY_ANSWER("securityAnswer"),
        SECURITY_QUESTION("securityQuestion"),
        SID("SID"),
        SIM_COUNTRY("simCountry"),
        STATUS("status"),
        STRENGTH("strength"),          // return value from ratepw
        SUGGESTIONS("suggestions"),
        TIME_ZONE("timeZone"),
        USERNAME("username"),
        USER_ID("userId"),
        USE_GOOGLE_MAIL("useGoogleMail"),
        USE_SSL("useSsl"),
        WEB_LOGIN("webLogin"),
        CAPTCHA_BITMAP("captchaBitmap"),
        ACCOUNT_TYPE("accountType"),
        ACCOUNT_TYPE_GAIA("GAIA"),
        ACCOUNT_TYPE_GMAIL("GMAIL"),
        /**
         * loginSync only checks whether this key is present in userData to choose the enterprise
         * path. The value stored under it is never read.
         */
        ACCOUNT_TYPE_ENTERPRISE("enterprise"),
        ENTERPRISE_DOMAIN_NAME("enterpriseDomain"),
        SAML_LOGIN_START_URL("SAMLStartUrl"),
        SAML_LOGIN_COOKIE("SAMLCookie"),
        LOCATION("location"),
        EXTERNAL_USERNAME("externalUsername"),
        EXTERNAL_PASSWORD("externalPassword"),
        EXTERNAL_FLAGS("externalFlags"),
        MSISDN("msisdn"),
        OLD_USERNAME("old_username"),
        VERSION("version"),
        /**
         * The three ..._URL_PARAM names are field names inside OAuth form responses and
         * parameters. The OAUTH_* keys after them are the userData keys that parsed values are
         * stored under, so request and access tokens stay in separate entries.
         */
        OAUTH_TOKEN_URL_PARAM("oauth_token"),
        OAUTH_TOKEN_SECRET_URL_PARAM("oauth_token_secret"),
        OAUTH_VERIFIER_URL_PARAM("oauth_verifier"),
        OAUTH_REQUEST_TOKEN("oauthRequestToken"),
        OAUTH_REQUEST_TOKEN_SECRET("oauthRequestTokenSecret"),
        OAUTH_REQUEST_TOKEN_VERIFIER("oauthRequestTokenVerifier"),
        OAUTH_ACCESS_TOKEN("oauthAccessToken"),
        OAUTH_ACCESS_TOKEN_SECRET("oauthAccessTokenSecret");
    
        /**
         * The same string is used as the JSON field name and as the map key.
         */
        private final String wireKey;

        Key(String wireKey) {
            this.wireKey = wireKey;
        }

        /**
         * Callers use this, not name(), whenever they read or write JSON or userData.
         */
        public String getWire() {
            return wireKey;
        }
    }

    /**
     * Must be called before login or createAccount if they are to reach the service. Until then,
     * loginSync returns NETWORK_ERROR without sending anything.
     */
    public void setGls(IGoogleLoginService gls) {
        mGls = gls;
    }

    /**
     * Maps detail codes to string resource ids for hints. TOO_SMALL and TOO_BIG share the size
     * hint, NUMBERS_ONLY and ILLEGAL_CHARS have their own hints, and every other constant shares
     * is_not_available.
     */
    public static enum Detail {
        TOO_SMALL(R.string.hint_size),
        TOO_BIG(R.string.hint_size),
        NUMBERS_ONLY(R.string.hint_numbers_only),
        ILLEGAL_CHARS(R.string.hint_illegal_chars),

        ADDRESS_NOT_AVAILABLE(R.string.is_not_available),
        NOT_GMAIL_DOMAIN(R.string.is_not_available),
        SEPARATOR_FIRST(R.string.is_not_available),
        SEPARATOR_LAST(R.string.is_not_available),
        CONSECUTIVE_SEPARATORS(R.string.is_not_available),
        INVALID_DOMAIN(R.string.is_not_available),

        EMPTY(R.string.is_not_available),
        NO_AT_SIGN(R.string.is_not_available),
        NO_USER(R.string.is_not_available),
        NO_DOMAIN(R.string.is_not_available),
        TOO_MANY_AT_SIGNS(R.string.is_not_available);

        private final int mResId;

        Detail(int resId) {
            mResId = resId;
        }

        public int getMessageId() {
            return mResId;
        }

        /**
         * Returns the id held by ADDRESS_NOT_AVAILABLE, which is the shared is_not_available
         * message.
         */
        public static int defaultMessageId() {
            final Detail d = ADDRESS_NOT_AVAILABLE;
            return d.getMessageId();
        }
        
    };
    
    /**
     * The Sync methods parse the server's "status" field with Status.valueOf, so server strings
     * must match these names exactly. An unknown name throws IllegalArgumentException, which the
     * callers catch and report as BAD_REQUEST. login also maps LoginData.Status onto this enum by
     * name.
     */
    public static enum Status {
        SUCCESS,
        ACCOUNT_DISABLED,
        ALREADY_HAS_GMAIL,
        BAD_PASSWORD,
        BAD_REQUEST,
        BAD_USERNAME,
        CAPTCHA,
        LOGIN_FAIL,
        MISSING_APPS,
        NOT_LOGGED_IN,
        NO_GMAIL,
        REQUEST_DENIED,
        SERVER_ERROR,
        USERNAME_UNAVAILABLE,
        DELETED_GMAIL,
        SOCKET_TIMEOUT,
        NETWORK_ERROR,
        OAUTH_DENIED_BY_USER,
        CANCELLED,
        DMAGENT,
        OAUTH_MIGRATION_REQUIRED
    };

    private static final String TAG = "SetupWizard";

    /**
     * The checkavail, create, ratepw and checkdomain endpoints are all this base plus a suffix,
     * and they are all reached through HttpHelper.requestJson.
     */
    private final static String CHECKIN_BASE_URL = "https://android.clients.google.com/setup/";
    private final static String CHECKIN_CHECK_AVAIL = CHECKIN_BASE_URL + "checkavail";
    private final static String CHECKIN_CREATE_ACCOUNT = CHECKIN_BASE_URL + "create";

    private final static String CHECKIN_RATE_PASSWORD = CHECKIN_BASE_URL + "ratepw";

    private final static String CHECKIN_CHECK_DOMAIN = CHECKIN_BASE_URL + "checkdomain";

    /**
     * Keeps only the part before the first '@'. For example, "a@b@c" gives "a", a string with no
     * '@' comes back unchanged, and null comes back as null.
     */
    public static String usernameOnly(String email) {
        if (email != null) {
            final int at = email.indexOf('@');
            if (at != -1) {
                email = email.substring(0, at);
            }
        }

        return email;
    }

    /**
     * Sends the MSISDN when HttpHelper has one, then the version, username, password and names.
     * Detail and strength are copied into userData only on SUCCESS; any other server status is
     * returned with nothing copied.
     */
    public Status ratePasswordSync(final Context context, final HashMap<String, Object> userData,
            final Message msg) {
        Status status;
        try {
            final HttpHelper httpHelper = HttpHelper.getInstance(context);
            JSONStringer json = new JSONStringer();
            // The object must be opened before any key is written, and endObject must run after
            // the last key, before the stringer is handed to requestJson.
            json = json.object();
            final String msisdn = httpHelper.getMsisdn();
            if (msisdn != null) {
                json.key(Key.MSISDN.getWire()).value(msisdn);
            }
            // copyData writes version "3" first and then only non-empty values, so an empty last
            // name is left out of the request entirely.
            copyData(userData, json, new Key[] { Key.USERNAME, Key.PASSWORD, Key.FIRST_NAME,
                    Key.LAST_NAME });
            json.endObject();
            final String responseJson = httpHelper.requestJson(CHECKIN_RATE_PASSWORD, json);
            final JSONObject response = new JSONObject(responseJson);
            // An unknown status name throws IllegalArgumentException here. It is caught below and
            // ends as BAD_REQUEST.
            status = Status.valueOf((String)response.get(Key.STATUS.getWire()));
            if (Status.SUCCESS == status) {
                copyData(response, userData, new Key[] { Key.DETAIL, Key.STRENGTH });
            }
            return status;
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (HttpHelperException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (SocketTimeoutException e) {
            status = Status.SOCKET_TIMEOUT;
            return status;
        } catch (IOException e) {
            status = Status.NETWORK_ERROR;
            return status;
        }
        // JSON errors, unknown status names and HttpHelper failures all end here.
        status = Status.BAD_REQUEST;
        return status;
    }

    /**
     * Runs ratePasswordSync off the caller's thread. ratePasswordSync returns a non-null Status on
     * every path, so the status name is always written to the Bundle under "STATUS".
     */
    public CancelableCallbackThread ratePassword(final Context context,
            final HashMap<String, Object> userData,
            final Message msg) {
        return CancelableCallbackThread.startThread(new Runnable() {
            @Override
            public void run() {
                final Status status = ratePasswordSync(context, userData, msg);
                if (status != null) {
                    final Bundle data = msg.getData();
                    // Stored under Key.STATUS.name(), i.e. "STATUS". Anything reading this bundle
                    // must use that key, not the wire key "status".
                    data.putString(Key.STATUS.name(), status.name());
                }
            }
        }, msg);
    }

    /**
     * Adds the network and SIM country ISO codes reported by TelephonyManager. The JSON object
     * must still be open when this is called; createAccountSync calls it just before endObject.
     */
    private void addCountryInfo(final Context context, final JSONStringer json)
            throws JSONException {
        final TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        json.key(Key.OPERATOR_COUNTRY.getWire()).value(telephonyManager.getNetworkCountryIso())
            .key(Key.SIM_COUNTRY.getWire()).value(telephonyManager.getSimCountryIso());
    }

    /**
     * Fills loginData from userData, calls mGls.tryNewAccount, and then reads mStatus, mJsonString
     * and mCaptchaData back from loginData. It copies the fields relevant to that status into
     * userData and returns mStatus. A DELETED_GMAIL reply with no username instead returns
     * SERVER_ERROR, a missing service or a RemoteException returns NETWORK_ERROR, and parse
     * failures return BAD_REQUEST.
     */
    public LoginData.Status loginSync(final HashMap<String, Object> userData,
            final LoginData loginData) {
        try {
            // The username is read first because the enterprise branch below may extend it with
            // the domain.
            loginData.mUsername = (String)userData.get(Key.USERNAME.getWire());
            boolean addAccount = false;
            // Only the presence of the enterprise entry matters, not its value.
            if (userData.get(Key.ACCOUNT_TYPE_ENTERPRISE.getWire()) != null) {
                addAccount = true;
            }

            // An OAuth access token overrides the enterprise path even when an enterprise entry
            // exists. The token is sent in mOAuthAccessToken; it and its secret also travel joined
            // by one space in mEncryptedPassword, for example "tok" and "sec" give "tok sec". In
            // that case mPassword is left unset.
            if (userData.get(Key.OAUTH_ACCESS_TOKEN.getWire()) != null) {
                addAccount = false;
                // The token is checked again after the switch. When it is set, the username the
                // server returned replaces the one in userData.
                loginData.mOAuthAccessToken =
                        (String) userData.get(Key.OAUTH_ACCESS_TOKEN.getWire());
                loginData.mEncryptedPassword = userData.get(Key.OAUTH_ACCESS_TOKEN.getWire()) +
                        " " + userData.get(Key.OAUTH_ACCESS_TOKEN_SECRET.getWire());
            } else {
                loginData.mPassword = (String)userData.get(Key.PASSWORD.getWire());
            }

            // Without a web-login cookie, the domain is appended after an '@', so username u and
            // domain d are sent as u@d. With a cookie, the username stays as it is, the cookie
            // goes into mSid, and 8 is OR-ed into mFlags.
            if (addAccount) {
                final String cookie = (String)userData.get(Key.SAML_LOGIN_COOKIE.getWire());

                if (cookie == null) {
                    final String domain =
                            userData.get(Key.ENTERPRISE_DOMAIN_NAME.getWire()).toString();
                    loginData.mUsername = loginData.mUsername + "@" + domain;
                } else {
                    loginData.mSid = cookie;
                    loginData.mFlags |= 8;
                }
            }

            // Carries the captcha token and answer from an earlier CAPTCHA round. On a first
            // attempt both are normally absent and stay null.
            loginData.mCaptchaToken = (String)userData.get(Key.CAPTCHA_TOKEN.getWire());
            loginData.mCaptchaAnswer = (String)userData.get(Key.CAPTCHA_ANSWER.getWire());
            
            // Sets mStatus as well as returning it, because createAccountSync reads
            // loginData.mStatus rather than the return value.
            if (mGls == null) {
                Log.w(TAG, "GoogleLoginService not available");
                loginData.mStatus = LoginData.Status.NETWORK_ERROR;
                return loginData.mStatus;
            }
            // This call can throw RemoteException, which is handled at the end of the method by
            // returning NETWORK_ERROR.
            mGls.tryNewAccount(loginData);
    
            JSONObject json = null;
            String jsonString = null;
            // jsonString holds the username the server reported. DELETED_GMAIL needs it, and the
            // OAuth branch after the switch uses it to replace the username in userData.
            if (loginData.mJsonString != null) {
                json = new JSONObject(loginData.mJsonString);
                if (json.has(Key.USERNAME.getWire())) {
                    jsonString = json.get(Key.USERNAME.getWire()).toString();
                }
            }
    
            // Statuses that have no case here copy nothing into userData and are returned
            // unchanged.
            switch (loginData.mStatus) {
                case SUCCESS:
                    // Fields that are absent or empty are skipped, so older values already in
                    // userData for those keys survive.
                    copyData(json, userData, new Key[] {
                            Key.USERNAME, Key.SID, Key.FIRST_NAME, Key.LAST_NAME, Key.NICKNAME,
                            Key.TIME_ZONE, Key.FLAGS });
                    break;
                case MISSING_APPS:
                    // The JSON array is turned into a String[] under "apps". For example,
                    // ["a","b"] becomes a two-element array.
                    if (json.has(Key.APPS.getWire())) {
                        JSONArray apps = json.getJSONArray(Key.APPS.getWire());
                        int len = apps.length();
                        String[] missingApps = new String[len];
                        for (int i = 0; i < len; ++i) {
                            missingApps[i] = apps.getString(i);
                        }
                        userData.put(Key.APPS.getWire(), missingApps);
                    }
                    copyData(json, userData, new Key[] { Key.FIRST_NAME, Key.LAST_NAME,
                            Key.NICKNAME });
                    break;
                // Keeps the SID and names, and turns any suggestions array into a String[] the
                // same way missing apps are handled.
                case NO_GMAIL:
                    copyData(json, userData, new Key[] { Key.SID, Key.FIRST_NAME, Key.LAST_NAME,
                            Key.NICKNAME, Key.TIME_ZONE });
                    if (json.has(Key.SUGGESTIONS.getWire())) {
                        JSONArray suggestions = json.getJSONArray(Key.SUGGESTIONS.getWire());
                        int len = suggestions.length();
                        String[] suggestionsArray = new String[len];
                        for (int i = 0; i < len; ++i) {
                            suggestionsArray[i] = suggestions.getString(i);
                        }
                        userData.put(Key.SUGGESTIONS.getWire(), suggestionsArray);
                    }
                    break;
                // Keeps the SID and stores the server's username under "old_username". Without
                // that username it returns SERVER_ERROR at once, which also skips the OAuth
                // username overwrite below.
                case DELETED_GMAIL:
                    copyData(json, userData, new Key[] { Key.SID });
                    if (jsonString != null) {
                        userData.put(Key.OLD_USERNAME.getWire(), jsonString);
                    } else {
                        Log.e(TAG, "DELETED_GMAIL is missing old username");
                        return LoginData.Status.SERVER_ERROR;
                    }
                    break;
                // Unlike copyCaptchaData, this decodes the raw bytes from loginData with no Base64
                // step. A null bitmap is still stored, so readers must handle null.
                case CAPTCHA:
                    byte[] captchaData = loginData.mCaptchaData;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(captchaData, 0, captchaData.length);
                    if (bitmap == null) {
                        Log.e(TAG, "Failed to read bitmap");
                    }
                    userData.put(Key.CAPTCHA_BITMAP.getWire(), bitmap);
                    userData.put(Key.CAPTCHA_TOKEN.getWire(), loginData.mCaptchaToken);
                    break;
                // getString throws JSONException when "detail" is missing, which turns the whole
                // result into BAD_REQUEST. This is the last case, so it needs no break.
                case LOGIN_FAIL:
                    String s = json.getString(Key.DETAIL.getWire());
                    Log.v(TAG, "Failed to login because: " + s);
                    userData.put(Key.DETAIL.getWire(), s);
            }
            // Applies to every status that reaches this point, not only SUCCESS, as long as a
            // token was sent and the server named a user.
            if (loginData.mOAuthAccessToken != null && jsonString != null) {
                userData.put(Key.USERNAME.getWire(), jsonString);
            }

            return loginData.mStatus;
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
            return LoginData.Status.NETWORK_ERROR;
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        // Reached after JSON parse errors, or after an IllegalArgumentException such as one from
        // decoding the captcha bitmap.
        return LoginData.Status.BAD_REQUEST;
    }

    /**
     * Each run uses a fresh LoginData. loginSync can return whatever status was left in
     * loginData.mStatus, so the null check guards both Bundle writes.
     */
    public CancelableCallbackThread login(final HashMap<String, Object> userData,
            final Message msg) {
        return CancelableCallbackThread.startThread(new Runnable() {
            @Override
            public void run() {
                final LoginData loginData = new LoginData();
                final LoginData.Status status = loginSync(userData, loginData);
                if (status != null) {
                    final Bundle data = msg.getData();
                    // The LoginData.Status name is mapped onto this class's Status by name; every
                    // LoginData.Status name has a constant here.
                    data.putString(Key.STATUS.name(), Status.valueOf(status.name()).name());
                    // createAccountSync puts its LoginData under the same "loginData" key, so both
                    // flows hand results to readers the same way.
                    data.putParcelable("loginData", loginData);
                    Log.i(TAG, "Got response: " + status.toString());
                }
            }
        }, msg);
    }

    /**
     * Sends the account fields plus locale and country codes. On SUCCESS or ALREADY_HAS_GMAIL it
     * logs in at once with the same userData. A successful login yields SUCCESS, with the
     * LoginData placed in msg, so ALREADY_HAS_GMAIL is also reported as SUCCESS. A failed login
     * yields NETWORK_ERROR or SERVER_ERROR. CAPTCHA and BAD_REQUEST replies store extra data for
     * the caller's retry.
     */
    public Status createAccountSync(final Context context, final HashMap<String, Object> userData,
            final Message msg) {
        Status status;
        try {
            final HttpHelper httpHelper = HttpHelper.getInstance(context);
            JSONStringer json = new JSONStringer();
            json = json.object();
            final String msisdn = httpHelper.getMsisdn();
            if (msisdn != null) {
                json.key(Key.MSISDN.getWire()).value(msisdn);
            }
            copyData(userData, json, new Key[] { Key.USERNAME, Key.PASSWORD,
                    Key.SECURITY_QUESTION, Key.SECURITY_ANSWER, Key.SECONDARY_EMAIL, Key.SID,
                    Key.FIRST_NAME, Key.LAST_NAME, Key.CAPTCHA_TOKEN, Key.CAPTCHA_ANSWER });

            // Locale.toString gives forms such as "en_US", i.e. language and country joined by an
            // underscore.
            String locale = Locale.getDefault().toString();
            Log.v(TAG, "Creating account with locale '" + locale + "'");
            json.key(Key.LOCALE.getWire()).value(locale);
            addCountryInfo(context, json);
            json.endObject();
            final String responseJson = httpHelper.requestJson(CHECKIN_CREATE_ACCOUNT, json);
            final JSONObject response = new JSONObject(responseJson);

            status = Status.valueOf((String)response.get(Key.STATUS.getWire()));

            if (Status.SUCCESS == status || Status.ALREADY_HAS_GMAIL == status) {
                final LoginData loginData = new LoginData();
                final LoginData.Status loginStatus = loginSync(userData, loginData);
                // The decision uses loginData.mStatus. loginStatus, the value loginSync returned,
                // is only logged.
                if (LoginData.Status.SUCCESS == loginData.mStatus) {
                    msg.getData().putParcelable("loginData", loginData);
                    return Status.SUCCESS;
                } else {
                    Log.w(TAG, "login failed after creating account, status = " + loginStatus);
                    // Only NETWORK_ERROR left in mStatus is passed on, for example when no login
                    // service is bound. Every other status, null included, becomes SERVER_ERROR.
                    if (loginData.mStatus != null &&
                            loginData.mStatus == LoginData.Status.NETWORK_ERROR) {
                        return Status.NETWORK_ERROR;
                    } else {
                        Log.e(TAG, "unexpected status in createAccountSync: " + 
                                (loginData.mStatus != null ? loginData.mStatus.toString() : "null"));
                        return Status.SERVER_ERROR;
                    }
                }
            } else if (Status.CAPTCHA == status) {
                // Stores the captcha data so the caller can show it. The next attempt then sends
                // the captcha token and answer through copyData.
                copyCaptchaData(response, userData);
            } else if (Status.BAD_REQUEST == status) {
                // The detail field is optional. A JSONException from a missing detail is
                // swallowed, so BAD_REQUEST is still returned, just without a detail.
                try {
                    String s = response.getString(Key.DETAIL.getWire());
                    Log.v(TAG, "BAD_REQUEST detail: " + s);
                    userData.put(Key.DETAIL.getWire(), s);
                } catch (JSONException e) {
                }
            }

            return status;
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (HttpHelperException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (SocketTimeoutException e) {
            status = Status.SOCKET_TIMEOUT;
            return status;
        } catch (IOException e) {
            status = Status.NETWORK_ERROR;
            return status;
        }

        return Status.BAD_REQUEST;
    }

    /**
     * createAccountSync returns a non-null Status on every path. The "loginData" parcel is added
     * by createAccountSync itself on success, not by this wrapper.
     */
    public CancelableCallbackThread createAccount(final Context context,
            final HashMap<String, Object> userData, final Message msg) {
        return CancelableCallbackThread.startThread(new Runnable() {
            @Override
            public void run() {
                final Status status = createAccountSync(context, userData, msg);
                if (status != null) {
                    final Bundle data = msg.getData();
                    data.putString(Key.STATUS.name(), status.name());
                    Log.i(TAG, "createAccount: Got response: " + status.toString());
                }
            }
        }, msg);
    }

    /**
     * Sends the username, names and any captcha answer. It stores suggestions as a String[], the
     * detail (null unless the name is unavailable) and any captcha data. Unlike ratePasswordSync,
     * each failure only assigns a status and the method has a single return.
     */
    public Status checkLoginNameSync(final Context context, final HashMap<String, Object> userData,
            final Message msg) {
        Status status;
        try {
            final HttpHelper httpHelper = HttpHelper.getInstance(context);
            JSONStringer json = new JSONStringer();
            json = json.object();
            final String msisdn = httpHelper.getMsisdn();
            if (msisdn != null) {
                json.key(Key.MSISDN.getWire()).value(msisdn);
            }
            copyData(userData, json, new Key[] { Key.USERNAME, Key.FIRST_NAME, Key.LAST_NAME,
                    Key.CAPTCHA_TOKEN, Key.CAPTCHA_ANSWER });
            json.endObject();
            final String responseJson = httpHelper.requestJson(CHECKIN_CHECK_AVAIL, json);
            final JSONObject response = new JSONObject(responseJson);

            JSONArray suggestions;
            if (response.has(Key.SUGGESTIONS.getWire())) {
                suggestions = response.getJSONArray(Key.SUGGESTIONS.getWire());
                int len = suggestions.length();
                String[] suggestionsArray = new String[len];
                for (int i = 0; i < len; ++i) {
                    suggestionsArray[i] = suggestions.getString(i);
                }
                userData.put(Key.SUGGESTIONS.getWire(), suggestionsArray);
            }

            // The detail is only kept when the name is unavailable
            String detail = null;
            // Parsing the status here means an unknown status name aborts before the detail and
            // captcha are written. Suggestions have already been stored by then.
            Status statusCode = Status.valueOf((String)response.get(Key.STATUS.getWire()));
            if (statusCode == Status.USERNAME_UNAVAILABLE && response.has(Key.DETAIL.getWire())) {
                detail = (String)response.get(Key.DETAIL.getWire());
            }
            // Writes the entry even when it is null, which clears a detail left over from an
            // earlier check.
            userData.put(Key.DETAIL.getWire(), detail);

            // Copy captcha data if we have it
            copyCaptchaData(response, userData);

            status = Status.valueOf((String)response.get(Key.STATUS.getWire()));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            status = Status.BAD_REQUEST;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            status = Status.BAD_REQUEST;
        } catch (HttpHelperException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            status = Status.BAD_REQUEST;
        } catch (SocketTimeoutException e) {
            status = Status.SOCKET_TIMEOUT;
        } catch (IOException e) {
            status = Status.NETWORK_ERROR;
        }
        return status;
    }

    public CancelableCallbackThread checkLoginName(final Context context,
            final HashMap<String, Object> userData, final Message msg) {
        return CancelableCallbackThread.startThread(new Runnable() {
            @Override
            public void run() {
                final Status status = checkLoginNameSync(context, userData, msg);
                if (status != null) {
                    final Bundle data = msg.getData();
                    data.putString(Key.STATUS.name(), status.name());
                    Log.i(TAG, "Got response: " + status.toString());
                }
            }
        }, msg);
    }

    /**
     * Copies the Base64 captcha, its MIME type and its token from the response, then decodes the
     * image from target, not from source. If this response had none, a value left in the map from
     * an earlier response is decoded again. Base64.decode throws IllegalArgumentException on
     * malformed input, and callers report that as BAD_REQUEST.
     */
    private static void copyCaptchaData(final JSONObject source,
            final HashMap<String, Object> target) throws JSONException {
        copyData(source, target, new Key[] { Key.CAPTCHA_DATA, Key.CAPTCHA_MIME_TYPE,
                Key.CAPTCHA_TOKEN });
        String base64EncodedCaptchaData = (String)target.get(Key.CAPTCHA_DATA.getWire());

        // copyData skips empty strings, so an empty captcha field also ends up here. No bitmap
        // entry is written in that case.
        if (base64EncodedCaptchaData == null) {
            Log.e(TAG, "**** NO CAPTCHA DATA ***");
        } else {
            byte[] captchaData = Base64.decode(base64EncodedCaptchaData, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(captchaData, 0, captchaData.length);
            if (bitmap == null) {
                Log.e(TAG, "Failed to read bitmap");
            }
            // Stored even when decoding failed, so the map can hold a null bitmap.
            target.put(Key.CAPTCHA_BITMAP.getWire(), bitmap);
        }
    }

    /**
     * Writes version "3" first, then each listed key whose value in the map is non-empty. For
     * example, keys USERNAME and PASSWORD with an empty password produce only version and
     * username. Values are read as Strings.
     */
    private static void copyData(final HashMap<String, Object> source, final JSONStringer target,
            final Key[] keys) throws JSONException {
        try {
            // Add our version
            target.key(Key.VERSION.getWire()).value("3");
            for (Key key : keys) {
                final String k = key.getWire();
                final String value = (String)source.get(k);
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                target.key(k).value(value);
            }
        } catch (JSONException e) {
            // Rethrown unchanged, so the caller's JSONException handler decides the status.
            throw e;
        }
    }

    /**
     * Skips keys that are absent from the JSON or have empty string values, leaving existing map
     * entries for them untouched. Other values are stored through toString, so the number 5
     * becomes "5" and true becomes "true".
     */
    private static void copyData(final JSONObject source, final HashMap<String, Object> target,
            final Key[] keys) throws JSONException {
        for (Key key : keys) {
            final String k = key.getWire();
            if (source.has(k) == false)
                continue;
            final String value = source.get(k).toString();
            if (TextUtils.isEmpty(value))
                continue;
            target.put(k, value);
        }
    }

    /**
     * Reads the use_test_gaia flag through Gservices, defaulting to false.
     * checkDomainIsSAMLViaCheckinServer passes it to SAMLUtils.makeWebLoginStartUrl.
     */
    public boolean useTestGaia(Context context) {
        return Gservices.getBoolean(context.getContentResolver(), "use_test_gaia", false);
    }

    /**
     * Runs the domain check off the caller's thread. Every path of
     * checkDomainIsSAMLViaCheckinServer assigns a non-null Status.
     */
    public CancelableCallbackThread checkDomainIsSAML(final Context context,
            final HashMap<String, Object> userData, final Message msg) {
        return CancelableCallbackThread.startThread(new Runnable() {
            @Override
            public void run() {
                final Status status = checkDomainIsSAMLViaCheckinServer(
                        context, userData, msg);
                if (status != null) {
                    final Bundle data = msg.getData();
                    data.putString(Key.STATUS.name(), status.name());
                    Log.i(TAG, "Got response: " + status.toString());
                }
            }
        }, msg);
    }

    /**
     * getOAuthRequestTokenSync assigns a status on every path, including the switch default and
     * each catch.
     */
    public CancelableCallbackThread getOAuthRequestToken(final Context context,
            final HashMap<String, Object> userData, final Message msg) {
        return CancelableCallbackThread.startThread(new Runnable() {
            @Override
            public void run() {
                final Status status = getOAuthRequestTokenSync(context, userData, msg);
                if (status != null) {
                    final Bundle data = msg.getData();
                    data.putString(Key.STATUS.name(), status.name());
                    Log.i(TAG, "Got response: " + status.toString());
                }
            }
        }, msg);
    }

    /**
     * This must run after getOAuthRequestToken has stored the request token and secret, and after
     * the verifier has been placed in userData.
     */
    public CancelableCallbackThread getOAuthAccessToken(final Context context,
            final HashMap<String, Object> userData, final Message msg) {
        return CancelableCallbackThread.startThread(new Runnable() {
            @Override
            public void run() {
                final Status status = getOAuthAccessTokenSync(context, userData, msg);
                if (status != null) {
                    final Bundle data = msg.getData();
                    data.putString(Key.STATUS.name(), status.name());
                    Log.i(TAG, "Got response: " + status.toString());
                }
            }
        }, msg);
    }

    /**
     * Clears the web-login start URL, then sends the domain to checkdomain. A missing domain gives
     * BAD_REQUEST with no request sent. A BAD_REQUEST reply whose detail is "nodomain" (in any
     * case) is reported as BAD_USERNAME. Otherwise a true webLogin flag stores a start URL built
     * from the domain, and captcha data is copied whatever the status.
     */
    public Status checkDomainIsSAMLViaCheckinServer(final Context context,
            final HashMap<String, Object> userData, final Message msg) {
        Status status;
        try {
            // Cleared first so a failed or non-web-login check leaves no URL from an earlier
            // domain behind.
            userData.put(Key.SAML_LOGIN_START_URL.getWire(), null);
            final String domain = (String) userData.get(Key.ENTERPRISE_DOMAIN_NAME.getWire());
            if (domain == null) {
                status = Status.BAD_REQUEST;
            } else {
                final HttpHelper httpHelper = HttpHelper.getInstance(context);
                JSONStringer json = new JSONStringer();
                json = json.object();
                json.key(Key.DOMAIN.getWire()).value(domain);
                json.endObject();
                final String responseJson = httpHelper.requestJson(
                        CHECKIN_CHECK_DOMAIN, json);
                final JSONObject response = new JSONObject(responseJson);
                status = Status.valueOf((String)response.get(Key.STATUS.getWire()));
                if (status == Status.BAD_REQUEST && response.has(Key.DETAIL.getWire()) &&
                        "nodomain".equalsIgnoreCase(
                                (String) response.get(Key.DETAIL.getWire()))) {
                    status = Status.BAD_USERNAME;
                } else {
                    // The webLogin value is read as a Boolean. A false value, or no value at all,
                    // leaves the start URL null.
                    if (response.has(Key.WEB_LOGIN.getWire()) &&
                            (Boolean) response.get(Key.WEB_LOGIN.getWire())) {
                        userData.put(Key.SAML_LOGIN_START_URL.getWire(),
                                SAMLUtils.makeWebLoginStartUrl(useTestGaia(context), domain));
                    }
                    copyCaptchaData(response, userData);
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            status = Status.BAD_REQUEST;
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            status = Status.BAD_REQUEST;
        } catch (HttpHelperException ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            status = Status.BAD_REQUEST;
        } catch (SocketTimeoutException e) {
            status = Status.SOCKET_TIMEOUT;
        } catch (IOException e) {
            status = Status.NETWORK_ERROR;
        }
        return status;
    }

    /**
     * Builds an OAuth GET for the request-token endpoint using the consumer key and secret
     * "anonymous". The callback, scope and display name go in as parameters, and newRequestMessage
     * adds the required OAuth parameters and signature. The signed parameters are sent as a query
     * string through HttpHelper.requestUrl. The form reply is parsed into userData.
     */
    public Status getOAuthRequestTokenSync(Context context,
            final HashMap<String, Object> userData, final Message msg) {
        Status status;
        try {
            Log.i(TAG, "oauthGetRequestTokenSync ");
            final Map<String, String> parameterMap = new HashMap<String, String>();
            parameterMap.put("oauth_callback", "oauth://gls/callback");
            parameterMap.put("scope", "https://www.google.com/accounts/OAuthLogin");
            parameterMap.put("xoauth_displayname", "Android Login Service");

            final OAuthServiceProvider provider =
                    new OAuthServiceProvider("*not-used*", "*not-used*", "*not-used*");
            final OAuthConsumer consumer =
                    new OAuthConsumer("*not-used*", "anonymous", "anonymous", provider);
            final OAuthAccessor accessor = new OAuthAccessor(consumer);

            final OAuthMessage message =
                    accessor.newRequestMessage("GET",
                            "https://www.google.com/accounts/OAuthGetRequestToken",
                                    parameterMap.entrySet());
            String baseUrl = "https://www.google.com/accounts/OAuthGetRequestToken";

            // OAuth.addParameters form-encodes each name and value and appends them after the base
            // URL, so the signature travels in the query string.
            String testUrl = OAuth.addParameters(baseUrl, message.getParameters());
            final HttpHelper httpHelper = HttpHelper.getInstance(context);

            Log.i(TAG, "Requesting " + testUrl);
            final HttpResponse response = httpHelper.requestUrl(testUrl);
            // The body is read only on HTTP 200. For any other code it stays empty and is never
            // parsed.
            String contentString = "";
            if (response.getStatusLine().getStatusCode() == 200) {
                contentString = EntityUtils.toString(response.getEntity());
            }

            Log.i(TAG, "Got " + response.getStatusLine().toString());
            if (response.getStatusLine().getStatusCode() == 200) {
                // The body carries the token secret, so only its size is logged
                Log.i(TAG, "Response content length " + contentString.length());
            }

            // Both entries are cleared before the switch, so a failed response leaves null rather
            // than a stale token. A 200 body that lacks one of the fields also leaves it null
            // while still reporting SUCCESS.
            userData.put(Key.OAUTH_REQUEST_TOKEN.getWire(), null);
            userData.put(Key.OAUTH_REQUEST_TOKEN_SECRET.getWire(), null);

            switch (response.getStatusLine().getStatusCode()) {
            case 200:
                // decodeForm splits an ampersand-separated body into name-value pairs. For
                // example, "oauth_token=t&oauth_token_secret=s" stores t as the request token and
                // s as its secret. Other names are ignored.
                final List<OAuth.Parameter> resultList = OAuth.decodeForm(contentString);
                Iterator<OAuth.Parameter> iter = resultList.iterator();
                while (iter.hasNext()) {
                    OAuth.Parameter param = iter.next();
                    if (param.getKey().equals(Key.OAUTH_TOKEN_URL_PARAM.getWire())) {
                        userData.put(Key.OAUTH_REQUEST_TOKEN.getWire(), param.getValue());
                    } else if (param.getKey().equals(Key.OAUTH_TOKEN_SECRET_URL_PARAM.getWire())) {
                        userData.put(Key.OAUTH_REQUEST_TOKEN_SECRET.getWire(), param.getValue());
                    }
                }
                status = Status.SUCCESS;
                break;

            // 400 means BAD_REQUEST here, whereas the access-token request reads the same code as
            // OAUTH_DENIED_BY_USER.
            case 400:
                status = Status.BAD_REQUEST;
                break;

            case 500:
                status = Status.SERVER_ERROR;
                break;

            default:
                status = Status.NETWORK_ERROR;
                break;
            }
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            status = Status.BAD_REQUEST;
        } catch (HttpHelperException ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            status = Status.BAD_REQUEST;
        } catch (SocketTimeoutException e) {
            status = Status.SOCKET_TIMEOUT;
        } catch (IOException e) {
            status = Status.NETWORK_ERROR;
        } catch (URISyntaxException ex) {
            status = Status.BAD_REQUEST;
        } catch (OAuthException ex) {
            status = Status.BAD_REQUEST;
        }
        return status;
    }

    /**
     * Sends the verifier, signed with the request token and its secret. The returned token and
     * secret are stored under the access-token keys, where loginSync later picks them up. These
     * entries are not cleared first, so a non-200 reply leaves whatever userData already held.
     */
    public Status getOAuthAccessTokenSync(Context context,
            final HashMap<String, Object> userData, final Message msg) {
        Status status;
        try {
            Log.i(TAG, "oauthGetAccessTokenSync ");
            final Map<String, String> parameterMap = new HashMap<String, String>();
            // The verifier must already be in userData. It becomes one of the parameters that are
            // signed and sent.
            parameterMap.put("oauth_verifier", (String)userData.get(
                    Key.OAUTH_REQUEST_TOKEN_VERIFIER.getWire()));

            final OAuthServiceProvider provider =
                    new OAuthServiceProvider("*not-used*", "*not-used*", "*not-used*");
            final OAuthConsumer consumer =
                    new OAuthConsumer("*not-used*", "anonymous", "anonymous", provider);
            new OAuthAccessor(consumer);

            // The request token and its secret go with the access token request
            final OAuthAccessor accessor = new OAuthAccessor(consumer);
            // The request token fills the accessor's token slot, so the library sends it as
            // oauth_token and signs with tokenSecret.
            accessor.accessToken = (String)userData.get(Key.OAUTH_REQUEST_TOKEN.getWire());
            accessor.tokenSecret =
                    (String)userData.get(Key.OAUTH_REQUEST_TOKEN_SECRET.getWire());

            final OAuthMessage message =
                    accessor.newRequestMessage("GET",
                            "https://www.google.com/accounts/OAuthGetAccessToken",
                            parameterMap.entrySet());
            String getAccessTokenURL =
                    "https://www.google.com/accounts/OAuthGetAccessToken";

            String testUrl = OAuth.addParameters(getAccessTokenURL,
                    message.getParameters());
            final HttpHelper httpHelper = HttpHelper.getInstance(context);

            // The full URL carries the request token, so only the base URL is logged
            Log.i(TAG, "Requesting " + getAccessTokenURL);
            // The full URL, including the signed parameters, is what goes out; only the logged
            // string omits them.
            final HttpResponse response = httpHelper.requestUrl(testUrl);
            String contentString = "";
            if (response.getStatusLine().getStatusCode() == 200) {
                contentString = EntityUtils.toString(response.getEntity());
            }

            Log.i(TAG, "Got " + response.getStatusLine().toString());
            if (response.getStatusLine().getStatusCode() == 200) {
                // The body carries the access token and secret, so only its size is logged
                Log.i(TAG, "Response content length " + contentString.length());
            }

            switch (response.getStatusLine().getStatusCode()) {
            case 200:
                // Parsed the same way as the request-token reply, except that the values go to the
                // access-token keys.
                final List<OAuth.Parameter> resultList = OAuth.decodeForm(contentString);
                Iterator<OAuth.Parameter> iter = resultList.iterator();
                while (iter.hasNext()) {
                    OAuth.Parameter param = iter.next();
                    if (param.getKey().equals(Key.OAUTH_TOKEN_URL_PARAM.getWire())) {
                        userData.put(Key.OAUTH_ACCESS_TOKEN.getWire(), param.getValue());
                    } else if (param.getKey().equals(Key.OAUTH_TOKEN_SECRET_URL_PARAM.getWire())) {
                        userData.put(Key.OAUTH_ACCESS_TOKEN_SECRET.getWire(), param.getValue());
                    }
                }
                status = Status.SUCCESS;
                break;

            // A 400 at this step is reported as OAUTH_DENIED_BY_USER rather than BAD_REQUEST.
            case 400:
                status = Status.OAUTH_DENIED_BY_USER;
                break;

            case 500:
                status = Status.SERVER_ERROR;
                break;

            // Any code other than 200, 400 or 500 is reported as NETWORK_ERROR.
            default:
                status = Status.NETWORK_ERROR;
                break;
            }
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            status = Status.BAD_REQUEST;
        } catch (HttpHelperException ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            status = Status.BAD_REQUEST;
        } catch (SocketTimeoutException e) {
            status = Status.SOCKET_TIMEOUT;
        } catch (IOException e) {
            status = Status.NETWORK_ERROR;
        } catch (OAuthException ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            status = Status.BAD_REQUEST;
        } catch (URISyntaxException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            status = Status.BAD_REQUEST;
        }
        return status;
    }
}
