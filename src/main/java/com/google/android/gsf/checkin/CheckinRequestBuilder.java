package com.google.android.gsf.checkin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.DropBoxManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gsf.checkin.proto.Checkin$AndroidCheckinRequest;
import com.google.android.gsf.checkin.proto.CheckinMessageTypes;
import com.google.android.gsf.settings.IdUtils;
import com.google.common.io.protocol.ProtoBuf;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Fills a check-in request ({@link CheckinMessageTypes#ANDROID_CHECKIN_REQUEST}): the device's
 * build, ids, network, locale, time zone, accounts and the DropBox entries to upload. The body of
 * the request (tag 4) is an {@link CheckinMessageTypes#ANDROID_CHECKIN_PROTO}.
 */
public class CheckinRequestBuilder {
  private static final String TAG = "CheckinRequestBuilder";

  /** The token type whose cached value is sent as an account cookie. */
  private static final String COOKIE_TOKEN_TYPE = "SID";

  /** A check-in request whose body is empty. */
  public static Checkin$AndroidCheckinRequest newRequest() {
    Checkin$AndroidCheckinRequest request = new Checkin$AndroidCheckinRequest();
    request.setProtoBuf(4, new ProtoBuf(CheckinMessageTypes.ANDROID_CHECKIN_PROTO));
    return request;
  }

  private static ProtoBuf body(ProtoBuf request) {
    return request.getProtoBuf(4);
  }

  private static ProtoBuf build(ProtoBuf request) {
    ProtoBuf body = body(request);
    if (!body.has(1)) {
      body.setProtoBuf(1, new ProtoBuf(CheckinMessageTypes.ANDROID_BUILD_PROTO));
    }
    return body.getProtoBuf(1);
  }

  private static void setIfKnown(ProtoBuf proto, int tag, String value) {
    if (value != null) {
      proto.setString(tag, value);
    }
  }

  public static void addBuildProperties(ProtoBuf request) {
    ProtoBuf build = build(request);
    setIfKnown(build, 1, Build.FINGERPRINT);
    setIfKnown(build, 2, Build.HARDWARE);
    setIfKnown(build, 3, Build.BRAND);
    setIfKnown(build, 4, Build.getRadioVersion());
    setIfKnown(build, 5, Build.BOOTLOADER);
    build.setLong(7, Build.TIME);
    setIfKnown(build, 9, Build.DEVICE);
    build.setInt(10, Build.VERSION.SDK_INT);
    setIfKnown(build, 11, Build.MODEL);
    setIfKnown(build, 12, Build.MANUFACTURER);
    setIfKnown(build, 13, Build.PRODUCT);
  }

  /** The version code of this app. */
  public static void addPackageProperties(Context context, ProtoBuf request) {
    try {
      build(request).setInt(8, context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0).versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      Log.w(TAG, "No package info for " + context.getPackageName());
    }
  }

  /** The phone's operators, whether it roams, and the Wi-Fi MAC address. */
  public static void addNetworkProperties(TelephonyManager tm, WifiManager wm,
      NetworkInfo mobileNetInfo, ProtoBuf request) {
    if (tm != null) {
      setIfKnown(body(request), 6, tm.getNetworkOperator());
      setIfKnown(body(request), 7, tm.getSimOperator());
    }
    body(request).setString(8, mobileNetInfo == null ? "notmobile"
        : mobileNetInfo.isRoaming() ? "mobile-roaming" : "mobile-notroaming");
    WifiInfo wifi = wm == null ? null : wm.getConnectionInfo();
    if (wifi != null && wifi.getMacAddress() != null) {
      request.addString(9, wifi.getMacAddress());
      request.addString(19, "wifi");
    }
  }

  public static void addLocaleProperty(Locale locale, ProtoBuf request) {
    request.setString(6, locale.toString());
  }

  /**
   * The android id the server gave (or, before it gives one, the id migrated from an older
   * release), and the security token it sent with it.
   */
  public static void addIdProperties(Context context, long securityToken, ProtoBuf request) {
    long androidId = IdUtils.getAndroidId(context);
    if (androidId != 0) {
      request.setLong(2, androidId);
    }
    if (securityToken != 0) {
      request.setLong(13, securityToken);
    }
  }

  public static void addMarketProperty(String marketData, ProtoBuf request) {
    request.setString(8, marketData);
  }

  /** One cookie for each Google account: its cached SID token. */
  public static void addAccountInfo(Context context, ProtoBuf request) {
    AccountManager am = AccountManager.get(context);
    for (Account account : am.getAccountsByType("com.google")) {
      String token = am.peekAuthToken(account, COOKIE_TOKEN_TYPE);
      if (token != null) {
        request.addString(Checkin$AndroidCheckinRequest.ACCOUNT_COOKIE, token);
      }
    }
  }

  public static void addTimeZone(TimeZone timeZone, ProtoBuf request) {
    request.setString(12, timeZone.getID());
  }

  /**
   * Adds the DropBox entries after the bookmark, in time order, while the request stays within
   * maxRequestBytes (the first always goes, so each request makes progress). Entries longer than
   * maxEventBytes are cut. A setting {@code checkin_dropbox_upload:<tag>} (or
   * {@code checkin_dropbox_upload} for every tag) of "false" skips a tag.
   *
   * @return the time of the last entry added or skipped: the next request's bookmark
   */
  public static long addEvents(DropBoxManager dropbox, int maxRequestBytes, int maxEventBytes,
      Map<String, String> tagOverrides, long bookmark, ProtoBuf request) {
    int bytes = 0;
    for (DropBoxManager.Entry entry; (entry = dropbox.getNextEntry(null, bookmark)) != null; ) {
      try {
        String tag = entry.getTag();
        String upload = tagOverrides.get("checkin_dropbox_upload:" + tag);
        if (upload == null) {
          upload = tagOverrides.get("checkin_dropbox_upload");
        }
        if (!"false".equals(upload)) {
          String text = entry.getText(maxEventBytes);
          int size = tag.length() + (text == null ? 0 : text.length());
          if (bytes > 0 && bytes + size > maxRequestBytes) {
            break;
          }
          bytes += size;
          ProtoBuf event = new ProtoBuf(CheckinMessageTypes.ANDROID_EVENT_PROTO);
          event.setString(1, tag);
          setIfKnown(event, 2, text);
          event.setLong(3, entry.getTimeMillis());
          body(request).addProtoBuf(3, event);
        }
        bookmark = entry.getTimeMillis();
      } finally {
        entry.close();
      }
    }
    return bookmark;
  }

  /** Invalidates the tokens that {@link #addAccountInfo} sent as cookies. */
  public static void invalidateAuthTokens(Context context, List<String> accountCookies) {
    AccountManager am = AccountManager.get(context);
    for (String cookie : accountCookies) {
      am.invalidateAuthToken("com.google", cookie);
    }
  }
}
