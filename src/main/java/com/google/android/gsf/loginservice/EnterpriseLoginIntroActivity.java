package com.google.android.gsf.loginservice;

import com.google.android.gsf.R;

/**
 * For an account of an organisation that signs its users in itself (SAML): the setup screens
 * sign it in again through the organisation's page, saying why.
 */
public class EnterpriseLoginIntroActivity extends RunSetupWizardActivity {

    @Override
    protected CharSequence getOptionalMessage() {
        return getText(R.string.gls_enterprise_login_intro_text);
    }
}
