/*
 * Background step that sends the account-creation request and routes the backend's reply. start
 * dispatches CREATE_ACCOUNT. A successful reply marks the account as new and finishes with an
 * intent for CloseAndLaunchActivity that carries the returned login data. Server messages are told
 * apart by msg.what 4 or 1, and by status: the task may retry as a login, treat the account as
 * usable, show an error, or send the user back to choose a password or a username.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.android.gsf.R;

public class CreateAccountTask extends BackgroundTask
        implements View.OnClickListener {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setSimpleMessage(R.string.creating_account);
    }

    @Override
    public void start() {
        super.start();

        String username = (String) mUserData.get(BackendStub.Key.USERNAME.getWire());
        // An empty username is only logged; the request is still dispatched.
        if (TextUtils.isEmpty(username)) {
            Log.e("SetupWizard", "username empty in CreateAccountTask");
        }

        dispatchAction(BackgroundTask.Action.CREATE_ACCOUNT);
    }

    @Override
    public void onReplySuccess(BackendStub.Status status, Message msg) {
        // Replies with any other what value are ignored here. isNewAccount is static and is read
        // by CloseAndLaunchActivity when it decides whether to save the login data.
        if (msg.what == 4 || msg.what == 1) {
            BaseActivity.isNewAccount = true;
            Intent intent = new Intent();
            intent.putExtra("primaryMessage", getString(R.string.your_account_was_created));
            intent.putExtra("optionalMessage", getString(R.string.close_keyboard_message));
            intent.putExtra("loginData", (Parcelable) msg.getData().getParcelable("loginData"));
            intent.putExtra("EXTRA_ACCOUNT_WAS_NEWLY_CREATED", true);
            intent.setClass(this, CloseAndLaunchActivity.class);
            requestFinish(RESULT_OK, intent, true);
        }
    }

    @Override
    public void onReplyServerMessage(BackendStub.Status status, Message msg) {
        if (msg.what == 4) {
            switch (status) {
                case USERNAME_UNAVAILABLE:
                    // With no SID stored, an unavailable username is retried as a plain login;
                    // with a SID the same message is handled as success.
                    if (mUserData.get(BackendStub.Key.SID.getWire()) == null) {
                        if (LOCAL_LOGV) Log.v("SetupWizard", "CREATE_ACCOUNT returned USERNAME_UNAVAILABLE, trying login...");
                        dispatchAction(BackgroundTask.Action.LOGIN);
                    } else {
                        Log.e("SetupWizard", "USERNAME_UNAVAILABLE, but we have a SID. Continuing...");
                        onReplySuccess(BackendStub.Status.SUCCESS, msg);
                    }
                    break;

                case ALREADY_HAS_GMAIL:
                    // An existing Gmail address is handled as a successful creation with this same
                    // message.
                    onReplySuccess(BackendStub.Status.SUCCESS, msg);
                    break;

                case NOT_LOGGED_IN:
                    showErrorAndFinish(getString(R.string.submission_title),
                            getString(R.string.submission_error_text));
                    break;

                case BAD_PASSWORD:
                    Intent intent = new Intent(this, ChoosePasswordActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP returns to an existing ChoosePasswordActivity
                    // instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    showErrorAndFinish(getString(R.string.submission_title),
                            getString(R.string.error_bad_password), intent);
                    break;

                default:
                    super.onReplyServerMessage(status, msg);
                    break;
            }
        } else if (msg.what == 1) {
            // A server message with what 1 sends the user to pick another username.
            requestFinish(RESULT_OK, new Intent(this, SuggestUsernameActivity.class), true);
        } else {
            Log.e("SetupWizard", "Invalid reply in ChoosePasswordActivity: " + msg.what);
            super.onReplyServerMessage(status, msg);
        }
    }
}
