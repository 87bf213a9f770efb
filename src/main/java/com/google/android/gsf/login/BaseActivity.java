/*
 * Base activity for the setup and login screens, built around one FrameLayout. Children 0 and 1
 * are the open-keyboard and close-keyboard prompts made by initViews. Child 2 is the subclass's
 * own content, added through addContentView after onCreate. updateView picks which child shows
 * from the static mRequestedView and the hardware keyboard state. State that must outlive one
 * screen lives in the static mUserData map, which onCreate seeds and onSetupComplete passes on.
 * Annotated string resources become policy links through LinkSpan.linkify, and each link opens a
 * WebViewDialog whose URL comes from AndroidPolicy.getSecureUrl.
 */
package com.google.android.gsf.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Annotation;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.EventLog;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.common.GoogleWebContentHelper;
import com.google.android.gsf.Gservices;
import com.google.android.gsf.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Implements TextWatcher so subclasses can register this activity on their edit fields; each edit
 * ends in afterTextChanged, which calls updateWidgetState.
 */
public class BaseActivity extends NetworkMonitoringActivity
                          implements TextWatcher {

    /**
     * Static so the nested enum can test it; LOCAL_LOGV below is evaluated once per instance
     * instead.
     */
    protected final static boolean STATIC_LOGV =
                                       Log.isLoggable("SetupWizard", Log.VERBOSE);

    protected final boolean LOCAL_LOGV = Log.isLoggable("SetupWizard", Log.VERBOSE);
    
    protected TextView mOpenKeyboardTitle;
    protected TextView mCloseKeyboardTitle;
    
    private FrameLayout mFrameLayout;

    private Handler mHandler = new Handler();


    /**
     * The policy dialog now open, if any. It is set by showAgreement and cleared by the dialog's
     * close and cancel handlers and by onDestroy. While set, updateView hides and reshows it with
     * the content.
     */
    private AlertDialog mAgreementView;

    /**
     * Only the view passed with primary=true; its enabled state decides whether a default-button
     * action calls start().
     */
    private View mPrimaryButton;

    /**
     * Decides whether dispatchKeyEvent lets the hardware back key through. onCreate sets it to
     * !isFirstRun(), and setBackButton or overrideAllowBackHardkey can later set it to true.
     */
    protected boolean mAllowBackHardKey;

    /**
     * Left null until the first onCreate in the process stores backupExists(); after that, later
     * activities reuse the stored value.
     */
    static Boolean doRestore = null;

    /**
     * Each constant holds a title resource, a Gservices key, a fallback URL template, a
     * last-resort URL and the tag that string annotations use to name it.
     */
    protected enum AndroidPolicy {
        GOOGLE_TERMS_OF_SERVICE(R.string.google_terms_of_service_title,
                "setup_google_tos_url",
                "http://www.google.com/intl/%y_%z/mobile/android/google-tos.html",
                getFallbackTosUrl(),
                "tos"),
        GOOGLE_PRIVACY_POLICY(R.string.google_privacy_policy_title,
                "setup_google_privacy_url",
                "http://www.google.com/intl/%s/mobile/android/google-privacy.html",
                "file:///android_asset/html/en_us/google-privacy.html",
                "google_privacy"),
        ANDROID_PRIVACY_POLICY(R.string.android_privacy_policy_title,
                "setup_android_privacy_url",
                "http://www.google.com/intl/%s/mobile/android/privacy.html",
                "file:///android_asset/html/en_us/android-privacy.html",
                "android_privacy");

        private AndroidPolicy(int titleResourceId, String gservicesProperty,
                String fallbackUrl, String failUrl,
                String tag) {
            mTitleResourceId = titleResourceId;
            mGservicesProperty = gservicesProperty;
            mFallbackUrl = fallbackUrl;
            mFailUrl = failUrl;
            mTag = tag;
        }

        public int getTitleResId() {
            return mTitleResourceId;
        }
        /**
         * The URL comes from Gservices, then from the fallback template when that is empty, then
         * from the fail URL. Placeholders are expanded in the order %m, %s, %y, %z. Because %m
         * runs first, an mcc of 0 turns %m into %s, which the next step fills with the locale. For
         * example, ".../intl/%s/..." under locale de_DE becomes ".../intl/de_de/...".
         */
        public String getSecureUrl(ContentResolver cr, Context context) {
            String val = Gservices.getString(cr, mGservicesProperty);
            if (TextUtils.isEmpty(val)) {
                if (STATIC_LOGV) Log.v("SetupWizard", mGservicesProperty + " not in gservices, using: " + mFallbackUrl);
                val = mFallbackUrl;
            }
            if (TextUtils.isEmpty(val)) {
                if (STATIC_LOGV) Log.v("SetupWizard", mFallbackUrl + " not set, using: " + mFailUrl);
                val = mFailUrl;
            }
            // Any exception while reading the configuration is swallowed and leaves %m in the URL.
            if (val.contains("%m")) {
                try {
                    Configuration rawconf = new Configuration();
                    Settings.System.getConfiguration(cr, rawconf);
                    if (rawconf.mcc != 0) {
                        val = val.replace("%m", Integer.toString(rawconf.mcc));
                    } else {
                        val = val.replace("%m", "%s");
                    }
                } catch (Exception e) {}
                // fall through to filling out locale...
            }
            if (val.contains("%s")) {
                Locale loc = Locale.getDefault();
                // Language, an underscore, then the lower-cased country; locale en_GB gives
                // "en_gb".
                String language = loc.getLanguage() + "_" + loc.getCountry().toLowerCase();
                val = val.replace("%s", language);
            }
            if (val.contains("%y")) {
                Locale loc = Locale.getDefault();
                String language = loc.getLanguage();
                val = val.replace("%y", language);
            }
            // Without a telephony service, or when mcc is 0, the locale's lower-cased country is
            // used. Otherwise the SIM country ISO is used, with "us" when that is empty. The terms
            // template "%y_%z" under locale fr_FR with no mcc gives "fr_fr".
            if (val.contains("%z")) {
                try {
                    TelephonyManager tm = (TelephonyManager)
                        context.getSystemService(Context.TELEPHONY_SERVICE);
                    Configuration rawconf = new Configuration();
                    Settings.System.getConfiguration(cr, rawconf);
                    if (tm == null || rawconf.mcc == 0) {
                        String country = Locale.getDefault().getCountry().toLowerCase();
                        val = val.replace("%z", country);
                    } else {
                        String country = tm.getSimCountryIso();
                        if (TextUtils.isEmpty(country)) {
                            country = "us";
                        }
                        val = val.replace("%z", country);
                    }
                } catch (Exception e) {}
            }
            return val;
        }
        /**
         * Returns the same string as getSecureUrl; WebViewDialog passes both to its content
         * helper.
         */
        public String getPrettyUrl(ContentResolver cr, Context context) {
            return getSecureUrl(cr, context);
        }
        public String getTag() {
            return mTag;
        }
        private final int mTitleResourceId;
        private final String mGservicesProperty;
        private final String mFallbackUrl;
        private final String mFailUrl;
        private String mTag;
    }

    /**
     * Clickable span that asks its owning activity to open one policy in a dialog.
     */
    public static class LinkSpan extends ClickableSpan {
        private BaseActivity mParent;
        private AndroidPolicy mPolicy;
        /**
         * Only these two policies can be linked, so an annotation whose value is "tos" matches
         * nothing and is logged as missing.
         */
        private static final AndroidPolicy[] ANDROID_POLICIES = new AndroidPolicy[] {
            AndroidPolicy.GOOGLE_PRIVACY_POLICY,
            AndroidPolicy.ANDROID_PRIVACY_POLICY
        };

        private LinkSpan(BaseActivity parent, AndroidPolicy policy) {
            mParent = parent;
            mPolicy = policy;
        }

        public void onClick(View v) {
            mParent.showAgreement(mPolicy);
        }
        
        /**
         * Reads the resource with its styling and finds every Annotation span whose key is "id".
         * Where the annotation's value equals a linkable policy's tag, a LinkSpan is set over the
         * same range in a builder copy, so the other spans survive. The builder is returned.
         */
        static CharSequence linkify(BaseActivity parent, int id) {
            Resources resources = parent.getResources();
            SpannableString string = new SpannableString(resources.getText(id));
            Annotation[] ann = string.getSpans(0, string.length(),
                Annotation.class);
            SpannableStringBuilder builder = new SpannableStringBuilder(string);
            for (Annotation annotation: ann) {
                if ("id".equals(annotation.getKey())) {
                    String value = annotation.getValue();
                    boolean found = false;
                    try {
                        for (int i = 0; i < ANDROID_POLICIES.length; i++) {
                            if (ANDROID_POLICIES[i].getTag().equals(value)) {
                                found = true;
                                int start = string.getSpanStart(annotation);
                                int end = string.getSpanEnd(annotation);
                                LinkSpan link = new LinkSpan(parent, ANDROID_POLICIES[i]);
                                builder.setSpan(link, start, end,
                                        string.getSpanFlags(link));
                            }
                        }
                        if (!found) {
                            Log.w("SetupWizard",
                                "No such policy while creating link, id='"
                                    + value + "'");
                        }
                    } catch (NumberFormatException exception ) {
                        Log.w("SetupWizard",
                            "Failed to convert value '" + value + "' to a number");
                    }
                }
            }
            return builder;
        }
        
    }
    
    /**
     * Names the phone settings activity explicitly; the options menu shows its item only when this
     * intent resolves.
     */
    private static final Intent sWirelessSettingsIntent = new Intent()
            .setClassName("com.android.phone", "com.android.phone.Settings");
    
    /**
     * Static, so every setup activity in the process sees one map. Keys include "firstRun",
     * "allowSkip", "topActivitiy" and BackendStub wire keys. It is emptied when an activity that
     * ran onSetupComplete is destroyed.
     */
    protected static HashMap<String, Object> mUserData = new HashMap<String, Object>();

    /**
     * Shared by all instances: 0 asks for the open-keyboard prompt, 1 for the close-keyboard
     * prompt, and any other value (2 here) for the content.
     */
    private static int mRequestedView;

    /**
     * Set by onSetupComplete so that this instance's onDestroy clears the shared mUserData.
     */
    private boolean mClearUserData = false;
    static boolean isNewAccount = false;

    public static String getFallbackTosUrl() {
        return "file:///android_asset/html/en_us/google-tos.html";
    }

    /**
     * Fills the ^1 placeholder of the resource template with Build.MODEL, or with the default
     * device name when the model is empty. For example, "Set up ^1" with model "Nexus One" becomes
     * "Set up Nexus One".
     */
    protected String getStringWithDeviceName(int resid) {
        String deviceDescription = Build.MODEL;
        if (TextUtils.isEmpty(deviceDescription)) {
            deviceDescription = getString(R.string.default_device_name);
        }

        CharSequence msg = TextUtils.expandTemplate(getText(resid),
                                                    deviceDescription);
        return msg.toString();
    }

    /**
     * The open-keyboard prompt is asked for only during first run on a device whose QWERTY
     * hardware keyboard is closed; in every other case the content is asked for.
     */
    protected void requestOpenKeyboard() {
        if(isFirstRun() && isKeyboardHidden())
            mRequestedView = 0;
        else
            mRequestedView = 2;
        updateView();
    }

    protected void requestAnyKeyboard() {
        mRequestedView = 2;
        updateView();
    }

    /**
     * Child 2 is the content from addContentView; before that call it is null, so this returns
     * false.
     */
    protected boolean isActivityVisible() {
        View activity = mFrameLayout.getChildAt(2);
        return activity != null && activity.getVisibility() == View.VISIBLE;
    }
    
    /**
     * True only for a QWERTY hardware keyboard that is open. A device without one returns false
     * here and from isKeyboardHidden.
     */
    protected boolean isKeyboardShowing() {
        final Configuration config = getResources().getConfiguration();
        
        if(Configuration.KEYBOARD_QWERTY == config.keyboard &&
                Configuration.HARDKEYBOARDHIDDEN_NO == config.hardKeyboardHidden) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean isKeyboardHidden() {
        final Configuration config = getResources().getConfiguration();
        
        if(Configuration.KEYBOARD_QWERTY == config.keyboard &&
                Configuration.HARDKEYBOARDHIDDEN_YES == config.hardKeyboardHidden) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Shows exactly one child. An open keyboard with request 1 shows the close-keyboard prompt
     * (child 1), and a keyboard that is not open with request 0 shows the open-keyboard prompt
     * (child 0). Any other combination shows the content. Dialogs are hidden while a prompt is up
     * and reshown with the content. Example: in first run with a closed keyboard, request 0 shows
     * child 0; opening the keyboard calls onKeyboardOpened, which reaches the last branch and
     * shows the content.
     */
    private void updateView() {
        int showGone, noGoneYesGone, goneShow;
        View activityView = mFrameLayout.getChildAt(2);
        View openKeyboardView = mFrameLayout.getChildAt(0);
        View closeKeyboardView = mFrameLayout.getChildAt(1);
        boolean isKeyboard = isKeyboardShowing();

        if(isKeyboard && mRequestedView == 1) {
            showGone = View.VISIBLE;
            noGoneYesGone = View.GONE;
            goneShow = View.GONE;
            setVisible(true);
            hideDialogs();
        } else if (!isKeyboard && mRequestedView == 0) {
            goneShow = View.VISIBLE;
            noGoneYesGone = View.GONE;
            showGone = View.GONE;
            setVisible(true);
            hideDialogs();
        } else {
            goneShow = View.GONE;
            showGone = View.GONE;
            noGoneYesGone = View.VISIBLE;
            showDialogs();
       }

       // Each child is checked for null because child 2 does not exist until addContentView.
       if (openKeyboardView != null) openKeyboardView.setVisibility(goneShow);
       if (closeKeyboardView != null) closeKeyboardView.setVisibility(showGone);
       if (activityView != null) activityView.setVisibility(noGoneYesGone);
    }

    protected void overrideAllowBackHardkey() {
        mAllowBackHardKey = true;
    }

    /**
     * A null view is ignored; a real back button also lets the hardware back key through.
     */
    protected void setBackButton(View backButton) {
        if (backButton != null) {
            backButton.setOnClickListener(mBackButtonClickListener);
            mAllowBackHardKey = true;
        }
    }
    
    protected View.OnClickListener mBackButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    /**
     * Hook that subclasses override; the default-button handlers call it only when the primary
     * button is enabled.
     */
    protected void start() {
        return;
    }
    
    /**
     * Does nothing until a primary button is registered. When that button is disabled, only
     * updateWidgetState is called, so its state can be refreshed.
     */
    private View.OnClickListener mOnDefaultButtonClicked = new View.OnClickListener(){
        public void onClick(View v) {
          if (mPrimaryButton != null) {
            if (mPrimaryButton.isEnabled()) {
              start();
            } else {
              updateWidgetState();
            }
          }
        }
      };
      
    /**
     * An EditText gets the editor-action listener, so Enter or D-pad down acts as the default
     * button; any other view gets the click listener. With primary false the view is wired but
     * does not change mPrimaryButton.
     */
    protected void setDefaultButton(View btn, boolean primary) {
        if (primary) mPrimaryButton = btn;
        if (btn instanceof EditText) {
            ((EditText) btn).setOnEditorActionListener(mStartOnEnterActionListener);
        } else {
            btn.setOnClickListener(mOnDefaultButtonClicked);
        }
     }
    
    private TextView.OnEditorActionListener mStartOnEnterActionListener =
        new TextView.OnEditorActionListener() {
            // Consumes only Enter and D-pad-down key events. IME actions that arrive with a null
            // event return false and fall through to the default handling.
            public boolean onEditorAction(
                    TextView v, int actionId, KeyEvent event) {
                if (LOCAL_LOGV) Log.i("SetupWizard", "EditorAction: " + actionId + " " + event);
                    if (event != null) {
                        // only the enter and down keys act as the default button
                        int key = event.getKeyCode();
                        if (key == KeyEvent.KEYCODE_ENTER
                                || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                            mOnDefaultButtonClicked.onClick(v);
                            return true;
                        }
                    }
                    return false;
                }
    };
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is passed on only when allowed; during the first run other
        // system keys except menu and call are swallowed.
        boolean isBackKey = (event.getKeyCode() == KeyEvent.KEYCODE_BACK);
        boolean isMenuKey = (event.getKeyCode() == KeyEvent.KEYCODE_MENU);
        boolean isCallKey = (event.getKeyCode() == KeyEvent.KEYCODE_CALL);
        if (isBackKey) {
            if (mAllowBackHardKey) {
                return super.dispatchKeyEvent(event);
            }
        } else if(!isFirstRun() || !event.isSystem() || isMenuKey || isCallKey) {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }
    
    /**
     * Opens the emergency dialer in its own task, kept out of recents; a missing dialer is only
     * logged.
     */
    protected void placeEmergencyCall() {
        try {
            Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e("SetupWizard", "Can't find the emergency dialer: com.android.phone.EmergencyDialer.DIAL");
        }
    }

    protected void changeLanguage() {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.LocalePickerInSetupWizard");
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e("SetupWizard", "Can't find locale settings: com.android.settings.LocalePickerInSetupWizard");
        }
    }
    
    private View.OnClickListener mOnLanguageClickListener = new View.OnClickListener(){

        public void onClick(View v) {
            changeLanguage();
        }
      }; 
      
    private View.OnClickListener mOnEmergencyClickListener = new View.OnClickListener(){

        public void onClick(View v) {
            placeEmergencyCall();
        }
      };
      
    /**
     * Only the two definite hardKeyboardHidden values refresh the view; an undefined value changes
     * nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            onKeyboardOpened();
        } else if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES){
            onKeyboardClosed();
        }
    }
    
    protected void onKeyboardOpened() {
        updateView();
    }

    protected void onKeyboardClosed() {
        updateView();
    }
    
    /**
     * Restores focus to the view whose ID was saved. A focused view without an ID saves
     * View.NO_ID, which is -1 and so counts as no focus.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int current;
        current = savedInstanceState.getInt("currentFocus", -1);
        if (current != -1) {
            View v = findViewById(current);
            if (v != null) v.requestFocus();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View current = getCurrentFocus();
        outState.putInt("currentFocus", current == null ? -1 : current.getId());
    }

    protected boolean isFullScreen() {
        return false;
    }

    /**
     * Order matters here. The shared flags are seeded before isFirstRun is read, window features
     * are requested before setContentView, and the frame must exist before it becomes the content
     * view. Subclasses add their content after this returns.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        PackageManager pm = getPackageManager();

        Intent intent = getIntent();
        // Stored only when absent, so the first activity's intent extras decide firstRun for the
        // whole flow until the map is cleared.
        if (!mUserData.containsKey("firstRun")) {
            mUserData.put("firstRun", intent.getBooleanExtra("firstRun", false));
        }
        
        if (!mUserData.containsKey("allowSkip")) {
            mUserData.put("allowSkip", intent.getBooleanExtra("allowSkip", false));
        }

        // window features must be requested before the content view is set
        if (isFirstRun()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else if (shouldShowCustomTitle()) {
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }

        mAllowBackHardKey = !isFirstRun();

        if (isFullScreen()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                       WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        initViews();
        setContentView(mFrameLayout);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar);
        updateView();

        if (doRestore == null) {
            doRestore = backupExists();
        }
    }

    /**
     * Dismisses any open policy dialog along with the activity. The shared map is cleared only if
     * this instance completed setup.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAgreementView != null) {
            mAgreementView.dismiss();
            mAgreementView = null;
        }
        if (mClearUserData) {
            mUserData.clear();
            mClearUserData = false;
        }
    }

    /**
     * Reports false when the key is absent, for example after mUserData has been cleared.
     */
    protected boolean isFirstRun() {
        Boolean firstRun = (Boolean) mUserData.get("firstRun");
        if (firstRun != null) {
            return firstRun.booleanValue();
        }
        return false;
    }
    
    /**
     * Needs onCreate to have stored "allowSkip"; unboxing a missing value throws
     * NullPointerException.
     */
    protected boolean allowSkip() {
      return (Boolean) mUserData.get("allowSkip");
  }

    /**
     * Builds the frame only once, and the order of addView fixes the indexes: 0 is the open
     * prompt, 1 is the close prompt, and the content added later becomes 2.
     */
    private void initViews(){
        if(mFrameLayout == null) {
            mFrameLayout = new FrameLayout(this);
            LayoutInflater inflate = getLayoutInflater();
            
            View view = inflate.inflate(R.layout.open_keyboard_view, null);

            view.findViewById(R.id.open_emergency_dial).setOnClickListener(mOnEmergencyClickListener);
            view.findViewById(R.id.open_change_language).setOnClickListener(mOnLanguageClickListener);
            mOpenKeyboardTitle = (TextView) view.findViewById(R.id.open_keyboard_message_title_label);
            
            mFrameLayout.addView(view);

            view = inflate.inflate(R.layout.close_keyboard_view, null);

            view.findViewById(R.id.close_emergency_dial).setOnClickListener(mOnEmergencyClickListener);
            view.findViewById(R.id.close_change_language).setOnClickListener(mOnLanguageClickListener);
            mCloseKeyboardTitle = (TextView) view.findViewById(R.id.close_keyboard_message_title_label);

            mFrameLayout.addView(view);
        }
    }

    private View mTitleArea;

    /**
     * Outside first run the layout's title_area is hidden; during first run it stays.
     */
    private void maybeHideTitleArea() {
        mTitleArea = findViewById(R.id.title_area);

        if (!isFirstRun() && mTitleArea != null) {
            mTitleArea.setVisibility(View.GONE);
        }
    }

    protected void addContentView(int resId) {
        View v = getLayoutInflater().inflate(resId, null);
        addContentView(v);
    }

    /**
     * Meant to be called once. The view lands at index 2, which updateView and isActivityVisible
     * read; a second call would add an index 3 that they never touch.
     */
    protected void addContentView(View v) {
        mFrameLayout.addView(v);
        updateView();
        maybeHideTitleArea();
    }

    protected View getActivityContentView() {
        return mFrameLayout != null
                ? mFrameLayout.getChildAt(2) : null;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    /**
     * Lets subclasses re-evaluate button states after every edit of a watched field.
     */
    public void afterTextChanged(Editable s) {
        updateWidgetState();
    }

    public void updateWidgetState() {
        return;
    }

    /**
     * hide keeps the dialog object, so showDialogs can show it again later.
     */
    protected void hideDialogs() {
        if (mAgreementView != null) mAgreementView.hide();
    }
    
    protected void showDialogs() {
        if (mAgreementView != null) mAgreementView.show();
    }

    private static String getGmailHost(Resources res) {
        String hostname = res.getString(R.string.gmail_host_name);
        if (hostname == null) {
            throw new IllegalStateException("Couldn't find gmail_host_name");
        }
        return hostname;
    }

    /**
     * @param name user name to append the gmail host name to
     * @return name followed by @string/gmail_host_name, name itself if it
     *         already contains "@", or null if it is empty
     */
    public static String appendGmailHost(Resources res, String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        return (name.contains("@")) ? name : (name + getGmailHost(res));
    }

    /**
     * Checks if a login name is a complete e-mail address.
     *
     * @param accountName name to be used as google login
     * @return true if login name is valid
     */
    public static boolean isUsernameValid(String accountName) {
        CharSequence str = accountName;
        Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(str);
        // Valid only if the whole string matches the e-mail pattern.
        return (matcher.find() && (matcher.start() == 0) && (matcher.end() == str.length()));
    }

    /**
     * Non-empty, containing a dot that is not the first character, and containing no "@".
     * "example.com" passes, while ".com" and "com" fail.
     */
    public static boolean isDomainNameValid(String domainname) {
        return (domainname.length() > 0)&&(domainname.indexOf('.') > 0) &&
                (domainname.indexOf('@') < 0);
    }

    /**
     * Appends the gmail host name when the user didn't enter a complete address
     *
     * @param userInput username entered by the user
     * @return the validated username, or null if it is not valid
     */
    protected String validateUsername(String userInput) {
        String username = null;

        if (isUsernameValid(userInput)) {
            username = userInput;
        } else {
            String tmpName = appendGmailHost(getResources(), userInput);

            if (tmpName != null && isUsernameValid(tmpName)) {
                username = tmpName;
            }
        }

        return username;
    }

    protected String validateDomainNameOnly(String domainNameOnly) {
        if (!TextUtils.isEmpty(domainNameOnly)) {
            if (isDomainNameValid(domainNameOnly)) {
                return domainNameOnly;
            } else {    /* extract the domainname portion from the email address */
                String[] nameArray = domainNameOnly.split("@");
                if (nameArray.length == 2 && isDomainNameValid(nameArray[1])) {
                    return nameArray[1];
                }
            }
        }

        return "";
    }

    protected String validateUserNameOnly(String userNameOnly) {
        if (!TextUtils.isEmpty(userNameOnly)) {
            /* extract the username portion from the email address */
            String[] nameArray = userNameOnly.split("@");
            if (nameArray.length == 2) {
                userNameOnly = nameArray[0];
            }

            if (isUsernameValid(userNameOnly + "@a.com")) {
                return userNameOnly;
            } 
        }
        return "";
    }

    /**
     * Starts loading the policy URLs as soon as it is built, even before it is shown. The close
     * button and cancel both clear the activity's reference, so hideDialogs and showDialogs stop
     * acting on it. Key events go to the content helper first.
     */
    private static class WebViewDialog extends AlertDialog {
        private GoogleWebContentHelper mHelper;
        protected WebViewDialog(final BaseActivity activity, AndroidPolicy policy) {
            super(activity);
            ContentResolver resolver = activity.getContentResolver();
            mHelper = new GoogleWebContentHelper(activity);
            mHelper.setUrls(policy.getSecureUrl(resolver, activity), policy.getPrettyUrl(resolver, activity))
                .setUnsuccessfulMessage(activity.getString(R.string.url_load_unsuccessful_message))
                .loadUrl();
            setTitle(policy.getTitleResId());

            setButton(DialogInterface.BUTTON_POSITIVE,
                    activity.getText(R.string.close_button_label),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.mAgreementView = null;
                            dialog.cancel();
                        }
                    });
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.mAgreementView = null;
                }
            });
            setView(mHelper.getLayout());
        }

        public boolean dispatchKeyEvent(KeyEvent event) {
            if (mHelper.handleKey(event)) {
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

    }
    /**
     * The dialog is shown at once only when the content view is visible. Otherwise it waits until
     * updateView shows the content and calls showDialogs.
     */
    protected void showAgreement(AndroidPolicy agreement) {
        mAgreementView = new WebViewDialog(this, agreement);
        if (isActivityVisible()) {
            mAgreementView.show();
        }
    }

    /**
     * When the flag is false, nothing is done. Otherwise the username stored in mUserData names a
     * "com.google" account, automatic sync is turned on for each sync adapter of that account
     * type, and the account's "broadcast" user data is set to "true".
     */
    void startSync(boolean syncAllAutomatically) {
        if (!syncAllAutomatically) {
            if (LOCAL_LOGV) {
                Log.w("SetupWizard", "startSync() - syncAllAutomatically was false, returning");
            }
            return;
        }

        String username = (String) mUserData.get(BackendStub.Key.USERNAME.getWire());
        Account account = new Account(username, "com.google");
        SyncAdapterType[] authorities = ContentResolver.getSyncAdapterTypes();

        if (LOCAL_LOGV && authorities.length == 0) {
            Log.w("SetupWizard", "startSync() - "
                    + "ContentResolver.getSyncAdapterTypes() returned empty array");
        }

        for (SyncAdapterType authority : authorities) {
            // We must only start sync() for Google authorities here.
            if ("com.google".equals(authority.accountType)) {
                Log.i("SetupWizard", "Turning on sync for account="
                                + username
                                + " authority="
                                + authority.authority);
                ContentResolver.setSyncAutomatically(account, authority.authority, true);
            }
        }

        AccountManager manager = AccountManager.get(this);
        manager.setUserData(account, "broadcast", "true");
    }

    /**
     * The target activity is read from "topActivitiy" (spelled as it is stored) before
     * clearIntentUnsafeUserData removes that key; ChooseAccountActivity is used when the key is
     * absent. CLEAR_TOP returns to an existing instance of the target, with the result flag and
     * the pruned map as extras.
     */
    protected void onSetupComplete(boolean completed) {
        EventLog.writeEvent(205007, (String)null);

        Class topActivity = (Class)mUserData.get("topActivitiy");
        if (topActivity == null) {
            topActivity = ChooseAccountActivity.class;
        }
        Intent intent = new Intent(this, topActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("completed", completed);
        clearIntentUnsafeUserData();
        intent.putExtra("mUserData", mUserData);
        mClearUserData = true;

        startActivity(intent);
    }
    
    /**
     * Removes the password, the stored target class and the OAuth token and secret from the shared
     * map before it is placed in an intent.
     */
    protected void clearIntentUnsafeUserData() {
        this.mUserData.remove(BackendStub.Key.PASSWORD.getWire());
        this.mUserData.remove("topActivitiy");
        this.mUserData.remove(BackendStub.Key.OAUTH_ACCESS_TOKEN.getWire());
        this.mUserData.remove(BackendStub.Key.OAUTH_ACCESS_TOKEN_SECRET.getWire());
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 0, 0, R.string.add_apn).setIcon(android.R.drawable.ic_menu_preferences);
        return true;
    }

    /**
     * Runs each time the menu opens, so the item appears only when the phone settings activity can
     * be resolved at that moment.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        PackageManager pm = getPackageManager();
        ResolveInfo ri = pm.resolveActivity(sWirelessSettingsIntent,
            PackageManager.MATCH_DEFAULT_ONLY);
        MenuItem item0 = menu.findItem(0);
        item0.setVisible(ri != null);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                try {
                    startActivity(sWirelessSettingsIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e("SetupWizard", "Can't launch settings, intent = " +
                        sWirelessSettingsIntent);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    
    protected boolean shouldShowCustomTitle() {
        return true;
    }

    /**
     * True when the backup package is installed; NameNotFoundException makes it false.
     */
    protected boolean backupExists() {
        boolean exists = true;
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo backupApp = pm
                                        .getApplicationInfo("com.google.android.backup", 0);
            exists = backupApp != null;
        } catch (PackageManager.NameNotFoundException e) {
            if (LOCAL_LOGV) Log.w("SetupWizard",
                                      "Could not find Backup package: com.google.android.backup");
            exists = false;
        }
        return exists;
    }

    protected boolean isFirstGoogleAccount() {
        AccountManager manager = AccountManager.get(this);
        int numAccounts = 0;
        for (Account acc : manager.getAccountsByType("com.google")) {
            // Ignore youtube account
            if (!acc.name.contains("@youtube.com")) {
                numAccounts++;
            }
        }
        return numAccounts == 1;
    }
}
