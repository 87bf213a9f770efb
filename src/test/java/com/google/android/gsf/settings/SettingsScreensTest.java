/*
 * Tests the location-consent and terms-of-service screens and the use-location setting. start
 * resolves an intent through the manifest the way the system does, builds that activity and runs
 * queued work; useLocation reads the stored value. The tests check which screen each action
 * reaches, and what the consent dialog stores: 2 when declined and 1 when accepted. They also
 * check the disable extra, which stores 0, how the listener mirrors the master package lists, and
 * how the terms URL is filled in from settings and the SIM.
 */
package com.google.android.gsf.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gsf.Device;
import com.google.android.gsf.R;
import com.google.android.gsf.UseLocationForServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Action of the consent screen; the launch receiver forwards to it.
     */
    private static final String CONSENT = "com.google.android.gsf.GOOGLE_APPS_LOCATION_SETTINGS";
    private static final String TOS = "com.google.android.gsf.action.VIEW_TOS";

    /** Starts the activity that the manifest gives the intent, as Android does. */
    private static Activity start(Intent intent) throws Exception {
        // MATCH_DEFAULT_ONLY keeps to activities whose filter takes the default category, as
        // startActivity does.
        String name = Device.app().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
        Activity activity = Robolectric.buildActivity(
                Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        // Lets the activity's queued work run before the test looks at it.
        Device.run();
        return activity;
    }

    private static int useLocation() {
        return UseLocationForServices.getUseLocationForServices(Device.app());
    }

    @Test
    public void receiverOpensTheConsentOnlyWhileLocationIsOff() throws Exception {
        Intent launch = new Intent("com.google.android.gsf.action.LAUNCH_LOCATION_SETTINGS");
        // While location for services is off, the receiver starts the consent activity.
        Device.broadcast(launch);
        Intent started = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(CONSENT, started.getAction());
        assertTrue(start(started) instanceof ConfirmLgaaylActivity);

        // Forces the value on; after that, the same broadcast must start nothing.
        UseLocationForServices.forceSetUseLocationForServices(Device.app(), true);
        Device.broadcast(launch);
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
    }

    @Test
    public void consentTurnsLocationOnOnlyWhenAcceptedThenLeadsToSystemSettings() throws Exception {
        // Declining finishes the screen and stores 2.
        Activity declined = start(new Intent(CONSENT));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.run();
        assertTrue(declined.isFinishing());
        assertEquals(2, useLocation());

        // Accepting finishes the screen and stores 1.
        Activity accepted = start(new Intent(CONSENT));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.run();
        assertTrue(accepted.isFinishing());
        assertEquals(1, useLocation());

        // With the value already 1, the screen opens the system location source settings and
        // finishes.
        Activity on = start(new Intent(CONSENT));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(on).getNextStartedActivity().getAction());
        assertTrue(on.isFinishing());
    }

    @Test
    public void useLocationActivitySetsTheValueAndReturnsOk() throws Exception {
        Intent intent = new Intent("com.google.android.gsf.action.SET_USE_LOCATION_FOR_SERVICES");
        // A copy, so the base intent keeps no disable extra for the second start below.
        Activity off = start(new Intent(intent).putExtra("disable", true));
        assertEquals(Activity.RESULT_OK, shadowOf(off).getResultCode());
        assertEquals(0, useLocation());
        // Without the extra, the same action stores 1.
        start(intent);
        assertEquals(1, useLocation());
    }

    @Test
    public void listenerCopiesTheMasterListsWhenOffAndClearsThemWhenOn() {
        ContentResolver cr = Device.app().getContentResolver();
        Settings.Secure.putString(cr, "masterLocationPackagePrefixBlacklist", "com.black");
        Settings.Secure.putString(cr, "masterLocationPackagePrefixWhitelist", "com.white");
        // While the value is off, the master lists are copied into the working lists.
        UseLocationForServices.setUseLocationForServices(Device.app(), false);
        Device.run();
        assertEquals("com.black", Settings.Secure.getString(cr, "locationPackagePrefixBlacklist"));
        assertEquals("com.white", Settings.Secure.getString(cr, "locationPackagePrefixWhitelist"));

        UseLocationForServices.setUseLocationForServices(Device.app(), true);
        Device.run();
        // Turning the value on sets both lists to empty strings rather than removing them.
        assertEquals("", Settings.Secure.getString(cr, "locationPackagePrefixBlacklist"));
        assertEquals("", Settings.Secure.getString(cr, "locationPackagePrefixWhitelist"));
    }

    @Test
    public void termsUrlIsFilledFromSettingsAndSimAndHandedToTheViewer() throws Exception {
        // The placeholders are filled in: with operator 310260 and SIM country US, %m becomes 310
        // and %s, %y and %z become en_us, en and us, as asserted below.
        Device.settings("settings_tos_url", "http://tos.test/%m/%s/%y/%z");
        TelephonyManager tm = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("310260");
        shadowOf(tm).setSimCountryIso("US");
        ComponentName viewer = new ComponentName("tv.viewer", "tv.viewer.WebInfo");
        IntentFilter filter = new IntentFilter("com.google.android.pano.action.VIEW_WEB_INFO");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        // Registers a viewer for VIEW_WEB_INFO with an http data filter, so the screen can hand
        // the URL to it.
        shadowOf(Device.app().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(Device.app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // checkActivities makes starting an activity that nothing resolves fail, so the screen's
        // path depends on whether a viewer exists.
        shadowOf(Device.app()).checkActivities(true);

        Activity tos = start(new Intent(TOS));
        assertEquals("http://tos.test/310/en_us/en/us",
                shadowOf(tos).getNextStartedActivity().getDataString());
        // Once the URL is handed to the viewer, the screen finishes.
        assertTrue(tos.isFinishing());
    }

    @Test
    public void withoutAViewerTheTermsShowInTheDialogOrTheLinkedUserError() throws Exception {
        Device.settings("settings_tos_pretty_url", "g.co/tos");
        // No viewer is registered here, so the screen shows its own dialog and stays open.
        shadowOf(Device.app()).checkActivities(true);
        Activity tos = start(new Intent(TOS));
        assertFalse(tos.isFinishing());
        ViewGroup layout = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The dialog layout holds the text view at index 0 and the WebView at index 1.
        WebView web = (WebView) layout.getChildAt(1);
        // The page loaded when no settings_tos_url is set.
        String url = "http://www.google.com/intl/en_us/mobile/android/basic/phone-legal.html";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // A load error replaces the text with the failure message, followed by the pretty URL on a
        // new line.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", url);
        assertEquals(tos.getString(R.string.gls_settings_tos_activity_unsuccessful_message)
                + "\ng.co/tos", ((TextView) layout.getChildAt(0)).getText().toString());

        // For a linked user the screen shows an error dialog instead of the terms.
        shadowOf((UserManager) Device.app().getSystemService(Context.USER_SERVICE))
                .setIsLinkedUser(true);
        start(new Intent(TOS));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tos.getString(R.string.error_limited_user_message),
                shadowOf(error).getMessage().toString());
    }
}
