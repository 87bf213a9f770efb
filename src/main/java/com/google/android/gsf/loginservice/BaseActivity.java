/*
 * Holds the state shared by the login-service screens and runs one authentication attempt.
 * onCreate fills the fields from the launching intent or from the saved bundle, and invokeActivity
 * passes the same fields on to the next screen. authenticate shows a progress dialog and starts an
 * AuthThread. That thread works on a LoginData built from mLoginData, adds the account once if
 * needed, then either checks the stored password or updates it, and posts the result through
 * mHandler to onAuthenticationResult. That method picks the next step from the status: finish with
 * a login or confirmation result, or open an error, login, captcha or DMAgent screen, whose result
 * onActivityResult turns into this activity's result.
 */
package com.google.android.gsf.loginservice;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gsf.LoginData;
import com.google.android.gsf.R;

/**
 * Base class for the trusted LoginServiceActivity.  Private to the
 * login service.
 */
public class BaseActivity extends AccountAuthenticatorActivity
{
    /**
     * Evaluated once when the class loads, so a later change to the log level is not seen by this
     * process.
     */
    protected static final boolean LOCAL_LOGV =
        Log.isLoggable("LoginServiceActivity", Log.VERBOSE);

    /**
     * Non-null only while an attempt runs: authenticate sets it, the thread clears it in its
     * finally block, and the dialog's cancel listener interrupts it.
     */
    private AuthThread mAuthThread = null;
    /**
     * Created with the activity, so results posted from AuthThread run on the activity's thread,
     * not the worker.
     */
    private Handler mHandler = new Handler();

    // loginData is initialized at activity creation time and holds input
    // data for authentication (username and password, for example) as well
    // as the status and output from the authentication step.
    protected LoginData mLoginData = null;

    // If mRequestNewAccount is true, the username/password are saved as
    // a new account upon successful completion.  If it's false, the stored
    // password is updated (or written for the first time).
    protected boolean mRequestNewAccount = false;

    // If mIsYoutubeRequest is true, then the username/password is for a
    // Youtube account.
    protected boolean mIsYoutubeRequest = false;

    // mAddedNewAccount starts as false if we're about to try adding
    // a new account.  That must only be done once for each account,
    // so we must remember it's done.
    protected boolean mAddedNewAccount = false;

    // This is a reauthenticate and the username we are reauthenticating
    // against.
    protected String mExistingAccount = null;

    // This holds any extras the requester added to the Intent.
    private Bundle mRequestExtras = null;

    // Whether we are confirming credentials or updating credentials
    private Boolean mConfirmCredentials = false;

    /**
     * Read from the intent or saved state, 0 when absent; invokeActivity does not forward it.
     */
    protected int mCallingUid = 0;


    protected BaseActivity() {
    }


