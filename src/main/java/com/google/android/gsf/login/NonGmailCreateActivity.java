/*
 * Supplies its own layout to the username-suggestion screen and, after the base views are set up,
 * fills two optional labels. The external username from mUserData is expanded into the
 * doesnt_use_gmail template, and the agreement text is linkified and given a link movement method
 * so its links react to taps. Each label is looked up by id and skipped when the layout lacks it;
 * the username label keeps its layout text when the external username is null or empty.
 */
package com.google.android.gsf.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.google.android.gsf.R;

/**
 * Handles the Non-Gmail user "choose username" screen
 */
public class NonGmailCreateActivity extends SuggestUsernameActivity {
    private boolean LDEBUG = false; // Run activity standalone

    private TextView mUsernameLabel;
    private String mExternalUsername;
    private TextView mAgreementTextView;

    @Override
    public void onCreate(Bundle icicle) {
        // The sample values are stored before super.onCreate runs, so they are in mUserData before
        // any base setup.
        if (LDEBUG) {
            mUserData.put(BackendStub.Key.EXTERNAL_USERNAME.getWire(), "user@mail.example");
            mUserData.put(BackendStub.Key.SUGGESTIONS.getWire(),
                new String[] { "suggest1@mail.example", "suggest2@mail.example" });
        }

        super.onCreate(icicle);
    }

    @Override
    protected int getContentView() {
        return R.layout.non_gmail_create;
    }

    @Override
    protected void initViews() {
        // Base views are set up first; this method only adds to them.
        super.initViews();
        // A missing key gives null; a stored value that is not a String makes the cast throw.
        mExternalUsername = (String)mUserData.get(BackendStub.Key.EXTERNAL_USERNAME.getWire());

        mUsernameLabel = (TextView)findViewById(R.id.doesnt_use_gmail_label);
        if (!TextUtils.isEmpty(mExternalUsername) && mUsernameLabel != null) {
            CharSequence msg = TextUtils.expandTemplate(
                    getString(R.string.doesnt_use_gmail), mExternalUsername);
            mUsernameLabel.setText(msg);
        }

        mAgreementTextView = (TextView)findViewById(R.id.agreement_label);
        if (mAgreementTextView != null) {
            CharSequence msg = LinkSpan.linkify(this, R.string.create_account_agreement);
            mAgreementTextView.setText(msg);
            // Without a link movement method the spans from linkify would display but not respond
            // to taps.
            mAgreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
