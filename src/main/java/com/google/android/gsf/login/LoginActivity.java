/*
 * Sign-in screen that collects a username and password, checks them as they are typed and when a
 * field loses focus, and copies them into mUserData before starting LoginActivityTask. Values
 * preset in the "preset_login" Gservices setting are parsed in initPrefill before the views exist.
 * They are put into the fields on first run by maybePrefillFields and reapplied in onResume. The
 * input filters set error flags that both onFocusChange and updateWidgetState read. As a result,
 * Next is enabled only while both fields are non-empty and free of invalid characters, and the
 * username passes validateUsername.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gsf.Gservices;
import com.google.android.gsf.R;

/**
 * The first step of sign in. Collects the username and password and hands
 * them over to LoginActivityTask.
 */
public class LoginActivity extends BaseActivity
        implements View.OnFocusChangeListener {

    private TextView mLoginTitle;
    protected EditText mUsernameEdit;
    /**
     * Both prefill values stay empty when no preset is configured.
     */
    protected String prefilledUsername = "";
    protected String prefilledPassword = "";
    protected EditText mPasswordEdit;
    private View mNextButton;
    private View mBackButton;
    private TextView mSignInAgreementLabel;

    // Set by the input filters when an invalid character was entered
    private boolean mUsernameError;
    private boolean mPasswordError;

    /**
     * Subclasses may return another layout, but initViews still looks up the same view ids in it.
     */
    protected int getContentView() {
        return R.layout.login_activity;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        addContentView(getContentView());
        // ADJUST_PAN pans the window instead of resizing it when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initPrefill();
        initViews();
        maybePrefillFields();
        updateWidgetState();
        if (icicle == null) {
            requestOpenKeyboard();
        } else {
            requestAnyKeyboard();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only an empty username is refilled, so a typed username survives a pause.
        if (mUsernameEdit.getText().length() == 0) {
            mUsernameEdit.setText(prefilledUsername);
        }

        // restore cursor position
        mUsernameEdit.setTextKeepState(mUsernameEdit.getText());
        // The password is reset to the prefilled value on each resume, which is empty when no
        // preset exists.
        mPasswordEdit.setTextKeepState(prefilledPassword);

        updateWidgetState();

        // Clear any username error and focus the username field.
        mUsernameEdit.setError(null);
        mUsernameEdit.requestFocus();
        // A prefilled password keeps its error state; otherwise the field was just emptied and its
        // error is cleared.
        if (TextUtils.isEmpty(prefilledPassword)) {
            // No prefilled password: clear the password error.
            mPasswordError = false;
            mPasswordEdit.setError(null);
        }
    }

    @Override
    protected void onKeyboardOpened() {
        super.onKeyboardOpened();
        requestAnyKeyboard();
    }

    protected void initPrefill() {
        String acct = Gservices.getString(getContentResolver(), "preset_login", null);
        if (LOCAL_LOGV) Log.i("SetupWizard", "Got prefill: " + !TextUtils.isEmpty(acct));
        if (!TextUtils.isEmpty(acct)) {
            // Format is "username" or "username:password"
            String[] pieces = acct.split(":", 2);
            prefilledUsername = pieces[0];
            // split() returns an array of at least one string
            if (pieces.length == 2) {
                prefilledPassword = pieces[1];
                if (LOCAL_LOGV) Log.v("SetupWizard", "LoginActivity.initPrefill: prefilling " + prefilledUsername);
            }
        }
    }

    protected void initViews() {
        mLoginTitle = (TextView) findViewById(R.id.login_title);
        mLoginTitle.setText(getStringWithDeviceName(R.string.welcome_message));

        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true);
        mBackButton = findViewById(R.id.back_button);
        setBackButton(mBackButton);

        mUsernameEdit = (EditText) findViewById(R.id.username);
        mUsernameEdit.setFilters(new InputFilter[] {
                new LoginFilter.UsernameFilterGeneric(true) {
                    @Override public void onStart() {
                        LoginActivity.this.mUsernameError = false;
                    }
                    @Override public void onInvalidCharacter(char c) {
                        LoginActivity.this.mUsernameError = true;
                    }
                }
        });
        mUsernameEdit.setOnFocusChangeListener(this);
        mUsernameEdit.addTextChangedListener(this);
        mUsernameEdit.requestFocus();

        mPasswordEdit = (EditText) findViewById(R.id.password);
        mPasswordEdit.setFilters(new InputFilter[] {
                new LoginFilter.PasswordFilterGMail(true) {
                    @Override public void onStart() {
                        LoginActivity.this.mPasswordError = false;
                    }
                    @Override public void onInvalidCharacter(char c) {
                        LoginActivity.this.mPasswordError = true;
                    }
                }
        });
        mPasswordEdit.setOnFocusChangeListener(this);
        mPasswordEdit.addTextChangedListener(this);
        setDefaultButton(mPasswordEdit,false);

        mSignInAgreementLabel = (TextView) findViewById(R.id.sign_in_agreement);
        // The agreement label is optional, which matters for layouts supplied through
        // getContentView.
        if (mSignInAgreementLabel != null) {
            mSignInAgreementLabel.setAutoLinkMask(Linkify.ALL);
            CharSequence msg = LinkSpan.linkify(this, R.string.sign_in_agreement);
            mSignInAgreementLabel.setText(msg);
            mSignInAgreementLabel.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    protected void maybePrefillFields() {
        // Only on first run; onResume still refills an empty username on every resume.
        if (isFirstRun()) {
            if (TextUtils.isEmpty(mUsernameEdit.getText())) {
                mUsernameEdit.setText(prefilledUsername);
            }
            if (TextUtils.isEmpty(mPasswordEdit.getText())) {
                mPasswordEdit.setText(prefilledPassword);
            }
        }
    }

    @Override
    public void start() {
        super.start();
        // Both values go into the shared mUserData under their wire keys before the task that
        // reads them starts.
        mUserData.put(BackendStub.Key.USERNAME.getWire(), mUsernameEdit.getText().toString());
        mUserData.put(BackendStub.Key.PASSWORD.getWire(), mPasswordEdit.getText().toString());
        startActivity(new Intent(this, LoginActivityTask.class));
    }

    // Validates a field when it loses focus.
    public void onFocusChange(View v, boolean hasFocus) {
        // Validation runs only when a field loses focus; gaining focus changes nothing.
        if (v == mUsernameEdit && !hasFocus) {
            if (mUsernameError) {
                mUsernameEdit.setError(getString(R.string.invalid_login_character));
            } else {
                String username = mUsernameEdit.getText().toString();
                if (TextUtils.isEmpty(username)) {
                    mUsernameEdit.setError(getText(R.string.field_cant_be_blank));
                } else {
                    // A non-null result may be a normalized form and replaces the field text; null
                    // marks the username invalid.
                    String validatedUsername = validateUsername(username);
                    if (validatedUsername != null) {
                        mUsernameEdit.setText(validatedUsername);
                        mUsernameEdit.setError(null);
                    } else {
                        mUsernameEdit.setError(getString(R.string.invalid_username));
                    }
                }
            }
        } else if (v == mPasswordEdit && !hasFocus) {
            if (mPasswordError) {
                mPasswordEdit.setError(getText(R.string.invalid_password_character));
            } else {
                if (TextUtils.isEmpty(mPasswordEdit.getText().toString())) {
                    mPasswordEdit.setError(getText(R.string.field_cant_be_blank));
                }
            }
        }

    }

    @Override
    public void updateWidgetState() {
        super.updateWidgetState();

        CharSequence un = mUsernameEdit.getText();
        CharSequence pw = mPasswordEdit.getText();
        // Repeats the onFocusChange checks without setting errors, so an invalid character
        // disables Next even if validateUsername accepts the text.
        boolean validUsername = !mUsernameError && !TextUtils.isEmpty(un)
                && (validateUsername(un.toString()) != null);
        boolean validPassword = !mPasswordError && !TextUtils.isEmpty(pw);
        boolean enabled = validUsername && validPassword;

        mNextButton.setEnabled(enabled);
        // A disabled Next is also made unfocusable so keyboard navigation skips it.
        mNextButton.setFocusable(enabled);
    }
}
