/*
 * Shows a consent checkbox. When start() runs, it saves the box's state as the device's
 * use-location-for-services setting and finishes with RESULT_OK.
 */
package com.google.android.gsf.login;

import android.os.Bundle;
import android.widget.CheckBox;

import com.google.android.gsf.R;
import com.google.android.gsf.UseLocationForServices;

/**
 * Asks, on the device's first setup, whether Google apps may use its location.
 */
public class LocationSharingActivity extends BaseActivity {
    private CheckBox mConsent;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addContentView(R.layout.location_sharing_activity);
        requestAnyKeyboard();
        mConsent = (CheckBox) findViewById(R.id.location_sharing_checkbox);
        setDefaultButton(findViewById(R.id.next_button), true);
    }

    @Override
    protected void start() {
        // The state is written whether ticked or not, so leaving the box clear records false.
        UseLocationForServices.setUseLocationForServices(this, mConsent.isChecked());
        setResult(RESULT_OK);
        finish();
    }
}
