/*
 * Decides from the status, flags and request mode held in mLoginData whether to hand off to
 * another login screen or to show a username and password form. onCreate returns before building
 * any views for error, captcha, OAuth browser, enterprise and setup-wizard cases, so the view
 * fields stay null there. When the form is built, doLoginActivity fills it and attaches listeners,
 * updateWidgetState gates the password field and OK button on what has been typed, and submit
 * copies the entries into mLoginData before calling authenticate. onResume starts a lockout
 * countdown when the account has a credential timeout, and onPause stops it and restores the form.
 */
package com.google.android.gsf.loginservice;

import android.accounts.Account;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gsf.LoginData;
import com.google.android.gsf.R;
import com.google.wireless.gdata.data.StringUtils;

/**
 * Activity that prompts user for a simple username and password to establish an
 * account with a service.
 */
public class LoginActivity extends BaseActivity {

    private TextView mMessage;
    private TextView mBottomMessage;
    private TextView mUsernameFixed;
    private EditText mUsernameEdit;
    private EditText mPasswordEdit;
    private Button mOkButton;
    /**
     * Non-null only while a lockout countdown started by checkAccountDisabled is running; onPause
     * cancels it and sets it back to null.
     */
    private CountDownTimer mTimer;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Error and captcha statuses leave before any view is inflated, so later calls such as
        // checkAccountDisabled find mPasswordEdit null and skip their work.
        if (mLoginData.mStatus != null) {
            switch (mLoginData.mStatus) {
                case NETWORK_ERROR:
                case SERVER_ERROR:
                    doErrorActivity();
                    return;
                case CAPTCHA:
                    doCaptchaActivity();
                    return;
            }
        }

        if (isFailedOAuthLogin() || isOAuthMigrationRequired()) {
            // The handoff is started only on first creation; when the activity is recreated from
            // saved state it returns without starting the handoff again and without building the
            // form.
            if (icicle == null) {
                doRunBrowserLoginIntroActivity();
            }
            return;
        }

        // Flag bit 8 marks an enterprise login.
        if ((mLoginData.mFlags & 8) != 0) {
            if (icicle == null) {
                doEnterpriseLoginActivity();
            }
            return;
        }