    @Override
    public void onCreate(Bundle icicle)
    {
        if (LOCAL_LOGV) {
            Log.v("LoginServiceActivity", "onCreate(" + icicle + ")");
        }

        super.onCreate(icicle);

        if (icicle == null) {
            if (LOCAL_LOGV) {
                Log.v("LoginServiceActivity", "loading data from Intent");
            }

            // Load initial values from the AccountAuthenticatorActivity
            // intent extras.
            final Intent intent = getIntent();
            mRequestExtras = intent.getBundleExtra("callerExtras");
            mLoginData = (LoginData) intent.getParcelableExtra("loginData");
            // Without an explicit extra, a missing username means a new account is requested; this
            // read needs the intent to carry a loginData extra.
            mRequestNewAccount = intent.getBooleanExtra("requestNewAccount", mLoginData.mUsername == null);
            mAddedNewAccount = intent.getBooleanExtra("addedNewAccount", false);
            mExistingAccount = intent.getStringExtra("existingAccount");
            mCallingUid = intent.getIntExtra("callingUid", 0);
            mIsYoutubeRequest = intent.getBooleanExtra("isYoutubeRequest", false);
            mConfirmCredentials = intent.getBooleanExtra("confirmCredentials", false);
            mBootstrapMode = intent.getBooleanExtra("isBootstrapMode", false);
        } else {
            if (LOCAL_LOGV) {
                Log.v("LoginServiceActivity", "loading data from icicle");
            }

            // These keys mirror onSaveInstanceState; the caller extras are saved as requestExtras
            // here, while the intent carries them as callerExtras.
            mRequestExtras = icicle.getBundle("requestExtras");
            mLoginData = icicle.getParcelable("loginData");
            mRequestNewAccount = icicle.getBoolean("requestNewAccount");
            mAddedNewAccount = icicle.getBoolean("addedNewAccount");
            mExistingAccount = icicle.getString("existingAccount");
            mCallingUid = icicle.getInt("callingUid");
            mIsYoutubeRequest = icicle.getBoolean("isYoutubeRequest");
            mConfirmCredentials = icicle.getBoolean("confirmCredentials", false);
            mBootstrapMode = icicle.getBoolean("isBootstrapMode", false);
        }

        if (mIsYoutubeRequest) {
            setTitle(R.string.gls_ui_activity_title_youtube);
        }
        final Intent intent = new Intent();
        intent.putExtra("callerExtras", mRequestExtras);
        // A cancelled result is set up front, still carrying the caller extras, so finishing
        // before any success (back, cancel, an unknown status) reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED, intent);

        if (LOCAL_LOGV) {
            // dump() is only built when verbose logging is on.
            Log.v("LoginServiceActivity", "loginData contents: " + mLoginData.dump());
            Log.v("LoginServiceActivity", "    request new: " + mRequestNewAccount);
            Log.v("LoginServiceActivity", "      added new: " + mAddedNewAccount);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saves every field onCreate restores from a bundle, so a recreated activity resumes with
        // the same request state.
        outState.putBundle("requestExtras", mRequestExtras);
        outState.putParcelable("loginData", mLoginData);
        outState.putBoolean("requestNewAccount", mRequestNewAccount);
        outState.putBoolean("addedNewAccount", mAddedNewAccount);
        outState.putString("existingAccount", mExistingAccount);
        outState.putInt("callingUid", mCallingUid);
        outState.putBoolean("isYoutubeRequest", mIsYoutubeRequest);
        outState.putBoolean("confirmCredentials", mConfirmCredentials);
        outState.putBoolean("isBootstrapMode", mBootstrapMode);
    }

    protected void finishConfirmCredentials(boolean result) {
        if (LOCAL_LOGV) {
            Log.v("LoginServiceActivity", "finishConfirmCredentials()");
        }

        final Intent intent = new Intent();
        // The result holds only the boolean; no account name or token is returned when confirming
        // credentials.
        intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, result);
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    // Must be called by subclasses to indicate success.  This will
    // supply an intent with the bundle for the next step of the service
    // login process.
    protected void finishLogin()
    {
        if (LOCAL_LOGV) {
            Log.v("LoginServiceActivity", "finishLogin()");
        }

        final Intent intent = new Intent();
        intent.putExtra("callerExtras", mRequestExtras);
        // Names the account and fixes the type to com.google, and echoes back the caller extras.
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mLoginData.mUsername);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");

        // Only include the authtoken if one was obtained.
        if (!TextUtils.isEmpty(mLoginData.mAuthtoken)) {
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, mLoginData.mAuthtoken);
        }
        // The same extras become both the authenticator response and the activity result before
        // finishing.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The same progress dialog is built for any id; showProgress and hideProgress both use id
        // 0.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getText(R.string.gls_ui_activity_authenticating));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    if (LOCAL_LOGV) {
                        Log.v("LoginServiceActivity", "dialog cancel has been invoked");
                    }
                    // With an attempt running, cancel interrupts the thread and finishes; the
                    // thread then sees the interrupt flag and drops its result. With none running,
                    // the dialog simply closes.
                    if (mAuthThread != null) {
                        mAuthThread.interrupt();
                        finish();
                    }
                }
            });
        return dialog;
    }

    // Starts an asynchronous authentication attempt (since it may
    // take a while, it's a bad idea to do it in a UI thread).
    // The authentication result (status code and auth tokens)
    // will be written to the LoginData object.
    protected void authenticate()
    {
        if (LOCAL_LOGV) {
            Log.v("LoginServiceActivity", "authenticate()");
        }

        // Wipe out the old auth tokens in case the process is halted while
        // we're authenticating, which would leave the old, invalid auth
        // token intact.
        mLoginData.mAuthtoken = null;

        // Showing the dialog first means it is up before any result can be posted back to dismiss
        // it.
        showProgress();
        // The new AuthThread reads mLoginData and mAddedNewAccount while being constructed, so
        // changes made after this line do not reach it.
        mAuthThread = new AuthThread();
        mAuthThread.start();
    }

    protected void showProgress()
    {
        showDialog(0);
    }

    protected void hideProgress()
    {
        // Pairs with showProgress; onAuthenticationResult skips it for CANCELLED.
        dismissDialog(0);
    }


    private void onAuthenticationResult(LoginData loginData, boolean addedNewAccount)
    {
        // The thread's LoginData and added flag replace the activity's, so screens launched next
        // by invokeActivity carry the outcome.
        mLoginData = loginData;
        mAddedNewAccount = addedNewAccount;

        if (LOCAL_LOGV) {
            Log.v("LoginServiceActivity", "onAuthenticationResult(" + mLoginData.mStatus + ")");
        }

        if (mLoginData.mStatus == LoginData.Status.CANCELLED) {
            // the progress indicator has already been dismissed when the
            // user pressed back.
        } else {
            hideProgress();
        }

        // SUCCESS finishes with a login or confirmation result; network and server errors open
        // ErrorActivity; credential problems reopen LoginActivity, or finish with false when
        // confirming; CAPTCHA opens CaptchaActivity.
        switch (mLoginData.mStatus) {
        case SUCCESS:
            if (!mConfirmCredentials) {
                finishLogin();
            } else {
                finishConfirmCredentials(true);
            }
            break;

        case NETWORK_ERROR:
        case SERVER_ERROR:
            doErrorActivity();
            break;

        case LOGIN_FAIL:
        case BAD_USERNAME:
        case MISSING_APPS:
        case NO_GMAIL:
            if (!mConfirmCredentials) {
                doLoginActivity();
            } else {
                finishConfirmCredentials(false);
            }
            break;

        case CAPTCHA:
            doCaptchaActivity();
            break;

        case CANCELLED:
            finish();
            break;

        case DMAGENT:
            // DMAgentActivity is launched and this activity finishes right away instead of waiting
            // for its result.
            invokeActivity(DMAgentActivity.class);
            finish();
            break;

        default:
            // An unlisted status only logs; progress is already hidden and the activity stays
            // open.
            Log.e("LoginServiceActivity", "onAuthenticationResult: unknown status: " + mLoginData.mStatus);
        }
    }


    private class AuthThread extends Thread
    {
        /**
         * Built from the activity's LoginData when the thread object is created; run works on this
         * object only and hands it to onAuthenticationResult.
         */
        private LoginData mLoginData = new LoginData(BaseActivity.this.mLoginData);
        /**
         * A thread-local flag, set to true once the account is added and posted back with the
         * result.
         */
        private boolean mAddedNewAccount = BaseActivity.this.mAddedNewAccount;

        public AuthThread()
        {
            super("GLS.AuthThread");
        }

        @Override
        public void run()
        {
            if (LOCAL_LOGV) {
                Log.v("LoginServiceActivity", "AuthThread.run()");
            }

            try {
                if (LOCAL_LOGV) {
                    Log.v("LoginServiceActivity",
                          "mRequestNew " + mRequestNewAccount +
                          " mAddedNew " + mAddedNewAccount);
                }

                // Kept so updatePasswordInternal later receives the password as entered, even if
                // the add-account step changed mLoginData.mPassword.
                String passwordSaveBackup = mLoginData.mPassword;

                // If this is a new account, we need to add it first.
                if (mRequestNewAccount && !mAddedNewAccount) {
                    AccountManager am = AccountManager.get(BaseActivity.this);
                    try {
                        // tryNewAccountInternal writes its outcome into mLoginData.mStatus, which
                        // decides whether the account is saved.
                        GoogleLoginService.tryNewAccountInternal(BaseActivity.this, mLoginData);
                        if (mLoginData.mStatus == LoginData.Status.SUCCESS) {
                            // flag 4 marks a Gmail account
                            boolean gmailOK = (mLoginData.mFlags & 4) != 0;
                            Log.v("LoginServiceActivity", "new account flags = " + mLoginData.mFlags);
                            // A YouTube request needs a Gmail account: without flag 4 the account
                            // is not saved, the status becomes NO_GMAIL and the password is
                            // cleared. Other requests save on any successful try.
                            if (!mIsYoutubeRequest || gmailOK) {
                                GoogleLoginService.saveNewAccountInternal(am,
                                        getContentResolver(), BaseActivity.this, mLoginData);
                            } else {
                                mLoginData.mStatus = LoginData.Status.NO_GMAIL;
                                mLoginData.mPassword = null;
                            }
                        }
                    } catch (IllegalStateException e) {
                        // An IllegalStateException while adding is reported as CANCELLED.
                        Log.e("LoginServiceActivity", "adding new account", e);
                        mLoginData.mStatus = LoginData.Status.CANCELLED;
                    }

                    // If we failed, return immediately.  The auth result
                    // has already been set.
                    if (mLoginData.mStatus != LoginData.Status.SUCCESS) {
                        if (LOCAL_LOGV) {
                            Log.v("LoginServiceActivity", "addNewAccount failed with " + mLoginData.mStatus);
                        }
                        // Returning still runs the finally block, so the failure status is posted
                        // back.
                        return;
                    }

                    // Otherwise, assume success, but only once!
                    mAddedNewAccount = true;
                }

                // Confirming only checks the stored password and reports the outcome for the
                // account; it never updates the password.
                if (mConfirmCredentials) {
                    final Account account = new Account(mLoginData.mUsername, "com.google");
                    final boolean verified =
                        GoogleLoginService.verifyStoredPasswordInternal(BaseActivity.this,
                                mLoginData.mUsername, mLoginData.mPassword);
                    if (verified) {
                        mLoginData.mStatus = LoginData.Status.SUCCESS;
                        GoogleLoginService.reportSuccessfulCredentialCheck(account);
                    } else {
                        mLoginData.mStatus = LoginData.Status.LOGIN_FAIL;
                        GoogleLoginService.reportFailedCredentialCheck(account);
                    }
                } else {
                    // Otherwise the entered password is restored and stored, and the status
                    // updatePasswordInternal leaves becomes the result.
                    mLoginData.mPassword = passwordSaveBackup;
                    if (LOCAL_LOGV) { Log.v("LoginServiceActivity", "calling updatePassword:\n" + mLoginData.dump()); }
                    GoogleLoginService.updatePasswordInternal(BaseActivity.this, mLoginData);
                }
            } finally {
                // Skips posting when the cancel listener interrupted the thread, since that
                // listener has already finished the activity; mAuthThread is cleared either way.
                if (!this.isInterrupted()) {
                    mHandler.post(new Runnable() {
                       public void run() {
                            onAuthenticationResult(mLoginData, mAddedNewAccount);
                       }
                    });
                } else {
                    if (LOCAL_LOGV) { Log.v("LoginServiceActivity", "authentication was cancelled by user; ignoring result"); }
                }
                mAuthThread = null;
            }
        }
    }

    protected void invokeActivity(Class activity)
    {
        // Request code 1001 is the one onActivityResult turns into an authenticator result.
        invokeActivity(activity, 1001);
    }

    protected void invokeActivity(Class activity, int code)
    {
        // These extras match the keys onCreate reads from an intent, so a BaseActivity subclass
        // starts with this state; callingUid and confirmCredentials are not passed, so it reads
        // them as 0 and false.
        final Intent intent = new Intent(this, activity);
        intent.putExtra("loginData", mLoginData);
        intent.putExtra("callerExtras", mRequestExtras);
        intent.putExtra("requestNewAccount", mRequestNewAccount);
        intent.putExtra("addedNewAccount", mAddedNewAccount);
        intent.putExtra("existingAccount", mExistingAccount);
        intent.putExtra("isYoutubeRequest", mIsYoutubeRequest);
        intent.putExtra("isBootstrapMode", mBootstrapMode);
        startActivityForResult(intent, code);
    }

    protected void doErrorActivity()
    {
        invokeActivity(ErrorActivity.class);
    }

    protected void doLoginActivity()
    {
        invokeActivity(LoginActivity.class);
    }

    protected void doEnterpriseLoginActivity()
    {
        invokeActivity(EnterpriseLoginIntroActivity.class);
    }

    protected void doRunBrowserLoginIntroActivity()
    {
        invokeActivity(BrowserLoginIntroActivity.class);
    }

    protected void doCaptchaActivity()
    {
        invokeActivity(CaptchaActivity.class);
    }

    protected void doRunSetupWizardActivity()
    {
        if (LOCAL_LOGV) {
            Log.v("LoginServiceActivity", "Running SetupWizard with firstAccount = " + mBootstrapMode);
        }
        invokeActivity(RunSetupWizardActivity.class);
    }

    /**
     * Read from isBootstrapMode and passed on to every screen launched by invokeActivity.
     */
    protected boolean mBootstrapMode;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 1001:
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK from a 1001 launch, non-null extras are reduced to the account
                    // name plus type com.google before becoming the authenticator result, so keys
                    // such as an authtoken are left out of it; with no extras, null is set.
                    Bundle result = data != null ? data.getExtras() : null;
                    if (result != null) {
                        // transform into a login result:
                        Bundle loginResult = new Bundle();
                        loginResult.putString(AccountManager.KEY_ACCOUNT_NAME,
                                result.getString(AccountManager.KEY_ACCOUNT_NAME));
                        loginResult.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
                        result = loginResult;
                    }
                    setAccountAuthenticatorResult(result);
                }
                break;
        }
        // Every request code ends here: the child's result code and data pass through unchanged
        // and this activity finishes.
        setResult(resultCode, data);
        finish();
    }

}
