/*
 * When started, runs the CHECK_AVAIL backend action and routes on the reply. Success opens
 * ChoosePasswordActivity, a USERNAME_UNAVAILABLE status opens SuggestUsernameActivity, and any
 * other server message goes to the error screen under the submission title. Every route first
 * finishes this task with RESULT_OK.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.google.android.gsf.R;

/**
 * Asks the server whether the chosen Gmail address is free: then on to the password, else to the
 * server's suggestions.
 */
public class CheckAvailTask extends BackgroundTask {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setSimpleMessage(R.string.checking_availability);
    }

    @Override
    public void start() {
        super.start();
        dispatchAction(Action.CHECK_AVAIL);
    }

    @Override
    protected void onReplySuccess(BackendStub.Status status, Message result) {
        requestFinish(RESULT_OK, new Intent(this, ChoosePasswordActivity.class), true);
    }

    @Override
    public void onReplyServerMessage(BackendStub.Status status, Message result) {
        // Only this one status leads to the suggestions screen; every other status, known or not,
        // shows its reply message as an error.
        if (status == BackendStub.Status.USERNAME_UNAVAILABLE) {
            requestFinish(RESULT_OK, new Intent(this, SuggestUsernameActivity.class), true);
        } else {
            showErrorAndFinish(getString(R.string.submission_title), getReplyMessage(status));
        }
    }
}
