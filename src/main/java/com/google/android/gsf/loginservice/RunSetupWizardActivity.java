package com.google.android.gsf.loginservice;

import android.content.Intent;
import android.os.Bundle;

/**
 * Hands the sign-in over to the setup screens (login.AccountIntroActivity), which add the account,
 * and passes their result, RESULT_OK with the account's name, back to the screen that started
 * this one (BaseActivity.onActivityResult).
 */
public class RunSetupWizardActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (icicle == null) {
            startActivityForResult(new Intent()
                    .setClassName(this, "com.google.android.gsf.login.AccountIntroActivity")
                    .putExtra("firstRun", mBootstrapMode)
                    .putExtra("optional_message", getOptionalMessage()), 1001);
        }
    }

    /** Why the account must be signed in again, shown by the setup screens; none for a new one. */
    protected CharSequence getOptionalMessage() {
        return null;
    }
}
