/*
 * Gates location use for services behind a confirmation dialog. onCreate reads the current state.
 * If it is already 1, the activity forwards to the system location source settings and ends.
 * Otherwise it shows a dialog whose two buttons both route to onClick. Only the positive button
 * turns the setting on, and every path, including cancel, finishes the activity. The nested
 * receiver makes the same state check when a broadcast arrives and opens the app-level location
 * settings screen when location use is not yet on.
 */
package com.google.android.gsf.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;

import com.google.android.gsf.R;
import com.google.android.gsf.UseLocationForServices;

/**
 * Asks the user to allow Google apps to use location. If location use is already on,
 * the user is sent straight to the system location settings screen.
 */
public class ConfirmLgaaylActivity extends Activity implements DialogInterface.OnClickListener {

    private static final String TAG = "ConfirmLgaaylActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "onCreate()");
        // Window features must be requested before any content is shown, which is why this comes
        // before both branches.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int value = UseLocationForServices.getUseLocationForServices(getApplicationContext());
        if (value == 1) {
            // Already allowed, go to the system location settings instead.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
            finish();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(getString(R.string.location_allow_access_dialog_body));
        builder.setPositiveButton(getString(R.string.location_allow_access_turn_on), this);
        builder.setNegativeButton(getString(R.string.location_allow_access_cancel), this);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "onCancel()");
                // Prevents finishing a second time when the activity is already on its way out.
                if (!isFinishing()) {
                    finish();
                }
            }
        });
        builder.show();
    }

    public void onClick(DialogInterface dialog, int which) {
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "onClick(" + which + ")");
        // Any other value, such as the negative button, leaves the setting unchanged and only
        // closes the activity.
        boolean accept = (DialogInterface.BUTTON_POSITIVE == which);
        if (accept) {
            UseLocationForServices.forceSetUseLocationForServices(getApplicationContext(), true);
        }
        finish();
    }

    public static class LaunchingLocationSettingsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int enabled =
                UseLocationForServices.getUseLocationForServices(context.getApplicationContext());
            // Any value other than 1 counts as not enabled. FLAG_ACTIVITY_NEW_TASK is needed
            // because a receiver's context is not an activity.
            if (enabled != 1) {
                intent = new Intent("com.google.android.gsf.GOOGLE_APPS_LOCATION_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
}
