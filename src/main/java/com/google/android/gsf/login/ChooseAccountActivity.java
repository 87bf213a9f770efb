/*
 * Offers three buttons. Sign-in opens LoginActivity, create opens CreateAccountActivity, and skip
 * ends setup as not completed. The end of the flow comes back here through onNewIntent. That
 * intent carries a "completed" flag and the user data map, which become this activity's result
 * before it finishes.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gsf.R;

import java.util.HashMap;

/**
 * Sign in with an existing account, create one, or (when the caller allows it) skip. Without the
 * intro screen it is the top of the flow, which ends here with the flow's result.
 */
public class ChooseAccountActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addContentView(R.layout.choose_account_activity);
        requestAnyKeyboard();
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.create_account_button).setOnClickListener(this);
        View skip = findViewById(R.id.skip_button);
        skip.setOnClickListener(this);
        // The skip listener is set either way, but when allowSkip() is false the button is GONE
        // and cannot be clicked.
        skip.setVisibility(allowSkip() ? View.VISIBLE : View.GONE);
        setBackButton(findViewById(R.id.back_button));
    }

    public void onClick(View v) {
        if (v.getId() == R.id.sign_in_button) {
            startActivity(new Intent(this, LoginActivity.class));
        } else if (v.getId() == R.id.create_account_button) {
            startActivity(new Intent(this, CreateAccountActivity.class));
        } else {
            // Any click other than the sign-in or create button is taken as the skip button.
            onSetupComplete(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents without the "completed" extra are ignored, so only the flow's end closes this
        // screen.
        if (intent.hasExtra("completed")) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> map =
                    (HashMap<String, Object>) intent.getSerializableExtra("mUserData");
            // A true flag gives RESULT_OK and a false one gives RESULT_FIRST_USER. Both results
            // carry the user data map and its USERNAME entry as "authAccount".
            setResult(intent.getBooleanExtra("completed", false) ? RESULT_OK : RESULT_FIRST_USER,
                    new Intent().putExtra("mUserData", map).putExtra("authAccount",
                            (String) map.get(BackendStub.Key.USERNAME.getWire())));
            finish();
        }
    }
}
