/*
 * Finishes sign-in by saving the login data it was handed through the login service, then moves
 * through a chain of follow-up screens one at a time: location sharing, backup consent, account
 * sync settings and the sync intro. Setup is reported complete only after that chain ends.
 * tryLaunch does nothing until onGlsConnected has set mLoginDataSaved. Each step records the next
 * State in mState and then either starts a screen for a result and stops, or falls through to the
 * next case. onActivityResult calls tryLaunch again for each known request code, so the chain
 * resumes from mState. Without "loginData" in the intent, only the first-run location screen can
 * appear before setup completes.
 */
package com.google.android.gsf.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gsf.IGoogleLoginService;
import com.google.android.gsf.LoginData;
import com.google.android.gsf.R;

public class CloseAndLaunchActivity extends BaseActivity {
    /**
     * Steps in the order tryLaunch visits them; mState holds the step whose screen was last
     * started, so the next call resumes after it.
     */
    private enum State {
        START,
        LOCATION_SHARING,
        BACKUP_CONSENT,
        SHOW_ACCOUNT_SETTINGS,
        DONE
    }

    private TextView mPrimaryMessage;
    private View mNextButton;
    /**
     * Guards onKeyboardClosed so that hiding the window and retrying the launch happen at most
     * once.
     */
    private boolean mKeyboardClosed = false;
    /**
     * Gate for tryLaunch: set once onGlsConnected has run, whether or not an account was written,
     * so no follow-up screen starts before the save attempt.
     */
    private boolean mLoginDataSaved = false;
    private State mState = State.START;
    private LoginData mLoginData;
    /**
     * True only when the intent carried "loginData"; backup consent, account settings, the sync
     * intro and startSync all depend on it.
     */
    private boolean mLoginCompleted = false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mLoginData = getIntent().getParcelableExtra("loginData");
        mLoginCompleted = (mLoginData != null);

