package com.google.android.gsf.settings;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gsf.UseLocationForServices;

/**
 * Turns use of location for services on, or off when the "disable" extra is set,
 * then finishes with RESULT_OK.
 */
@Deprecated
public class UseLocationForServicesActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();

        boolean isEnable = true;
        if (intent.getBooleanExtra("disable", false)) {
            isEnable = false;
        }

        setUseLocationForServices(isEnable);
        setResult(RESULT_OK);

        finish();
    }

    private void setUseLocationForServices(boolean enable) {
        UseLocationForServices.setUseLocationForServices(this, enable);
    }
}
