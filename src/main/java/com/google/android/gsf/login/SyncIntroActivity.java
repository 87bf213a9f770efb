package com.google.android.gsf.login;

import android.os.Bundle;

import com.google.android.gsf.R;

/**
 * Tells the user that the new account's data will now be kept in sync.
 */
public class SyncIntroActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addContentView(R.layout.sync_intro_activity);
        requestAnyKeyboard();
        setDefaultButton(findViewById(R.id.next_button), true);
    }

    @Override
    protected void start() {
        setResult(RESULT_OK);
        finish();
    }
}
