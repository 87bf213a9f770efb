package com.google.android.gsf.loginservice;

import com.google.android.gsf.R;

/**
 * For an account that must sign in through the browser (its OAuth sign-in failed, or the server
 * no longer takes its password): the setup screens sign it in again, saying why.
 */
public class BrowserLoginIntroActivity extends RunSetupWizardActivity {

    @Override
    protected CharSequence getOptionalMessage() {
        return getText(R.string.gls_browser_login_intro_text);
    }
}
