/*
 * Reuses the account-creation task flow with a reactivation progress message, intercepting one
 * kind of successful reply. When the reply's what code is 4, it finishes with RESULT_OK and an
 * intent for CloseAndLaunchActivity carrying the success and keyboard messages plus the reply's
 * loginData; every other reply goes to the base handler.
 */
package com.google.android.gsf.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;

import com.google.android.gsf.R;

/**
 * Runs the reactivation of a deleted Gmail account.
 */
public class ReactivateAccountTask extends CreateAccountTask {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setSimpleMessage(R.string.reactivating_account);
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void onReplySuccess(BackendStub.Status status, Message msg) {
        if (msg.what == 4) {
            Intent intent = new Intent();
            intent.putExtra("primaryMessage", getString(R.string.your_account_was_reactivated));
            intent.putExtra("optionalMessage", getString(R.string.close_keyboard_message));
            // The cast picks the Parcelable overload of putExtra for the value read from the
            // reply's data bundle.
            intent.putExtra("loginData", (Parcelable)msg.getData().getParcelable("loginData"));
            intent.setClass(this, CloseAndLaunchActivity.class);
            requestFinish(Activity.RESULT_OK, intent, true);
        } else {
            super.onReplySuccess(status, msg);
        }
    }
}
