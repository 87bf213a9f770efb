/*
 * Gathers first name, last name and username for a new account, prefilled from the shared
 * mUserData map. Fields are checked on focus loss and whenever updateWidgetState runs, which
 * enables Next only when all three hold usable text. start writes the values back to mUserData and
 * opens CheckAvailTask only if validateUsername accepts the username; otherwise it marks the
 * username field with an error. A username filter sets mUserError-style flag mUsernameError for
 * disallowed characters, which both the focus check and the Next gating read.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gsf.R;

public class CreateAccountActivity extends BaseActivity
        implements View.OnFocusChangeListener {
    private EditText mFirstNameEdit;
    private EditText mLastNameEdit;
    private EditText mUsernameEdit;
    private View mNextButton;
    private View mBackButton;
    private TextView mAgreementTextView;

    private boolean mUsernameError;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addContentView(R.layout.create_account_activity);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initViews();
        populateFields();
        updateWidgetState();
        // A fresh start asks for the keyboard to open; a restored instance only makes a weaker
        // request for any keyboard.
        if (icicle == null) {
            requestOpenKeyboard();
        } else {
            requestAnyKeyboard();
        }
    }

    @Override
    protected void onKeyboardOpened() {
        super.onKeyboardOpened();
        requestAnyKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guards against a resume before the views have been looked up.
        if (mFirstNameEdit != null) {
            mFirstNameEdit.requestFocus();
        }
    }

    private void initViews() {
        mFirstNameEdit = (EditText) findViewById(R.id.first_name_edit);
        mFirstNameEdit.addTextChangedListener(this);
        mFirstNameEdit.setOnFocusChangeListener(this);
        mFirstNameEdit.requestFocus();

        mLastNameEdit = (EditText) findViewById(R.id.last_name_edit);
        mLastNameEdit.addTextChangedListener(this);
        mLastNameEdit.setOnFocusChangeListener(this);

        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mUsernameEdit.addTextChangedListener(this);
        mUsernameEdit.setOnFocusChangeListener(this);
        mUsernameEdit.setFilters(new InputFilter[] {
                new LoginFilter.UsernameFilterGMail(true) {
                    // Same flag pattern as the password screen: reset at each filter pass, set on
                    // any rejected character.
                    @Override public void onStart() {
                        mUsernameError = false;
                    }
                    @Override public void onInvalidCharacter(char c) {
                        mUsernameError = true;
                    }
                }
        });
        setDefaultButton(mUsernameEdit, false);

        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true);
        mBackButton = findViewById(R.id.back_button);
        setBackButton(mBackButton);

        mAgreementTextView = (TextView) findViewById(R.id.agreement_label);
        if (mAgreementTextView != null) {
            // The agreement label is optional in the layout, so linkifying is skipped when it is
            // absent.
            CharSequence msg = LinkSpan.linkify(this, R.string.create_account_agreement);
            mAgreementTextView.setText(msg);
            mAgreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void populateFields() {
        mFirstNameEdit.setText((String) mUserData.get(BackendStub.Key.FIRST_NAME.getWire()));
        mLastNameEdit.setText((String) mUserData.get(BackendStub.Key.LAST_NAME.getWire()));

        // Might be a bare username
        String username = (String) mUserData.get(BackendStub.Key.USERNAME.getWire());
        if (!TextUtils.isEmpty(username)) {
            // Might be a full email address; keep only the local part
            int at = username.indexOf('@');
            // Keeps only the text before the first '@', so "abc@xyz" prefills as "abc"; a bare
            // name passes through unchanged.
            if (at != -1) {
                username = username.substring(0, at);
            }
        }
        mUsernameEdit.setText(username);
    }

    @Override
    public void start() {
        super.start();
        mUserData.put(BackendStub.Key.FIRST_NAME.getWire(), mFirstNameEdit.getText().toString());
        mUserData.put(BackendStub.Key.LAST_NAME.getWire(), mLastNameEdit.getText().toString());
        String fullname = mUsernameEdit.getText().toString();
        // An empty username is only logged; validateUsername still decides whether to continue.
        if (TextUtils.isEmpty(fullname)) {
            Log.e("SetupWizard", "username was empty in CreateAccountActivity");
        }
        fullname = validateUsername(fullname);
        // A null from validateUsername means no usable address could be built, so the screen stays
        // put and shows an error.
        if (fullname != null) {
            mUserData.put(BackendStub.Key.USERNAME.getWire(), fullname);
            startActivity(new Intent(this, CheckAvailTask.class));
        } else {
            Log.e("SetupWizard", "Can't create a valid email from '"
                + mUsernameEdit.getText().toString() + "'");
            mUsernameEdit.setError(getString(R.string.invalid_username));
        }
    }

    public void onFocusChange(final View v, final boolean hasFocus) {
        if (v == mUsernameEdit && !hasFocus) {
            String fullname = mUsernameEdit.getText().toString();
            // The order is invalid character, then blank, then validateUsername, so only the first
            // problem found is shown.
            if (mUsernameError) {
                mUsernameEdit.setError(getText(R.string.invalid_login_character));
            } else if (TextUtils.isEmpty(fullname)) {
                mUsernameEdit.setError(getText(R.string.field_cant_be_blank));
            } else {
                fullname = validateUsername(fullname);
                if (fullname == null) {
                    mUsernameEdit.setError(getText(R.string.invalid_username));
                }
            }
        } else if (v == mFirstNameEdit && !hasFocus) {
            String err = null;
            CharSequence firstName = mFirstNameEdit.getText();
            // An empty name gets no error on focus loss, but one with no visible character, such
            // as only spaces, does; passing null clears an earlier error.
            if (!TextUtils.isEmpty(firstName) && !TextUtils.isGraphic(firstName)) {
                err = getString(R.string.cant_be_blank);
            }
            mFirstNameEdit.setError(err);
        } else if (v == mLastNameEdit && !hasFocus) {
            String err = null;
            CharSequence lastName = mLastNameEdit.getText();
            if (!TextUtils.isEmpty(lastName) && !TextUtils.isGraphic(lastName)) {
                err = getString(R.string.cant_be_blank);
            }
            mLastNameEdit.setError(err);
        }
    }

    @Override
    public void updateWidgetState() {
        super.updateWidgetState();
        CharSequence firstName = mFirstNameEdit.getText();
        CharSequence lastName = mLastNameEdit.getText();
        CharSequence username = mUsernameEdit.getText();
        // Empty or whitespace-only names disable Next; the username is gated only on being
        // non-empty and filter-clean, and validateUsername runs later in start.
        boolean firstNameOkay = !TextUtils.isEmpty(firstName)    && TextUtils.isGraphic(firstName);
        boolean lastNameOkay = !TextUtils.isEmpty(lastName)      && TextUtils.isGraphic(lastName);
        boolean usernameOkay = !TextUtils.isEmpty(username)      && !mUsernameError;
        boolean enabled = firstNameOkay && lastNameOkay && usernameOkay;
        mNextButton.setEnabled(enabled);
        mNextButton.setFocusable(enabled);
    }
}
