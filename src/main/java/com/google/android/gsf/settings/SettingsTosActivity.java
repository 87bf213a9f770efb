/*
 * Shows the terms of service, building a locale-specific URL from Gservices templates on a fresh
 * launch. onCreate fills the placeholders in the template, hands the URL to
 * GoogleWebContentHelper, then tries an external web info viewer and finishes if one starts.
 * Otherwise it shows a dialog holding the helper's layout, or an error dialog for a linked user
 * without a browser. getWebView finds the WebView inside the helper's layout. Its state is saved
 * together with a flag, so a recreated activity restores the page instead of rebuilding the URL.
 * onDestroy dismisses whichever dialog was shown.
 */
package com.google.android.gsf.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.common.GoogleWebContentHelper;
import com.google.android.gsf.Gservices;
import com.google.android.gsf.R;

import java.util.Locale;

/**
 * Class for displaying the Google TOS to the user.
 */
public class SettingsTosActivity extends Activity {
    private static final String TAG = "SettingsTosActivity";
    private static final String HARDCODED_DEFAULT_SETTINGS_TOS_URL =
            "http://www.google.com/intl/%s/mobile/android/basic/phone-legal.html";

    /**
     * Created first in onCreate; getWebView returns null until then.
     */
    private GoogleWebContentHelper mHelper;
    protected static final boolean LOCAL_LOGV = Log.isLoggable(TAG, Log.VERBOSE);

    // Leaky dialog - will be dismissed when activity is done.
    private Dialog mDialog;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mHelper = new GoogleWebContentHelper(this);
        boolean isRestoring = false;
        if (icicle != null) {
            // Only onSaveInstanceState sets this flag, and only when a WebView existed, so a
            // bundle without it takes the full URL path.
            isRestoring = icicle.getBoolean("savedWebView");
        }
        if (isRestoring) {
            // we're restoring, so we don't care what url to use
            WebView wv = getWebView();
            if (wv != null) {
                wv.restoreState(icicle);
                wv.getSettings().setJavaScriptEnabled(true);
            }
        } else {
            // we're not restoring, so build the url and try an external web info viewer first
            String prettyUrl = Gservices.getString(
                    getContentResolver(), "settings_tos_pretty_url");
            String url = Gservices.getString(
                    getContentResolver(), "settings_tos_url");
            if (TextUtils.isEmpty(url)) {
                if (LOCAL_LOGV) {
                    Log.v(TAG, "settings_tos_url not in gservices, using fallback: "
                            + HARDCODED_DEFAULT_SETTINGS_TOS_URL);
                }
                // The hardcoded template carries only the %s placeholder.
                url = HARDCODED_DEFAULT_SETTINGS_TOS_URL;
            }
            String language = Locale.getDefault().getLanguage().toLowerCase();
            String country = Locale.getDefault().getCountry();
            TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // do this before replacing the string in case we fallback
            if (tmgr != null && !TextUtils.isEmpty(tmgr.getSimCountryIso())) {
                // A non-empty SIM country overrides the locale country before any placeholder is
                // filled, so the %s fallback below also uses it.
                country = tmgr.getSimCountryIso();
            }
            country = country.toLowerCase();

            if (url.contains("%m")) {
                boolean replacedWithMcc = false;
                if (tmgr != null) {
                    String mcc = tmgr.getSimOperator();
                    if (mcc != null) {
                        if (!mcc.equals("")) {
                            try {
                                // Only the first three characters are parsed, and the int form
                                // drops leading zeros. For example, an operator string of "310260"
                                // yields 310, so %m becomes "310".
                                int m = Integer.parseInt(mcc.substring(0, 3));
                                if (m != 0) {
                                    url = url.replace("%m", Integer.toString(m));
                                    replacedWithMcc = true;
                                }
                            } catch (NumberFormatException e) {
                                // malformed mcc/mnc? just replace the %m with %s and
                                // we'll handle it below
                                Log.w(TAG, "bad sim operator string [" + mcc + "]");
                            }
                        }
                    }
                }

                // A missing telephony service, an empty or unparsable operator, or an MCC of 0 all
                // turn %m into %s, so the URL gets language_country instead.
                if (!replacedWithMcc) {
                    url = url.replace("%m", "%s");
                }
            }

            // Placeholders in the url:
            // %s -> language_country
            // %y -> language
            // %z -> country

            if (url.contains("%s")) {
                // For example, language "en" with SIM country "US" becomes "en_us", since both
                // parts were lowercased above.
                url = url.replace("%s", language + "_" + country);
            }
            if (url.contains("%y")) {
                url = url.replace("%y", language);
            }

            if (url.contains("%z")) {
                url = url.replace("%z", country);
            }

            WebView wv = getWebView();
            if (wv != null) {
                wv.getSettings().setJavaScriptEnabled(true);
            }

            // The helper starts loading before the external viewer is tried, so it already has the
            // URL when the activity falls through to the dialog.
            mHelper.setUrls(url, prettyUrl)
                    .setUnsuccessfulMessage(getString(R.string.gls_settings_tos_activity_unsuccessful_message))
                    .loadUrl();
            try {
                Intent intent = new Intent("com.google.android.pano.action.VIEW_WEB_INFO",
                        Uri.parse(url));
                startActivity(intent);
                // A successful launch hands the display to the other app, so no dialog is built.
                finish();
                return;
            } catch (ActivityNotFoundException e) {
              // no web info viewer available, use the webview dialog
            }
        }

