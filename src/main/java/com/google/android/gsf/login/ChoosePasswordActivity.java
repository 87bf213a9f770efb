/*
 * Lets the user pick a password, typed twice, and shows a live strength rating as they type. Each
 * edit of the first field calls ratePassword, which either shows a too-short hint locally or
 * starts one background rating through mBackendStub; the result comes back to mHandler as message
 * 5, which updates the bar and label and reruns the rating if the text changed meanwhile. Input
 * filters set error flags for disallowed characters, and updateWidgetState uses those flags to
 * gate Next. start stores the password in the shared mUserData map and moves on only when both
 * fields match.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gsf.R;

public class ChoosePasswordActivity extends BaseActivity
        implements View.OnFocusChangeListener {

    private EditText mPasswordEdit;
    private EditText mPasswordConfirmEdit;
    private View mNextButton;
    private View mBackButton;
    private TextView mPasswordDetail;
    private CharSequence[] mDetails;
    private ProgressBar mProgressBar;
    private boolean mPasswordError;
    private boolean mPasswordConfirmError;
    /**
     * Non-null while a rating is in flight; ratePassword starts at most one rating at a time.
     */
    private CancelableCallbackThread mPasswordCheckerThread;
    /**
     * Set when text changes during a rating, so the handler rates the newest text once the current
     * rating ends.
     */
    private boolean mPasswordNeedsRating;

    private Handler mHandler = new Handler() {

        @Override public void handleMessage(Message msg) {
            // Cleared first so that the ratePassword call below can start a new rating.
            mPasswordCheckerThread = null;
            if (msg.what == 5) {
                BackendStub.Status status = BackendStub.Status.valueOf(
                        msg.getData().getString(BackendStub.Key.STATUS.name()));
                if (status == BackendStub.Status.SUCCESS) {
                    String strength =
                            (String) mUserData.get(BackendStub.Key.STRENGTH.getWire());
                    if (strength != null) {
                        // The progress bar gets the raw value, but the label index is clamped:
                        // with 5 descriptions a strength of "7" sets progress 7 and shows
                        // mDetails[4].
                        int stren = Integer.valueOf(strength).intValue();
                        mProgressBar.setProgress(stren);
                        if (stren >= mDetails.length) {
                            // Clamp to the last available strength description
                            stren = mDetails.length - 1;
                        }
                        mPasswordDetail.setText(mDetails[stren]);
                    }
                } else {
                    if (LOCAL_LOGV) {
                        Log.v("SetupWizard", "Password rating failed: " + msg);
                    }
                }
                // Keystrokes typed during a rating fold into one follow-up rating of the latest
                // text.
                if (mPasswordNeedsRating) {
                    ratePassword();
                }
            }
        }
    };

    private void ratePassword() {
        if (mPasswordCheckerThread == null) {
            String passwordToCheck = mPasswordEdit.getText().toString();
            // Stored even when too short, so mUserData always holds the text last rated.
            mUserData.put(BackendStub.Key.PASSWORD.getWire(), passwordToCheck);
            mPasswordNeedsRating = false;

            // Anything under 8 characters is never sent for rating; the bar resets to 0 instead.
            if (TextUtils.isEmpty(passwordToCheck)
                    || passwordToCheck.length() < 8) {
                mPasswordDetail.setText(R.string.too_short);
                mProgressBar.setProgress(0);
            } else {
                mPasswordDetail.setText("");
                mPasswordCheckerThread = mBackendStub.ratePassword(this, mUserData,
                        mHandler.obtainMessage(5));
            }
        } else {
            mPasswordNeedsRating = true;
        }
    }

    private TextWatcher mPasswordChecker = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            return;
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            return;
        }

        // Runs after every edit, including the setText calls in populateFields and
        // resetPasswordEntry.
        public void afterTextChanged(Editable s) {
            ratePassword();
        }
    };

    /**
     * Narrows the allowed password characters to codes 33 through 126; the constructor flag is
     * passed unchanged to the parent filter.
     */
    private static class GaiaPasswordFilter extends LoginFilter.PasswordFilterGMail {
        public GaiaPasswordFilter(boolean generateReplacementIfNotSpecified) {
            super(generateReplacementIfNotSpecified);
        }

        @Override
        public boolean isAllowed(char c) {
            // Only printable ASCII characters, excluding the space.
            return (c > ' ' && c < 127);

        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // populateFields must run after initViews: its setText fires the rating watcher, which
        // writes to mPasswordDetail and mProgressBar.
        addContentView(R.layout.choose_password_activity);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Loaded before any text is set, since the handler indexes this array.
        mDetails = getResources().getTextArray(R.array.passwordStrength);
        initViews();
        populateFields();
        updateWidgetState();
        mPasswordEdit.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        requestAnyKeyboard();
        // Both fields are emptied on every resume, so coming back from the mismatch error screen
        // shows blank fields.
        resetPasswordEntry();
        updateWidgetState();
    }

    private void resetPasswordEntry() {
        mPasswordEdit.setText("");
        mPasswordEdit.setError(null);
        // Error flags are cleared by hand here as well as by the filters' onStart.
        mPasswordError = false;
        mPasswordConfirmEdit.setText("");
        mPasswordConfirmEdit.setError(null);
        mPasswordConfirmError = false;
        mPasswordDetail.setText(R.string.too_short);
        mPasswordEdit.requestFocus();
        mProgressBar.setProgress(0);
    }

    private void initViews() {
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);
        // The activity itself also listens for text changes, alongside the rating watcher.
        mPasswordEdit.addTextChangedListener(this);
        mPasswordEdit.addTextChangedListener(mPasswordChecker);
        mPasswordEdit.setOnFocusChangeListener(this);
        mPasswordEdit.setFilters(new InputFilter[] {
                new GaiaPasswordFilter(true) {
                    // onStart clears the flag at the start of each filter pass and
                    // onInvalidCharacter sets it, so the flag only reflects the most recently
                    // filtered input.
                    @Override public void onStart() {
                        mPasswordError = false;
                    }
                    @Override public void onInvalidCharacter(char c) {
                        mPasswordError = true;
                    }
                }
        });
        mPasswordConfirmEdit = (EditText) findViewById(R.id.confirm_password_edit);
        mPasswordConfirmEdit.addTextChangedListener(this);
        mPasswordConfirmEdit.setOnFocusChangeListener(this);
        mPasswordConfirmEdit.setFilters(new InputFilter[] {
                new GaiaPasswordFilter(true) {
                    @Override public void onStart() {
                        mPasswordConfirmError = false;
                    }
                    @Override public void onInvalidCharacter(char c) {
                        mPasswordConfirmError = true;
                    }
                }
        });
        mPasswordDetail = (TextView) findViewById(R.id.password_detail_label);
        setDefaultButton(mPasswordConfirmEdit, false);
        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true);
        mBackButton = findViewById(R.id.back_button);
        setBackButton(mBackButton);
    }

    private void populateFields() {
        mPasswordEdit.setText((String) mUserData.get(BackendStub.Key.PASSWORD.getWire()));
    }

    @Override
    public void start() {
        // Only here is the confirmation compared with the password; updateWidgetState does not
        // check that they match.
        if (!mPasswordEdit.getText().toString().equals(
                mPasswordConfirmEdit.getText().toString())) {
            startActivity(ShowErrorActivity.createIntent(this,
                    getString(R.string.submission_title),
                    getString(R.string.password_mismatch),
                    null));
        } else {
            // Overwrites the value ratePassword stored with the final confirmed text.
            mUserData.put(BackendStub.Key.PASSWORD.getWire(),
                    mPasswordEdit.getText().toString());
            startActivity(new Intent(this, AccountSecurityActivity.class));
        }
    }

    @Override
    public void updateWidgetState() {
        super.updateWidgetState();
        CharSequence pw = mPasswordEdit.getText();
        CharSequence confirmPw = mPasswordConfirmEdit.getText();
        // Next is enabled when both fields are non-empty and neither filter saw a bad character;
        // length and matching are not checked here.
        boolean pwOkay = !mPasswordError && !TextUtils.isEmpty(pw);
        boolean confirmPwOkay = !mPasswordConfirmError && !TextUtils.isEmpty(confirmPw);
        boolean enabled = pwOkay && confirmPwOkay;
        mNextButton.setEnabled(enabled);
        mNextButton.setFocusable(enabled);
    }

    public void onFocusChange(final View v, final boolean hasFocus) {
        // The invalid-character error is shown only when focus leaves a field whose flag is set.
        if (v == mPasswordEdit && !hasFocus && mPasswordError) {
            mPasswordEdit.setError(getString(R.string.invalid_password_character));
        } else if (v == mPasswordConfirmEdit && !hasFocus && mPasswordConfirmError) {
            mPasswordConfirmEdit.setError(getString(R.string.invalid_password_character));
        }
    }
}
