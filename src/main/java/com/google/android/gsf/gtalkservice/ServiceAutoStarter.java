/*
 * Starts the GTalk service in this app's package when it receives connectivity changes, account
 * changes or any other action. Boot completion is handled differently: the service is not started,
 * and a background thread clears the stored login state of signed-in accounts when automatic
 * sign-in is off.
 */
package com.google.android.gsf.gtalkservice;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.google.android.gsf.TalkContract;
import com.google.android.gtalkservice.IGTalkService;

public class ServiceAutoStarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only boot completion returns early; every other action, including unlisted ones, falls
        // through to start the service.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            log("--- connectivity changed");
        } else if (action.equals(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION)) {
            log("--- account changed");
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            log("--- received boot intent broadcast");
            clearTalkLoginState(context);
            return;
        }

        log("--- start GTalk service ---");
        // setPackage limits the intent to this app's own package, so the service is resolved
        // there.
        context.startService(new Intent(IGTalkService.class.getName())
                .setPackage(context.getPackageName()));
    }

    // when automatic sign-in is off, reset last_login_state of logged-in accounts
    // so that GTalkService won't login automatically
    private void clearTalkLoginState(final Context context) {
        // load GTalk settings
        new Thread(new Runnable() {
            // Runs on a new thread because the settings query and account update are blocking
            // provider calls, which onReceive would otherwise make on the main thread.
            public void run() {
                ContentResolver contentResolver = context.getContentResolver();
                TalkContract.ProviderSettings.QueryMap settings =
                    new TalkContract.ProviderSettings.QueryMap(contentResolver, false, null);
                try {
                    // When automatic sign-in is on, nothing is changed and the accounts keep their
                    // stored login state.
                    boolean alwaysSignIn = settings.getAutomaticallyConnectToGTalkServer();
                    if (!alwaysSignIn) {
                        log("Talk setting: alwaysSignIn=false, clear last login state");
                        ContentValues values = new ContentValues();
                        values.put("last_login_state", Integer.valueOf(0));
                        StringBuilder buf = new StringBuilder("last_login_state");
                        buf.append("=1");
                        // The selection "last_login_state=1" limits the update to rows that were
                        // logged in; those rows are set to 0.
                        contentResolver.update(TalkContract.Account.CONTENT_URI, values,
                                buf.toString(), null /*selectionArgs*/);
                    }
                } finally {
                    // Closing in finally releases the settings query even when reading the setting
                    // or updating the accounts throws.
                    settings.close();
                }
            }
        }).start();
    }

    private static void log(String msg) {
        Log.i("GTalkService", "[ServiceAutoStarter] " + msg);
    }
}
