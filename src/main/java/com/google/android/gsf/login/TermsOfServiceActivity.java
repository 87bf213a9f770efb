/*
 * Shows a button that opens the Google terms of service. Next starts CreateAccountTask.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gsf.R;

/**
 * The Google terms of service, to read and accept before the account is created.
 */
public class TermsOfServiceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addContentView(R.layout.terms_of_service_activity);
        requestAnyKeyboard();
        findViewById(R.id.show_terms_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAgreement(AndroidPolicy.GOOGLE_TERMS_OF_SERVICE);
            }
        });
        setDefaultButton(findViewById(R.id.next_button), true);
        setBackButton(findViewById(R.id.back_button));
    }

    @Override
    protected void start() {
        // There is no finish() here, so this screen stays beneath the task and can be returned to.
        startActivity(new Intent(this, CreateAccountTask.class));
    }
}
