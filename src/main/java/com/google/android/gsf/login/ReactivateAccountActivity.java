/*
 * Shows a reactivation prompt whose message names the old username taken from mUserData, with next
 * and back buttons wired through base-class helpers. When start runs, the old username is stored
 * as the current username and ReactivateAccountTask is launched, so the task works on the account
 * being reactivated.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.gsf.R;

/**
 * Handles the window prompting the user to reactivate their Gmail account upon login
 */
public class ReactivateAccountActivity extends BaseActivity {

    private View mNextButton;
    private View mBackButton;
    private TextView mTitle;
    private TextView mMessageLabel;
    private String mOldUsername;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Inflate the reactivation view into the activity
        addContentView(R.layout.reactivate_account_activity);

        initViews();
        requestAnyKeyboard();
    }

    protected void initViews() {
        // The views found here are used without null checks, so the layout must contain every one
        // of these ids.
        mTitle = (TextView)findViewById(R.id.reactivate_title);
        mTitle.setText(getStringWithDeviceName(R.string.welcome_message));

        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true);

        mBackButton = findViewById(R.id.back_button);
        setBackButton(mBackButton);

        CharSequence msg = getText(R.string.reactivate_account_message);
        mOldUsername = (String)mUserData.get(BackendStub.Key.OLD_USERNAME.getWire());
        // Substitutes the old username into the template's placeholder.
        msg = TextUtils.expandTemplate(msg, mOldUsername);
        mMessageLabel = (TextView)findViewById(R.id.reactivate_message);
        mMessageLabel.setText(msg);
    }

    @Override
    public void start() {
        super.start();
        // Overwrites any existing username so the task acts on the old account.
        mUserData.put(BackendStub.Key.USERNAME.getWire(), mOldUsername);
        startActivity(new Intent(this, ReactivateAccountTask.class));
    }
}
