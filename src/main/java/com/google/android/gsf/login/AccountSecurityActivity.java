/*
 * Collects a security question, its answer and an optional secondary email, stores them in
 * mUserData and then opens TermsOfServiceActivity. Fields are filled from mUserData on create, so
 * earlier entries reappear when this screen is shown again. updateWidgetState enables Next only
 * while the input is acceptable, and onFocusChange shows a specific error when a field is left.
 * Both apply the same rules: a non-blank answer, and a secondary email that is empty or passes
 * isUsernameValid and differs from the account's username.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gsf.R;

public class AccountSecurityActivity extends BaseActivity implements
        View.OnFocusChangeListener {

    private EditText mAnswerEdit;

    private EditText mSecondaryEmail;

    private View mNextButton;

    private View mBackButton;

    private Spinner mSpinner;

    private boolean mSecondaryEmailError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addContentView(R.layout.account_security_activity);
        // ADJUST_PAN pans the window to keep the focused field visible instead of resizing the
        // layout.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initViews();
        // Must follow initViews, since populateFields writes into the views that initViews looks
        // up.
        populateFields();
    }

    @Override
    public void onResume() {
        super.onResume();
        requestAnyKeyboard();
        // Recomputes the Next button state every time the screen returns to the foreground.
        updateWidgetState();
    }

    private void initViews() {
        mSecondaryEmail = (EditText) findViewById(R.id.secondary_email_edit);
        mSecondaryEmail.addTextChangedListener(this);
        mSecondaryEmail.setOnFocusChangeListener(this);

        mAnswerEdit = (EditText) findViewById(R.id.answer_edit);
        mAnswerEdit.addTextChangedListener(this);
        mAnswerEdit.setOnFocusChangeListener(this);

        setDefaultButton(mSecondaryEmail, false);

        mSpinner = (Spinner) findViewById(R.id.security_question_spinner);

        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true);

        mBackButton = findViewById(R.id.back_button);
        setBackButton(mBackButton);
    }

    private void populateFields() {
        String secondaryEmail = (String) mUserData.get(BackendStub.Key.SECONDARY_EMAIL
                .getWire());
        mSecondaryEmail.setText(secondaryEmail);

        // Retrieve existing security answer/question.
        String existingAnswer = (String) mUserData.get(BackendStub.Key.SECURITY_ANSWER
                .getWire());
        String existingQuestion = (String) mUserData.get(BackendStub.Key.SECURITY_QUESTION
                .getWire());
        // Stays -1 when either stored value is empty or the stored question text matches no
        // spinner item.
        int questionIndex = -1;
        if (!TextUtils.isEmpty(existingAnswer)
                && !TextUtils.isEmpty(existingQuestion)) {
            int count = mSpinner.getCount();
            // Matches on each item's toString text, so a stored question must equal an entry
            // exactly to be found.
            for (int i = 0; i < count; i++) {
                final String q = mSpinner.getItemAtPosition(i).toString();
                if (existingQuestion.equals(q)) {
                    questionIndex = i;
                    break;
                }
            }
        }
        // An answer is restored only together with its matching question; otherwise the first
        // question is selected and the answer cleared, so a stored question missing from the list
        // also drops its answer.
        if (questionIndex >= 0) {
            mSpinner.setSelection(questionIndex);
            mAnswerEdit.setText(existingAnswer);
        } else {
            mSpinner.setSelection(0);
            mAnswerEdit.setText(null);
        }
    }

    @Override
    public void start() {
        // Saves the current entries under the same wire keys that populateFields reads back.
        mUserData.put(BackendStub.Key.SECURITY_ANSWER.getWire(), mAnswerEdit.getText()
                .toString());
        mUserData.put(BackendStub.Key.SECURITY_QUESTION.getWire(), mSpinner
                .getSelectedItem().toString());
        mUserData.put(BackendStub.Key.SECONDARY_EMAIL.getWire(), mSecondaryEmail
                .getText().toString());
        startActivity(new Intent(this, TermsOfServiceActivity.class));
    }

    private boolean validAnswer() {
        CharSequence answer = mAnswerEdit.getText();
        // isEmpty alone would accept whitespace; the trim check also rejects an answer such as "
        // ".
        return !TextUtils.isEmpty(answer) && answer.toString().trim().length() > 0;
    }

    @Override
    public void updateWidgetState() {
        super.updateWidgetState();

        String secEmail = mSecondaryEmail.getText().toString();
        // Validate the secondary email if it is not empty.
        boolean secEmailValid = TextUtils.isEmpty(secEmail)
                // If it is not empty the input must be a valid email.
                || (!TextUtils.isEmpty(secEmail) && isUsernameValid(secEmail)
                        && !secEmail.equals(mUserData.get(BackendStub.Key.USERNAME.getWire())));

        // Both checks must pass: an empty secondary email with answer "blue" enables Next, while a
        // secondary email equal to the username disables it.
        boolean enabled = validAnswer() && secEmailValid;

        mNextButton.setEnabled(enabled);
        // Focusability follows the enabled state so a disabled Next button cannot take focus.
        mNextButton.setFocusable(enabled);
    }

    /**
     * Validation that we do when each field loses focus, at this time we will
     * display more informative errors if needed.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // Validate the answer is not empty.
        if (v == mAnswerEdit && !hasFocus) {
            if (!validAnswer()) {
                mAnswerEdit.setError(getString(R.string.field_cant_be_blank));
            }

        // Validate the secondary email, it can be empty or it must be a valid email
        // but we don't allow it to be equal to the email the account is being
        // created with.
        } else if (v == mSecondaryEmail && !hasFocus) {
            // When mSecondaryEmailError is set, the invalid-character error is shown and the
            // remaining email checks are skipped.
            if (mSecondaryEmailError) {
                mSecondaryEmail
                        .setError(getString(R.string.invalid_login_character));
                return;
            }
            String email = mSecondaryEmail.getText().toString();
            // The secondary e-mail can be empty.
            if (!TextUtils.isEmpty(email)) {
                // Format is checked before equality with the primary username; an empty field gets
                // no error at all.
                if (!isUsernameValid(email)) {
                    mSecondaryEmail.setError(getString(R.string.invalid_email));
                } else {
                    String primaryEmail = (String) mUserData
                            .get(BackendStub.Key.USERNAME.getWire());
                    if (email.equals(primaryEmail)) {
                        mSecondaryEmail
                                .setError(getString(R.string.invalid_email_primary));
                    }
                }
            }
        }
    }

}
