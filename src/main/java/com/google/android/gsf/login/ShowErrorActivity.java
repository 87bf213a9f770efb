/*
 * Built through createIntent with a title, a subtitle, an optional Wi-Fi flag and an optional next
 * intent. It shows the texts, and Next starts the given step, if any, before finishing. A Wi-Fi
 * settings button appears only when the flag is set.
 */
package com.google.android.gsf.login;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gsf.R;

/**
 * Shows why a setup step failed. Next closes it and starts the step given to go on with, if any;
 * a network error also offers the Wi-Fi settings.
 */
public class ShowErrorActivity extends BaseActivity {

    /**
     * Same as the five-argument form with the Wi-Fi button off.
     */
    public static Intent createIntent(Context context, String title, String subtitle, Intent next) {
        return createIntent(context, title, subtitle, false, next);
    }

    public static Intent createIntent(Context context, String title, String subtitle,
            boolean showWifiSettings, Intent next) {
        // next may be null; then start() only closes this screen.
        return new Intent(context, ShowErrorActivity.class).putExtra("title", title)
                .putExtra("subtitle", subtitle).putExtra("showWifiSettings", showWifiSettings)
                .putExtra("next", next);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addContentView(R.layout.show_error_activity);
        requestAnyKeyboard();
        ((TextView) findViewById(R.id.error_title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.error_subtitle))
                .setText(getIntent().getStringExtra("subtitle"));
        setDefaultButton(findViewById(R.id.next_button), true);
        View wifi = findViewById(R.id.wifi_settings_button);
        // The button is hidden unless the caller asked for it, so an ordinary error shows just
        // Next.
        if (getIntent().getBooleanExtra("showWifiSettings", false)) {
            wifi.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The exception is caught so that a device without a Wi-Fi settings screen
                    // only logs instead of crashing the setup screen.
                    try {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    } catch (ActivityNotFoundException e) {
                        Log.e("SetupWizard", "No Wi-Fi settings on this device");
                    }
                }
            });
        } else {
            wifi.setVisibility(View.GONE);
        }
    }

    @Override
    protected void start() {
        // The given step is started before finish(), so it replaces this screen rather than
        // returning to the one below.
        Intent next = getIntent().getParcelableExtra("next");
        if (next != null) {
            startActivity(next);
        }
        finish();
    }
}