        // A new-account or bootstrap request goes to the setup wizard, except for YouTube
        // requests, which stay on this form.
        if (!mIsYoutubeRequest && (mRequestNewAccount || mBootstrapMode)) {
            if (icicle == null) {
                doRunSetupWizardActivity();
            }
            return;
        }

        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.gls_login_activity);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
            android.R.drawable.ic_dialog_alert);

        mMessage = (TextView) findViewById(R.id.message);
        mBottomMessage = (TextView) findViewById(R.id.message_bottom);

        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mUsernameFixed = (TextView) findViewById(R.id.username_fixed);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);
        mOkButton = (Button) findViewById(R.id.ok_button);

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // doLoginActivity relies on every view field found above being set.
        doLoginActivity();
    }

    /**
     * Runs on every resume and does nothing for an empty username, a non-positive timeout, or a
     * screen that handed off to another before it made its views.
     */
    private void checkAccountDisabled() {
        if (mPasswordEdit != null && !TextUtils.isEmpty(mLoginData.mUsername)) {
            Account account = new Account(mLoginData.mUsername, "com.google");
            // The timeout is passed straight to CountDownTimer, so it is read as milliseconds; any
            // value of zero or below leaves the password field alone.
            long timeout = GoogleLoginService.getCredentialTimeout(account);
            if (timeout > 0) {
                mPasswordEdit.setEnabled(false);
                mTimer = new CountDownTimer(timeout, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Seconds are shown by integer division, so with 30500 ms left the message
                        // shows 30.
                        mMessage.setText(TextUtils.expandTemplate(
                                getText(R.string.gls_login_activity_too_many_attempts),
                                Long.toString(millisUntilFinished / 1000)));
                    }
                    @Override
                    public void onFinish() {
                        // Restores the normal message and re-enables the password field; onPause
                        // also calls this directly.
                        mMessage.setText(getMessage());
                        mPasswordEdit.setEnabled(true);
                    }
                };
                mTimer.start();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkAccountDisabled();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mTimer != null) {
            // cancel does not run onFinish, so it is called by hand to re-enable the password
            // field before the timer is dropped; the next onResume queries the timeout again.
            mTimer.cancel();
            mTimer.onFinish();
            mTimer = null;
        }
    }

    /**
     * Shared by the password field and, when it is editable, the username field, so every
     * keystroke re-checks whether the form can be submitted.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                int before, int after) { }
        public void onTextChanged(CharSequence s, int start,
                int before, int after) {
            updateWidgetState();
        }
        public void afterTextChanged(Editable s) { }
    };

    private void submit() {
        if (mRequestNewAccount && !mAddedNewAccount) {
            mLoginData.mUsername = mUsernameEdit.getText().toString();
            if (mIsYoutubeRequest && mLoginData.mUsername.indexOf('@') < 0) {
                mLoginData.mUsername += "@youtube.com";
            }
        }
        mLoginData.mPassword = mPasswordEdit.getText().toString();
        // Any stored encrypted password is cleared whenever a newly typed plain password is taken.
        mLoginData.mEncryptedPassword = null;
        authenticate();
    }

    @Override
    protected void doLoginActivity() {
        CharSequence msg = getMessage();
        if (msg == null) {
            mMessage.setVisibility(View.GONE);
        } else {
            mMessage.setVisibility(View.VISIBLE);
            mMessage.setText(msg);
        }

        if (mIsYoutubeRequest) {
            mBottomMessage.setVisibility(View.VISIBLE);
            mBottomMessage.setText(R.string.gls_login_activity_create_youtube);
            mBottomMessage.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            mBottomMessage.setVisibility(View.GONE);
        }

        // Update the password edittext.
        if (mLoginData.mStatus == LoginData.Status.LOGIN_FAIL) {
            // Always provide a blank password for a new login attempt.
            mPasswordEdit.setText("");
        } else {
            // Otherwise the stored password, which may be empty, is put back into the field.
            mPasswordEdit.setText(mLoginData.mPassword);
        }
        mPasswordEdit.addTextChangedListener(mTextWatcher);
        mPasswordEdit.setFilters(new InputFilter[]{new LoginFilter.PasswordFilterGMail()});
        mPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((EditText)v).selectAll();
                }
            }
        });
        mPasswordEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down Enter event submits and is consumed; every other key event,
                // including Enter's key-up, is passed on.
                if (keyCode == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                        submit();
                        return true;
                } else {
                    return false;
                }
            }
        });
        // Selecting everything means the first keystroke replaces a prefilled password.
        mPasswordEdit.selectAll();
        mPasswordEdit.requestFocus();

        if (mRequestNewAccount && !mAddedNewAccount) {
            mUsernameFixed.setVisibility(View.GONE);
            mUsernameEdit.setVisibility(View.VISIBLE);
            mUsernameEdit.addTextChangedListener(mTextWatcher);
            mUsernameEdit.setFilters(
                    new InputFilter[]{new LoginFilter.UsernameFilterGeneric()});
            // An empty username is prefilled as "@" plus the service's default domain outside
            // YouTube, such as "@example.com", leaving the user to type only the part before the
            // '@'.
            if (TextUtils.isEmpty(mLoginData.mUsername)) {
                if (mIsYoutubeRequest) {
                    mUsernameEdit.setText("");
                } else {
                    mUsernameEdit.setText("@"
                        + GoogleLoginService.getDefaultDomain(
                            getContentResolver(), mLoginData.mService));
                }
            } else {
                mUsernameEdit.setText(mLoginData.mUsername);
            }

            mUsernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        EditText tv = (EditText)v;
                        int idx = tv.getText().toString().indexOf('@');
                        if (idx < 0) {
                            tv.selectAll();
                        } else {
                            tv.setSelection(0, idx);
                        }
                    }
                }

            });

            // Requested after the password field's focus request, so the editable username ends up
            // with focus.
            mUsernameEdit.requestFocus();
        } else {
            mUsernameEdit.setVisibility(View.GONE);
            mUsernameFixed.setVisibility(View.VISIBLE);
            mUsernameFixed.setText(mLoginData.mUsername);
        }

        // Sets the initial enabled state from the prefilled text.
        updateWidgetState();
    }

    private CharSequence getMessage() {
        final CharSequence msg;
        String domain;
        if (mIsYoutubeRequest) {
            domain = getString(R.string.gls_login_activity_youtube_domain);
        } else {
            domain = GoogleLoginService.getDefaultDomain(
                    getContentResolver(), mLoginData.mService);
            // The default gmail and googlemail domains are replaced by display strings; any other
            // domain is shown as returned.
            if (domain.equals("gmail.com")) {
                domain = getString(R.string.gls_login_activity_gmail_domain);
            } else if (domain.equals("googlemail.com")) {
                domain = getString(R.string.gls_login_activity_googlemail_domain);
            }
        }

        // Branch order matters: an empty username wins over every status, and a null status with
        // an empty password is caught before the general null-status case below.
        if (TextUtils.isEmpty(mLoginData.mUsername)) {
            msg = TextUtils.expandTemplate(
                    getText(R.string.gls_login_activity_newaccount_text), domain);
        } else if (mLoginData.mStatus == LoginData.Status.MISSING_APPS
                || mLoginData.mStatus == LoginData.Status.BAD_USERNAME) {
            msg = getText(R.string.gls_login_activity_badaccount_text);
        } else if (mLoginData.mStatus == null && TextUtils.isEmpty(mLoginData.mPassword)) {
            msg = getText(R.string.gls_login_activity_loginfail_text_pwmissing);
        } else if (mLoginData.mStatus == LoginData.Status.LOGIN_FAIL
                || mLoginData.mStatus == LoginData.Status.NO_GMAIL
                || mLoginData.mStatus == null) {
            // New-account requests ask about both username and password, with the domain filled
            // into the template; otherwise only the password is mentioned.
            if (mRequestNewAccount) {
                msg = TextUtils.expandTemplate(
                        getText(R.string.gls_login_activity_loginfail_text_both), domain);
            } else {
                msg = getText(R.string.gls_login_activity_loginfail_text_pwonly);
            }
        } else {
            // Any other status gets no message, and doLoginActivity then hides the message view.
            msg = null;
        }

        return msg;
    }

    private void updateWidgetState() {
        boolean goodUsername = true;
        // The username is checked only when it is editable; otherwise goodUsername stays true and
        // only the password decides.
        if (mRequestNewAccount && !mAddedNewAccount) {
            String username = mUsernameEdit.getText().toString();
            int idx = username.indexOf('@');
            if (mIsYoutubeRequest) {
                goodUsername = (username.length() > 0);
            } else {
                // indexOf finds the first '@', which must have at least one character on each
                // side: "a@b" passes (1 < 2), while "a@" and "@b" fail.
                goodUsername = (idx > 0 && idx < username.length() - 1);
            }
            // An invalid username makes the password field both disabled and unfocusable, so it
            // cannot be reached by touch or key navigation.
            mPasswordEdit.setEnabled(goodUsername);
            mPasswordEdit.setFocusable(goodUsername);
            mPasswordEdit.setFocusableInTouchMode(goodUsername);
        }
        // The OK button needs a valid username and a non-empty password.
        boolean goodPassword = mPasswordEdit.getText().length() > 0;
        mOkButton.setEnabled(goodUsername && goodPassword);
        mOkButton.setFocusable(goodUsername && goodPassword);
    }

    private boolean isFailedOAuthLogin() {
        // Without an OAuth access token this is never a failed OAuth login, whatever the status.
        if (StringUtils.isEmpty(mLoginData.mOAuthAccessToken)) {
            return false;
        }
        // With a token, a null status or LOGIN_FAIL counts as failed and sends onCreate to the
        // browser login intro.
        return (mLoginData.mStatus == null
                || mLoginData.mStatus == LoginData.Status.LOGIN_FAIL);
    }

    private boolean isOAuthMigrationRequired() {
        return mLoginData.mStatus != null
                && mLoginData.mStatus == LoginData.Status.OAUTH_MIGRATION_REQUIRED;
    }
}