        UserManager userManager = UserManager.get(this);
        // A linked user with no activity for web URLs gets the error dialog instead of the web
        // content.
        if ((userManager.isLinkedUser()) && (!isBrowserEnabled())) {
          // If we are a linked user and there is no browser installed, then show an error dialog
          mDialog = makeErrorDialog();
        } else {
          // Otherwise, show the normal tos dialog
          mDialog = makeTosDialog();
        }

        mDialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        WebView wv = getWebView();
        if (wv != null) {
            // we're saving state, so next time we come here we don't have
            // to hit the server
            outState.putBoolean("savedWebView", true);
            wv.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (mDialog != null) {
            // mDialog stays null if onCreate returned early after launching the external viewer.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
        super.onDestroy();
    }

    private Dialog makeTosDialog() {
        String prettyUrl = getString(R.string.gls_settings_tos_activity_title);
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setView(mHelper.getLayout())
                .setTitle(prettyUrl)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Skips finish when the activity is already finishing by some other path.
                        if (!isFinishing()) {
                            SettingsTosActivity.this.finish();
                        }
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Key events are passed to the helper, and its return value decides
                        // whether the dialog consumes them.
                        return mHelper.handleKey(event);
                    }
                });
        return builder.create();
    }

    private Dialog makeErrorDialog() {
      String prettyUrl = getString(R.string.gls_settings_tos_activity_title);
      AlertDialog.Builder builder = new AlertDialog.Builder(this,
          AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
      builder
        .setMessage(R.string.error_limited_user_message)
        .setTitle(prettyUrl)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (!isFinishing()) {
              SettingsTosActivity.this.finish();
            }
          }
        });
        return builder.create();
    }

    private WebView getWebView() {
        if (mHelper == null) {
            return null;
        }
        ViewGroup layoutView = mHelper.getLayout();
        // Only direct children of the helper layout are checked, and the first WebView found is
        // returned.
        for (int i = 0; i < layoutView.getChildCount(); i++) {
            View v = layoutView.getChildAt(i);
            if (v instanceof WebView) {
                return (WebView) v;
            }
        }
        return null;
    }

    /**
     * Determines if a browser is available.
     * @return True if at least one browser is installed on the device.
     */
    private boolean isBrowserEnabled() {
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/"));
      // Resolving with no flags means any activity that handles ACTION_VIEW for an http URI counts
      // as a browser.
      return getPackageManager().resolveActivity(browserIntent, 0) != null;
    }
}
