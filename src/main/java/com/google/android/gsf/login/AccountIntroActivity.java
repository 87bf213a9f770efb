/*
 * Shows the intro screen of the account setup flow: it fills in the intro text, opens
 * ChooseAccountActivity when the next button is clicked, and later receives the flow's outcome
 * through onNewIntent. That outcome, a "completed" flag plus the "mUserData" map, becomes this
 * activity's result, while any other close through finish reports RESULT_FIRST_USER.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gsf.R;

import java.util.HashMap;

public class AccountIntroActivity extends BaseActivity implements
        View.OnClickListener {

    private View mNextButton;

    private TextView mCommonMessage;

    private TextView mOptionalMessage;

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Stores the new intent so later getIntent calls see it instead of the launch intent.
        setIntent(newIntent);
        if (newIntent.hasExtra("completed")) {
            boolean completed = newIntent.getBooleanExtra(
                    "completed", false);
            if (LOCAL_LOGV) {
                Log.v("SetupWizard", "SetupWizard completion detected, completed="
                        + completed);
            }
            @SuppressWarnings("unchecked")
            HashMap<String, Object> resultMap = (HashMap<String, Object>) newIntent
                    .getSerializableExtra("mUserData");
            // A true completed flag gives RESULT_OK and false gives RESULT_FIRST_USER; the account
            // name is read from the returned map under the username wire key.
            setResult(completed ? RESULT_OK : RESULT_FIRST_USER, new Intent()
                    .putExtra("mUserData", resultMap).putExtra(
                            "authAccount",
                            (String) resultMap.get(BackendStub.Key.USERNAME.getWire())));
            // Calls the base finish directly, skipping this class's finish override, which would
            // replace the result just set with RESULT_FIRST_USER.
            super.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestAnyKeyboard();
        initView();

        // don't allow back hardkey
        overrideAllowBackHardkey();

        // Records this class under "topActivitiy" in the shared user data map.
        mUserData.put("topActivitiy", AccountIntroActivity.class);
    }

    private void initView() {
        addContentView(R.layout.account_intro_activity);
        mNextButton = findViewById(R.id.next_button);
        mNextButton.setOnClickListener(this);
        mCommonMessage = (TextView) findViewById(R.id.common_message);
        mOptionalMessage = (TextView) findViewById(R.id.optional_message);

        // if there is any optional message, then show it, otherwise hide the
        // view.
        CharSequence optionalMessage = getIntent().getCharSequenceExtra(
                "optional_message");
        // Covers both a missing extra (null) and an empty string, hiding the optional view in
        // either case.
        if (TextUtils.isEmpty(optionalMessage)) {
            mOptionalMessage.setVisibility(View.GONE);
        } else {
            mOptionalMessage.setText(optionalMessage);
            mOptionalMessage.setVisibility(View.VISIBLE);
        }

        // use a different message when this is not the first run.
        if (!isFirstRun()) {
            // On runs other than the first, the layout's default common text is replaced by the
            // add-account message.
            mCommonMessage.setText(R.string.add_account_message);
        }
    }

    @Override
    public void onClick(View view) {
        startActivity(new Intent(this, ChooseAccountActivity.class));
    }

    @Override
    public void finish() {
        // Any ordinary close of the screen reports RESULT_FIRST_USER, the same code an incomplete
        // flow gets in onNewIntent.
        setResult(RESULT_FIRST_USER);
        super.finish();
    }
}