        // Layout and the first tryLaunch happen only on a fresh start; after recreation
        // mPrimaryMessage and mNextButton stay null, which is why onActivityResult checks
        // mNextButton.
        if (icicle == null) {
            setPersistent(true);
            addContentView(R.layout.close_and_launch_activity);

            mPrimaryMessage = (TextView) findViewById(R.id.primary_message_label);
            mNextButton = findViewById(R.id.next_button);
            setDefaultButton(mNextButton, true);

            String title = getIntent().getStringExtra("primaryMessage");
            if (title != null) {
                mPrimaryMessage.setText(title);
            }
            // If the activity is already visible here, onKeyboardClosed will not later hide it and
            // retry the launch.
            mKeyboardClosed = isActivityVisible();

            // Launches nothing unless mLoginDataSaved is already true; otherwise onGlsConnected
            // starts the chain.
            tryLaunch();
        }
    }

    @Override
    public void onGlsConnected(IGoogleLoginService gls) {
        super.onGlsConnected(gls);

        try {
            if (mLoginData != null) {
                // Saves at most once per instance, and only when the static flags say the account
                // is new or no restore is requested.
                if (!mLoginDataSaved
                        && (BaseActivity.isNewAccount || !BaseActivity.doRestore)) {
                    gls.saveNewAccount(mLoginData);
                    if (LOCAL_LOGV) Log.v("SetupWizard", "Account info saved");
                } else {
                    if (LOCAL_LOGV) Log.v("SetupWizard", "Not saving new account info");
                }
            }
            // Set even when nothing was written so the chain can proceed; a RemoteException leaves
            // it false and the chain does not advance.
            mLoginDataSaved = true;
            tryLaunch();
        } catch (RemoteException e) {
            Log.e("SetupWizard", "GLS died. Account not saved");
        }
    }

    @Override
    protected void onKeyboardClosed() {
        super.onKeyboardClosed();

        // Runs only the first time, and only if onCreate did not already mark the keyboard closed.
        if (!mKeyboardClosed) {
            mKeyboardClosed = true;
            setVisible(false);
            tryLaunch();
        }
    }

    /**
     * Example with login completed, not first run and no backup: START sets LOCATION_SHARING and
     * falls through, no backup skips LOCATION_SHARING, then BACKUP_CONSENT sets
     * SHOW_ACCOUNT_SETTINGS and calls maybeShowAccountSettings, which ends the call.
     */
    private void tryLaunch() {
        if (LOCAL_LOGV) {
            Log.v("SetupWizard", "CloseAndLaunchActivity.tryLaunch with state: " + mState
                    + ", mLoginCompleted " + mLoginCompleted
                    + ", isFirstGoogleAccount " + isFirstGoogleAccount()
                    + ", isFirstRun " + isFirstRun());
        }
        if (mLoginDataSaved) {
            switch (mState) {
                case START:
                    mState = State.LOCATION_SHARING;
                    if (isFirstRun()) {
                        startActivityForResult(
                                new Intent(this, LocationSharingActivity.class),
                                6);
                        break;
                    } // else, fall through
                case LOCATION_SHARING:
                    // Consent is offered only with an existing backup and a completed first Google
                    // account login; if no activity handles the action, the catch lets control
                    // fall into BACKUP_CONSENT with mState already set.
                    if (backupExists()) {
                        mState = State.BACKUP_CONSENT;
                        if (mLoginCompleted && isFirstGoogleAccount()) {
                            try {
                                Intent intent = new Intent("android.intent.action.BACKUP_CONSENT");
                                intent.putExtra("firstRun", isFirstRun());
                                intent.putExtra("EXTRA_ACCOUNT_WAS_NEWLY_CREATED",
                                        getIntent().getBooleanExtra(
                                                "EXTRA_ACCOUNT_WAS_NEWLY_CREATED", false));
                                startActivityForResult(intent, 7);
                                break;
                            } catch (ActivityNotFoundException e) {
                                Log.w("SetupWizard", "Could not launch backup consent... skipping");
                                // just continue
                            }
                        }
                    } // else, fall through
                case BACKUP_CONSENT:
                    mState = State.SHOW_ACCOUNT_SETTINGS;
                    if (mLoginCompleted) {
                        // maybeShowAccountSettings either starts request 8 or calls
                        // onActivityResult(8) directly, which re-enters tryLaunch at
                        // SHOW_ACCOUNT_SETTINGS before this break is reached.
                        maybeShowAccountSettings();
                        break;
                    } // else fall through
                case SHOW_ACCOUNT_SETTINGS:
                    mState = State.DONE;
                    if (mLoginCompleted) {
                        startActivityForResult(
                                new Intent(this, SyncIntroActivity.class),
                                5);
                        break;
                    } // else, fall through
                // Reached once every earlier step has been shown or skipped; persistence is
                // cleared before setup is reported complete.
                case DONE:
                    // finally do the launch
                    setPersistent(false);
                    if (mLoginCompleted) {
                        startSync(isFirstGoogleAccount());
                    }
                    onSetupComplete(true);
                    break;
            }
        }
    }
    /**
     * For a later Google account, finds the matching com.google account on the device and opens
     * its sync settings; the first account, or no match, gets a synthetic OK result for request 8
     * so tryLaunch continues at once.
     */
    private void maybeShowAccountSettings() {
        if (!isFirstGoogleAccount()) {
            if (LOCAL_LOGV) Log.v("SetupWizard", "Showing sync settings since this isn't the first account");
            AccountManager am = AccountManager.get(this);
            Account[] accounts = am.getAccounts();
            String username = (String) mUserData.get(BackendStub.Key.USERNAME.getWire());

            // An enterprise username without "@" gets "@" and the stored enterprise domain
            // appended so it can match the device account name.
            if ("true".equalsIgnoreCase((String)
                        mUserData.get(BackendStub.Key.ACCOUNT_TYPE_ENTERPRISE.getWire()))
                    && !username.contains("@")) {
                username = username + "@" + mUserData.get(BackendStub.Key.ENTERPRISE_DOMAIN_NAME.getWire());
            }
            for (int i = 0; i < accounts.length; i++) {
                if (accounts[i].name.equals(username) && "com.google".equals(accounts[i].type)) {
                    Intent intent = new Intent("android.settings.ACCOUNT_SYNC_SETTINGS_ADD_ACCOUNT");
                    if (LOCAL_LOGV) {
                        Log.i("SetupWizard", "starting account settings on account: " + accounts[i]);
                    }
                    intent.putExtra("account", accounts[i]);
                    startActivityForResult(intent, 8);
                    return;
                }
            }
            onActivityResult(8, RESULT_OK, new Intent());
            return;
        }

        // First Google account: skip the account settings and send a fake result.
        if (LOCAL_LOGV) Log.v("SetupWizard", "Not running sync settings since this is the first account");
        onActivityResult(8, RESULT_OK, new Intent());
    }

    /**
     * Asks the backup enabler service to switch backup on or off; returns false when the service
     * could not be started, so true means consent was given and the service was found.
     */
    protected boolean enableBackup(boolean consented) {
        Intent bI = new Intent("com.google.android.backup.BackupEnabler");
        bI.putExtra("BACKUP_ENABLE", consented);
        try {
            if (startService(bI) == null) {
                Log.w("SetupWizard", "Could not enable backup");
                consented = false;
            }
        } catch (ActivityNotFoundException ex) {
            Log.w("SetupWizard", "Could not enable backup " + ex);
            consented = false;
        }
        return consented;
    }

    @Override
    protected void onActivityResult(int activity, int result, Intent intent) {
        // mNextButton is null when the activity was recreated from saved state.
        if (mNextButton != null) {
            mNextButton.setEnabled(true);
        }

        switch (activity) {
            // Result codes are ignored for every other known request. Returning from backup
            // consent (7) enables backup only if the user agreed.
            case 7:
                Log.i("SetupWizard", "Provisioning backup manager");
                // The enableBackup result is ignored; the chain continues through tryLaunch like
                // the other codes.
                enableBackup(result == RESULT_OK);
                // fall-through
            case 2:
            case 3:
            case 5:
            case 6:
            case 8:
                tryLaunch();
                break;
            // Unknown request codes are logged with a stack trace and passed to the base class;
            // the chain does not advance.
            default:
                Log.e("SetupWizard", "Unknown activity result " + result, new RuntimeException());
                super.onActivityResult(activity, result, intent);
        }
    }
}
