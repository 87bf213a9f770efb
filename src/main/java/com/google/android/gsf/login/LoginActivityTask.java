/*
 * Runs the sign-in step of the setup flow. start either rejects or short-circuits an email that
 * already names a com.google account, or clears the external-account fields and dispatches the
 * login action. A successful login reply hands its LoginData to saveNewAccountAndRestoreOrFinish,
 * which stashes it with a finish intent and saves the account through runWithGls. A worker thread
 * then waits for the Android ID and posts the finish back through mHandler. Server replies reroute
 * to non-Gmail account creation, reactivation or an error, and mAccountSaved tells onDestroy
 * whether to delete the account by username.
 */
package com.google.android.gsf.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.android.gsf.IGoogleLoginService;
import com.google.android.gsf.LoginData;
import com.google.android.gsf.R;

/**
 * Signs in with the entered account and saves it.
 */
public class LoginActivityTask extends BackgroundTask
        implements View.OnClickListener {

    /**
     * Created with the activity, so runnables posted here run on the thread that built it;
     * mWaitForAndroidId uses it to get off its worker thread before finishing.
     */
    Handler mHandler = new Handler();

    // Stashed away till waitForAndroidId finishes
    LoginData mLoginData;

    // Stashed away till waitForAndroidId finishes
    Intent mFinishIntent;

    // Set once the account has been saved, or found already on the device; otherwise onDestroy
    // deletes it.
    boolean mAccountSaved;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the signing-in message as soon as the screen is created, before start dispatches
        // anything.
        setSimpleMessage(R.string.now_signing_in);
    }

    @Override
    protected void onDestroy() {
        // failed to login GLS may have already have created the account.
        // delete the temp account.
        if (!mAccountSaved) {
            // Runs on every exit that did not set mAccountSaved, including errors and
            // cancellation; deletion goes by the entered username, so an empty or missing name
            // (for example after the NO_GMAIL branch blanks it) deletes nothing.
            IGoogleLoginService gls = getGls();
            if (gls != null) {
                try {
                    String username = (String) mUserData.get(BackendStub.Key.USERNAME.getWire());
                    if (username != null && username.length() > 0) {
                        gls.deleteOneAccount(username);
                    }
                } catch (RemoteException e) {
                    // A dead service only logs here, and super.onDestroy still runs.
                    Log.e("SetupWizard", "GoogleLoginService died!", e);
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public void start() {
        super.start();
        // Only a non-empty username is checked against the device's com.google accounts; an empty
        // one goes straight to login.
        String newEmail = (String)mUserData.get(BackendStub.Key.USERNAME.getWire());
        if (!TextUtils.isEmpty(newEmail)) {
            // Check if the new email address already exists. We can't allow
            // users to sign in with an account that already exists.
            AccountManager am = AccountManager.get(this);
            Account[] accounts = am.getAccountsByType("com.google");
            for (Account a : accounts) {
                if (a.name.equals(newEmail)) {
                    // Marks the account as present so onDestroy never deletes an account that
                    // already existed on the device.
                    mAccountSaved = true;
                    // On the first run the duplicate is accepted: passing null skips the save and
                    // only waits for the Android ID before finishing. Later runs show the
                    // existing-account error instead.
                    if (this.isFirstRun()) {
                        // Manually bypass the account exists error.
                        saveNewAccountAndRestoreOrFinish(null);
                        return;
                    } else {
                        // Signing in another account error.
                        showErrorAndFinish(
                                getText(R.string.existing_account_error_title).toString(),
                                TextUtils.expandTemplate(
                                        getText(R.string.existing_account_error_text),
                                        newEmail).toString());
                        return;
                    }
                }
            }
        }

        // Clear any external account data before logging in.
        mUserData.put(BackendStub.Key.EXTERNAL_USERNAME.getWire(), null);
        mUserData.put(BackendStub.Key.EXTERNAL_PASSWORD.getWire(), null);
        mUserData.put(BackendStub.Key.EXTERNAL_FLAGS.getWire(), 0);
        // Login runs asynchronously; its outcome arrives in onReplySuccess or onReplyServerMessage
        // with what == 1.
        dispatchAction(Action.LOGIN);
    }

    @Override
    protected void onReplySuccess(BackendStub.Status status, Message msg) {
        // 1 is the login request
        if (msg.what == 1) {
            // From here the account is being saved, so cancel, the cancel button and the back key
            // are all turned off to keep the user from leaving halfway.
            mCancelable = false;
            mCancelButton.setEnabled(false);
            mAllowBackHardKey = false;
            LoginData loginData = null;
            Bundle data = msg.getData();
            // The reply carries the signed-in LoginData under the key loginData; a null here is
            // handled like the first-run case, and nothing is saved.
            loginData = data.getParcelable("loginData");
            saveNewAccountAndRestoreOrFinish(loginData);
        }
    }

    private void saveNewAccountAndRestoreOrFinish(LoginData loginData) {
        // Both fields are read later by runnables, one on another thread, so they are set before
        // runWithGls is called; loginData goes into the finish intent only when present.
        mLoginData = loginData;
        mFinishIntent = new Intent();
        mFinishIntent.putExtra(
                "primaryMessage", getString(R.string.signed_in));
        mFinishIntent.putExtra("optionalMessage",
                getString(R.string.close_keyboard_message));
        if (loginData != null) {
            mFinishIntent.putExtra("loginData", loginData);
        }
        mFinishIntent.setClass(this, CloseAndLaunchActivity.class);
        // runWithGls receives the runnable that saves the account; waiting and finishing continue
        // from there.
        runWithGls(mSaveNewAccountAndFinish);
    }

    private Runnable mSaveNewAccountAndFinish = new Runnable() {
        public void run() {
            // With null data (the existing-account path) saving is skipped and mAccountSaved stays
            // as start set it.
            if (mLoginData != null) {
                try {
                    // waitForAndroidId still hasn't been called
                    getGls().saveNewAccount(mLoginData);
                    mAccountSaved = true;
                } catch (RemoteException e) {
                    // A failed save stops here: mAccountSaved stays false, so onDestroy later
                    // removes the account the service may have created.
                    onNetworkFailed();
                    return;
                }
            }
            // Waiting for the Android ID happens on a new thread so it does not hold up the thread
            // running this runnable.
            new Thread(mWaitForAndroidId).start();
        }
    };

    private Runnable mWaitForAndroidId = new Runnable() {
        public void run() {
            Log.d("SetupWizard", "in mWaitForAndroidId.run()");
            boolean loggedError = false;  // used to avoid spamming the log
            int result = -1;
            // Up to three attempts, stopping at the first non-negative result; a RemoteException
            // leaves result at -1 and still counts as a try. For example, -1 then 0 ends after the
            // second call.
            for (int i = 0; i < 3 && result < 0; i++) {
                try {
                    result = getGls().waitForAndroidId();
                    Log.d("SetupWizard", "waitForAndroidId returned: " + result);
                } catch (RemoteException ex) {
                    if (!loggedError) {
                        Log.w("SetupWizard", "Error in waitForAndroidId", ex);
                        loggedError = true;
                    }
                }
            }
            // Only 0 counts as success; a positive code, or -1 after three failures, reports a
            // network failure on the UI thread.
            if (result != 0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        onNetworkFailed();
                    }
                });
            } else {
                // Success finishes through mHandler, so requestFinish does not run on the worker
                // thread.
                mHandler.post(mPerformFinish);
            }
        }
    };

    Runnable mPerformFinish = new Runnable() {
        public void run() {
            // Returns RESULT_OK with the intent built in saveNewAccountAndRestoreOrFinish, which
            // targets CloseAndLaunchActivity.
            requestFinish(Activity.RESULT_OK, mFinishIntent, true);
        }
    };

    @Override
    public void onReplyServerMessage(BackendStub.Status status, Message message) {
        // 1 is the login request
        if (message.what == 1) {
            switch (status) {
                case NO_GMAIL: {
                    // The entered username, password and flags move to the external keys and the
                    // normal username and password are blanked before going on to
                    // NonGmailCreateActivity; the blank username also keeps onDestroy from
                    // deleting anything.
                    mUserData.put(
                            BackendStub.Key.EXTERNAL_USERNAME.getWire(),
                            (String) mUserData.get(BackendStub.Key.USERNAME.getWire()));
                    mUserData.put(
                            BackendStub.Key.EXTERNAL_PASSWORD.getWire(),
                            (String) mUserData.get(BackendStub.Key.PASSWORD.getWire()));
                    mUserData.put(
                            BackendStub.Key.EXTERNAL_FLAGS.getWire(),
                            (String) mUserData.get(BackendStub.Key.FLAGS.getWire()));
                    mUserData.put(BackendStub.Key.USERNAME.getWire(), "");
                    mUserData.put(BackendStub.Key.PASSWORD.getWire(), "");
                    requestFinish(Activity.RESULT_OK,
                            new Intent(this, NonGmailCreateActivity.class), true);
                    break;
                }
                case DELETED_GMAIL: {
                    // A deleted Gmail account goes on to reactivation rather than to an error.
                    requestFinish(Activity.RESULT_OK,
                            new Intent(this, ReactivateAccountActivity.class), true);
                    break;
                }
                default: {
                    // Any other status is shown as an error with the text getReplyMessage gives
                    // for it, and the task finishes.
                    String errorMessage = getReplyMessage(status);
                    if (LOCAL_LOGV) {
                        Log.v("SetupWizard", "Error logging in: " + errorMessage);
                    }
                    showErrorAndFinish(getString(R.string.submission_title), errorMessage);
                    break;
                }
            }
        } else {
            // Replies to other requests go to the base class unchanged.
            super.onReplyServerMessage(status, message);
        }
    }
}
