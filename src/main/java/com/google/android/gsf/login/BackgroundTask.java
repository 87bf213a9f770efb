/*
 * Runs one backend request at a time behind a progress screen and turns its reply into the
 * activity's result. dispatchAction starts a request through mBackendStub. It stores the returned
 * thread in mTaskThread and hands the request a message aimed at mHandler. The reply comes back on
 * the UI thread to onReply, which sorts it by status into success, server message, server error,
 * CAPTCHA, IO retry or cancel handlers. Losing the network cancels the running request, remembers
 * it in mNextAction and arms a 60-second reconnect timeout; reconnecting dispatches it again.
 * Finishing goes through requestFinish and onViewTimeout, which hold the result until the 3-second
 * minimum display time armed by start() has passed, unless told not to wait.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.EventLog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gsf.R;
import com.google.android.gsf.login.BackendStub.Key;
import com.google.android.gsf.login.BackendStub.Status;

/**
 * A generic setup wizard "wait" screen. It runs a backend task
 * while displaying a progress view and handles the task's reply.
 */
public abstract class BackgroundTask extends BaseActivity implements View.OnClickListener {

    /**
     * Actions that this screen is able to perform.
     */
    protected enum Action {
        /**
         * IDLE means no request is running or pending; onReply, the reconnect timeout and
         * onNetworkDisconnected reset the action fields to it, and dispatching it starts nothing.
         */
        IDLE,
        LOGIN,
        CREATE_ACCOUNT,
        RATE_PASSWORD,
        CHECK_AVAIL,
        CHECK_DOMAIN,
        GET_OAUTH_REQUEST_TOKEN,
        GET_OAUTH_ACCESS_TOKEN;
    }

    static final String TAG = "SetupWizard";

    /**
     * Handle to the running request, or null; each ...Async method sets it and only
     * cancelTaskThread clears it, and onNetworkConnected dispatches the pending action only while
     * it is null.
     */
    protected CancelableCallbackThread mTaskThread;

    /** Cancel button */
    Button mCancelButton;
    /** Whether the cancel button may cancel the task */
    boolean mCancelable = true;
    /**
     * Intent that onViewTimeout starts just before finishing; null means nothing is launched.
     */
    private Intent mLaunchIntent;
    /**
     * Count of IO-error retries made by doRetry; it goes back to zero only when the limit is
     * reached.
     */
    private int mRetryAttempts;
    private TextView mSimpleMessage;
    private TextView mVerboseMessage;

    /** Set once the minimum display time has passed */
    private boolean mTimeExpired = false;

    /**
     * Code of the message that start() posts 3000 ms ahead on mTaskEventHandler; when it arrives,
     * the minimum display time is over.
     */
    final static int TIMEOUT_MESSAGE = -100;

    /** Marks that no result has been requested yet */
    static final int NO_RESULT = -101;

    /**
     * If no reply or cancel removes the reconnect timeout within 60000 ms of a disconnect,
     * mHandler runs onNetworkFailed.
     */
    static final int RECONNECT_DELAY = 60000; // 60 seconds
    /**
     * Negative so it stays apart from reply codes, since mHandler treats every other code it
     * receives as a reply.
     */
    static final int MSG_RECONNECT_TIMEOUT = -1;
    /**
     * doRetry allows five retries; with mRetryAttempts at 0 to 4 it retries, so the sixth IO error
     * in a row ends the screen with a network error.
     */
    static final int MAX_RETRY_ATTEMPTS = 5;

    static final int ACTIVITY_REQUEST_CAPTCHA = 0;

    /**
     * What codes for the backend replies; mHandler does not check them, because any code other
     * than MSG_RECONNECT_TIMEOUT goes to onReply.
     */
    static final int MSG_LOGIN = 1;
    static final int MSG_CREATE_ACCOUNT = 4;
    static final int MSG_PASSWORD_RATING = 5;
    static final int MSG_CHECK_AVAIL = 6;
    static final int MSG_CHECK_DOMAIN = 7;

    /**
     * Event log tags passed to EventLog.writeEvent for network, CAPTCHA, IO, server and retry
     * outcomes.
     */
    static final int EVENT_NETWORK_UNRELIABLE = 205001;
    static final int EVENT_CAPTCHA_RETRY = 205002;
    static final int EVENT_IO_ERROR = 205003;
    static final int EVENT_SERVER_ERROR = 205004;
    static final int EVENT_RETRIES_EXHAUSTED = 205005;
    static final int EVENT_NO_NETWORK = 205006;

    /**
     * Result code waiting to be delivered by onViewTimeout; NO_RESULT means finishing has not been
     * requested yet.
     */
    private int mResult = NO_RESULT;

    /**
     * Action to dispatch once the network is back; onNetworkDisconnected fills it from
     * mCurrentAction.
     */
    private Action mNextAction = Action.IDLE;
    /**
     * Action currently running, IDLE when none; onNetworkDisconnected cancels and arms the
     * reconnect timeout only when this is not IDLE.
     */
    private Action mCurrentAction = Action.IDLE;

    /**
     * Last known connection state; onPause clears it, so actions dispatched afterwards are queued
     * until onNetworkConnected or a CAPTCHA retry sets it again.
     */
    private boolean mIsConnected = false;

    // Event handler for timing out
    private Handler mTaskEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TIMEOUT_MESSAGE) {
                // The flag is set before onViewTimeout runs, so a result already requested with
                // waitForTimeout true is delivered now; if no result exists yet, the next
                // requestFinish finishes at once.
                mTimeExpired = true;
                onViewTimeout();
            }
        }
    };

    // Handler for reconnection events
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECONNECT_TIMEOUT:
                    if (LOCAL_LOGV) {
                        Log.v(TAG, "Network not responding after 60s");
                    }
                    // Both the running and the pending action are dropped, so a later reconnect
                    // dispatches nothing.
                    mCurrentAction = mNextAction = Action.IDLE;
                    cancelTaskThread();
                    EventLog.writeEvent(EVENT_NETWORK_UNRELIABLE, (String) null);
                    onNetworkFailed();
                    break;
                default:
                    // When a task finishes, it posts its results in a message.
                    onReply(msg);
                    break;
            }
        }
    };

    protected void setSimpleMessage(int id) {
        mSimpleMessage.setText(id);
    }

    protected void setVerboseMessage(int id) {
        mVerboseMessage.setText(id);
    }

    protected void showErrorAndFinish(String title, String subtitle, Intent intent) {
        // RESULT_FIRST_USER marks an error exit; false finishes at once without waiting for the
        // display timer, and onViewTimeout starts the ShowErrorActivity intent just before
        // finishing.
        requestFinish(RESULT_FIRST_USER, ShowErrorActivity.createIntent(this, title, subtitle, intent), false);
    }

    protected void showErrorAndFinish(String title, String subtitle) {
        requestFinish(RESULT_FIRST_USER, ShowErrorActivity.createIntent(this, title, subtitle, null), false);
    }

    protected void showErrorAndFinish(String title, String subtitle, boolean showWifiSettings) {
        requestFinish(RESULT_FIRST_USER, ShowErrorActivity.createIntent(this, title, subtitle, showWifiSettings, null), false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The progress view is added, its widgets are looked up and start() is called only when
        // getActivityContentView() returns null.
        if (getActivityContentView() == null) {
            addContentView(R.layout.task_progress_view);

            mCancelButton = (Button) findViewById(R.id.cancel_button);
            mCancelButton.setOnClickListener(this);

            mSimpleMessage = (TextView) findViewById(R.id.simple_message);
            mVerboseMessage = (TextView) findViewById(R.id.verbose_message);

            start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (LOCAL_LOGV) {
            Log.v(TAG, "onResume(), class=" + this.toString());
        }
        requestAnyKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A paused screen counts as disconnected, so dispatchAction takes the queue-and-wait path
        // until a connection is reported again.
        mIsConnected = false;
        if (LOCAL_LOGV) {
            Log.v(TAG, "onPause(), class=" + this.toString());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the screen cancels any running request.
        cancelTaskThread();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ACTIVITY_REQUEST_CAPTCHA:
                switch (resultCode) {
                    case RESULT_OK:
                        if (LOCAL_LOGV) {
                            Log.v(TAG, "Captcha answered, retry with mNextAction=" + mNextAction
                                + "thread=" + Thread.currentThread().getId());
                        }
                        EventLog.writeEvent(EVENT_CAPTCHA_RETRY, "with action=" + mCurrentAction);

                        // The connection flag is refreshed before retrying, because it was cleared
                        // in onPause while the CAPTCHA screen was in front.
                        mIsConnected = hasNetworkConnection();
                        onRetry();
                        break;

                    // A cancelled or failed CAPTCHA is only logged; no retry is made and the
                    // screen stays as it is.
                    default:
                        if (LOCAL_LOGV) {
                            Log.v(TAG, "Captcha failed with resultCode = " + resultCode);
                        }
                        break;
                }
                break;

            default:
                Log.e(TAG, "Unknown request: " + requestCode);
                break;
        }
    }

    @Override
    public void onNetworkConnected() {
        super.onNetworkConnected();
        if (LOCAL_LOGV) {
            Log.v(TAG, "Network came up with currentaction=" + mCurrentAction + " nextAction="
                + mNextAction + " mTaskThread=" + mTaskThread);
        }
        mIsConnected = true;
        // Dispatching only when no request is running keeps a reconnect from starting a second
        // request; with mNextAction IDLE, nothing is sent.
        if (mTaskThread == null) {
            dispatchAction(mNextAction);
        }
    }

    @Override
    public void onNetworkDisconnected() {
        super.onNetworkDisconnected();
        if (LOCAL_LOGV) {
            Log.v(TAG, "Network went down with currentaction=" + mCurrentAction +
                " nextAction=" + mNextAction);
        }
        mIsConnected = false;
        if (mCurrentAction != Action.IDLE) {
            // The cancel must come before the timeout is posted, because cancelTaskThread removes
            // MSG_RECONNECT_TIMEOUT and the reverse order would delete the timeout just armed.
            cancelTaskThread();
            mHandler.sendMessageDelayed(mHandler.obtainMessage(
                    MSG_RECONNECT_TIMEOUT), RECONNECT_DELAY);
            // The interrupted action moves to mNextAction so onNetworkConnected can dispatch it
            // again; for example, a LOGIN that is cut off leaves mNextAction LOGIN and
            // mCurrentAction IDLE.
            mNextAction = mCurrentAction;
            mCurrentAction = Action.IDLE;
        }
    }

    protected void cancelTaskThread() {
        if (mTaskThread != null) {
            mTaskThread.cancel();
            mTaskThread = null;
            // Removing the reconnect timeout here means any reply or cancel stops a pending
            // network-failure exit; it is skipped when no thread is set.
            mHandler.removeMessages(MSG_RECONNECT_TIMEOUT);
        }
    }

    @Override
    protected void hideDialogs() {
        super.hideDialogs();
    }

    private void onRetry() {
        if (LOCAL_LOGV) {
            Log.v(TAG, "Retry...");
        }
        // A retry reuses start(), which also restarts the 3-second display timer.
        start();
    }

    private boolean doRetry() {
        boolean retry;
        // Retries 1 to 5 increment the counter and start again; when the counter is already 5, it
        // is reset and onRetriesExhausted ends the screen.
        if (mRetryAttempts < MAX_RETRY_ATTEMPTS) {
            if (LOCAL_LOGV) {
                Log.v(TAG, "Retry #" + mRetryAttempts);
            }
            mRetryAttempts += 1;
            onRetry();
            retry = true;
        } else {
            if (LOCAL_LOGV) {
                Log.v(TAG, "Maximum retries reached");
            }
            // The reset gives a later round of errors the full five retries again.
            mRetryAttempts = 0;
            onRetriesExhausted();
            retry = false;
        }
        return retry;
    }

    /**
     * Finishes the activity with the requested result once the
     * minimum display time has passed and a result has been requested.
     */
    protected void onViewTimeout() {
        // Both conditions must hold: requestFinish sets the result and the display timer sets
        // mTimeExpired, so whichever comes last finishes the activity.
        if (mTimeExpired && mResult != NO_RESULT) {
            if (mLaunchIntent != null) {
                // The launch intent is started before finish(), so the next screen, such as the
                // error page, follows this one.
                startActivity(mLaunchIntent);
            }
            setResult(mResult);
            mTaskEventHandler.removeMessages(TIMEOUT_MESSAGE);
            mLaunchIntent = null;
            // Clearing the result turns repeated calls into no-ops until another requestFinish.
            mResult = NO_RESULT;
            finish();
        }
    }

    /**
     * Show a network error and finish.
     */
    private void showNetworkErrorAndFinish() {
        String title;
        String subtitle;
        // With no connection at all, the error screen also offers Wi-Fi settings; with a
        // connection, it reports the network as unreliable.
        boolean noNetwork = !hasNetworkConnection();
        if (noNetwork) {
            EventLog.writeEvent(EVENT_NO_NETWORK, (String) null);
            title = getString(R.string.no_network);
            subtitle = getString(R.string.no_network_help);
        } else {
            EventLog.writeEvent(EVENT_NETWORK_UNRELIABLE, (String) null);
            title = getString(R.string.network_unreliable);
            subtitle = getString(R.string.network_unreliable_help);
        }
        showErrorAndFinish(title, subtitle, noNetwork);
    }

    /**
     * Handle case where the network does not reconnect after 60s. This method
     * is called on the UI thread.
     */
    protected void onNetworkFailed() {
        showNetworkErrorAndFinish();
    }

    /**
     * Handle case where retries are exhausted. This method is called on the UI
     * thread.
     */
    protected void onRetriesExhausted() {
        EventLog.writeEvent(EVENT_RETRIES_EXHAUSTED, (String) null);
        showNetworkErrorAndFinish();
    }

    /**
     * Handle server error. This method is called on the UI thread.
     *
     * @param status Status code to be handled.
     * @param result Message object
     */
    protected void onReplyServerError(Status status, Message result) {
        EventLog.writeEvent(EVENT_SERVER_ERROR, (String) null);
        showErrorAndFinish(getString(R.string.server_error),
                getString(R.string.server_error_help));
    }

    /**
     * Handle IO error. This method is called on the UI thread.
     *
     * @param status Status code to be handled.
     * @param result Message object
     */
    protected void onReplyIoError(Status status, Message result) {
        // Only logs; onReply calls doRetry after this, so an override still gets the retry.
        EventLog.writeEvent(EVENT_IO_ERROR, "status=" + status);
    }

    /**
     * Handle CAPTCHA required. This method is called on the UI
     * thread.
     *
     * @param status Status code to be handled.
     * @param message Reply message object.
     */
    protected void onReplyCaptchaRequired(Status status, Message message) {
        Intent challengeIntent = new Intent();
        challengeIntent.setClass(this, CaptchaActivity.class);
        // The CAPTCHA result comes back in onActivityResult under ACTIVITY_REQUEST_CAPTCHA, which
        // retries on RESULT_OK.
        startActivityForResult(challengeIntent, ACTIVITY_REQUEST_CAPTCHA);
    }

    /**
     * Records the result and finishes the activity, either right away or
     * once the minimum display time has passed.
     *
     * @param result Result code which should be returned.
     * @param launch An optional intent that should be started after this
     *        activity completes.
     * @param waitForTimeout Wait for the display timeout before finishing.
     */
    protected void requestFinish(int result, Intent launch, boolean waitForTimeout) {
        mResult = result;
        mLaunchIntent = launch;
        // Without waiting, the timer is marked expired so onViewTimeout finishes at once; with
        // waiting, a request made 1 s after start() finishes when TIMEOUT_MESSAGE arrives at 3 s.
        if (!waitForTimeout) {
            mTimeExpired = true;
        }
        onViewTimeout();
    }

    @Override
    public void start() {
        super.start();
        mTaskEventHandler.removeMessages(TIMEOUT_MESSAGE);
        // The earlier timer is removed first, so each start() gives a fresh 3000 ms minimum
        // display time.
        mTaskEventHandler
                .sendMessageDelayed(mTaskEventHandler.obtainMessage(TIMEOUT_MESSAGE), 3000);
    }

    public void onCancel() {
        // Finishes at once with RESULT_CANCELED and no launch intent.
        requestFinish(RESULT_CANCELED, null, false);
    }

    public void onClick(View v) {
        // When mCancelable is false, clicks on the cancel button do nothing.
        if (v == mCancelButton && mCancelable) {
            onCancel();
        }
    }

    /**
     * Called for replies carrying a server error message. Subclasses
     * are expected to handle these; the default finishes the activity.
     *
     * @param status The status code returned from the server
     * @param result The reply message
     */
    public void onReplyServerMessage(final Status status, Message result) {
        Log.e(TAG, "** Class " + this + " should handle reply: " + result.what);
        // Waits for the display timer before finishing with RESULT_FIRST_USER.
        requestFinish(RESULT_FIRST_USER, null, true);
    }

    private String getDomain(String username) {
        int atIndex = TextUtils.indexOf(username, "@");
        String domain;
        if (atIndex != -1) {
            domain = TextUtils.substring(username, atIndex + 1, username.length());
        } else {
            domain = null;
        }
        return domain;
    }

    private String generateMissingAppMessage() {
        // mUserData must hold a String array under the APPS key and a String under USERNAME.
        String[] apps = ((String[])mUserData.get(Key.APPS.getWire()));
        String email = (String) mUserData.get(Key.USERNAME.getWire());
        String domain = getDomain(email);
        boolean unverified = false;
        String appList = "";
        for (int i = 0; i < apps.length; i++) {
            final String appName;
            final String appLabel = apps[i];
            // Known tokens become localized app names; an unknown token is logged and shown as it
            // is.
            if (appLabel.equals("cl")) {
                appName = getString(R.string.calendar);
            } else if (appLabel.equals("mail")) {
                appName = getString(R.string.email);
            } else if (appLabel.equals("talk")) {
                appName = getString(R.string.talk);
            } else if (appLabel.equals("_LOGIN")) {
                // _LOGIN stops the loop and switches to the inactive-domain message, so the
                // appList built so far goes unused.
                unverified = true;
                break;
            } else {
                Log.w(TAG, "Unknown app token for MISSING_APPS: " + appLabel);
                appName = appLabel;
            }

            appList += appName;
            // Commas go only between entries; for example, cl and mail give the calendar and email
            // names joined by ", ".
            if (i != apps.length - 1) {
                appList += ", ";
            }
        }

        final String message;
        if (unverified) {
            String str = getResources().getString(R.string.inactive_domain);
            message = TextUtils.expandTemplate(str, domain).toString();
        } else {
            // All app names are joined into a single template argument.
            String str = getResources().getQuantityString(
                    R.plurals.error_missing_apps_plurals, apps.length);
            // The plural form is chosen by the number of tokens, and all names fill the first
            // template slot with the domain in the second.
            message = TextUtils.expandTemplate(str, appList, domain).toString();
        }
        return message;
    }

    /**
     * Get a localized message for a server reply status.
     *
     * @param status Status code returned from the server
     * @return The message to show
     */
    protected String getReplyMessage(Status status) {
        String message;
        switch (status) {
            case BAD_USERNAME:
                message = getResources().getString(R.string.error_bad_username);
                break;

            case BAD_PASSWORD:
                message = getResources().getString(R.string.error_bad_password);
                break;

            case USERNAME_UNAVAILABLE:
                message = getResources().getString(R.string.error_username_unavailable);
                break;

            case ALREADY_HAS_GMAIL:
                message = getResources().getString(R.string.account_already_has_gmail);
                break;

            case NOT_LOGGED_IN:
                message = getResources().getString(R.string.error_not_logged_in);
                break;

            case ACCOUNT_DISABLED:
                message = getResources().getString(R.string.error_account_disabled);
                break;

            case MISSING_APPS:
                message = generateMissingAppMessage();
                break;

            case NO_GMAIL:
                message = getResources().getString(R.string.doesnt_use_gmail);
                break;

            case LOGIN_FAIL:
                String detail = (String) mUserData.get(Key.DETAIL.getWire());
                // A LOGIN_FAIL whose DETAIL is "NotVerified" gets the unverified-account text; any
                // other or missing detail gets the generic login failure.
                if (detail != null && detail.equals("NotVerified")) {
                    message = getResources().getString(R.string.error_account_not_verified);
                } else {
                    message = getResources().getString(R.string.error_login_failed);
                }
                break;

            default:
                Log.e(TAG, "Unknown status: " + status.toString());
                // Statuses without a case here, such as DELETED_GMAIL, yield "Internal Error: "
                // followed by the status name.
                message = "Internal Error: " + status.toString();
                break;
        }
        return message;
    }

    /**
     * Called on the UI thread with the reply of every action. Dispatches
     * to onReplySuccess, onReplyCaptchaRequired(), etc. by status.
     *
     * @param result The reply message
     */
    private void onReply(Message result) {
        // A reply ends the request: both actions are reset and the thread handle is dropped, which
        // also removes the reconnect timeout.
        mCurrentAction = Action.IDLE;
        mNextAction = Action.IDLE;
        cancelTaskThread();

        // The status arrives as the enum name under Key.STATUS.name() in the message data;
        // Status.valueOf throws if it is missing or is not a Status name.
        Status status = Status.valueOf(result.getData().getString(Key.STATUS.name()));

        if (LOCAL_LOGV) {
            Log.i(TAG, "onReply() - status = " + status);
        }
        switch (status) {
            case BAD_USERNAME:
            case BAD_PASSWORD:
            case ALREADY_HAS_GMAIL:
            case USERNAME_UNAVAILABLE:
            case NOT_LOGGED_IN:
            case ACCOUNT_DISABLED:
            case DELETED_GMAIL:
            case NO_GMAIL:
            case LOGIN_FAIL:
            case MISSING_APPS:
                // Replies that carry a user-facing server message; subclasses handle them, and the
                // default finishes with an error result.
                onReplyServerMessage(status, result);
                break;

            case SUCCESS:
                onReplySuccess(status, result);
                break;

            case CAPTCHA:
                onReplyCaptchaRequired(status, result);
                break;

            case REQUEST_DENIED:
            case BAD_REQUEST:
            case SERVER_ERROR:
            case CANCELLED:
            case DMAGENT:
            case OAUTH_MIGRATION_REQUIRED:
                onReplyServerError(status, result);
                break;

            // IO error
            case NETWORK_ERROR:
            case SOCKET_TIMEOUT:
                onReplyIoError(status, result);
                // IO errors retry automatically through doRetry until MAX_RETRY_ATTEMPTS is
                // reached.
                doRetry();
                break;

            case OAUTH_DENIED_BY_USER:
                // A user refusing OAuth ends the screen as cancelled, after the display timer.
                requestFinish(RESULT_CANCELED, null, true);
                break;

            default:
                Log.e(TAG, "Unknown status: " + status.toString());
                break;
        }
    }

    private void loginAsync() {
        if (LOCAL_LOGV) {
            Log.v(TAG, "Logging in...");
        }
        // The stub returns the worker thread and later posts its reply as this MSG_LOGIN message
        // to mHandler, which routes it to onReply.
        mTaskThread =
                mBackendStub.login(mUserData, mHandler.obtainMessage(MSG_LOGIN));
    }

    private void createAccountAsync() {
        if (LOCAL_LOGV) {
            Log.v(TAG, "Creating account...");
        }


        getContentResolver();
        mTaskThread = mBackendStub.createAccount(this, mUserData,
                mHandler.obtainMessage(MSG_CREATE_ACCOUNT));
    }

    private void ratePasswordAsync() {
        if (LOCAL_LOGV) {
            Log.v(TAG, "Rate password...");
        }


        getContentResolver();
        mTaskThread = mBackendStub.ratePassword(this, mUserData,
                mHandler.obtainMessage(MSG_PASSWORD_RATING));
    }

    private void checkAvailableAsync() {
        if (LOCAL_LOGV) {
            Log.v(TAG, "Checking username availability...");
        }


        getContentResolver();
        mTaskThread = mBackendStub.checkLoginName(this, mUserData,
                mHandler.obtainMessage(MSG_CHECK_AVAIL));
    }

    private void checkDomainAsync() {
        if (LOCAL_LOGV) {
            Log.v(TAG, "Checking enterprise domain...");
        }


        getContentResolver();
        mTaskThread = mBackendStub.checkDomainIsSAML(this, mUserData,
                mHandler.obtainMessage(MSG_CHECK_DOMAIN));
    }

    private void getOAuthRequestTokenAsync() {
        if (LOCAL_LOGV) {
            Log.v(TAG, "Getting new request token...");
        }


        getContentResolver();
        // A plain obtainMessage() has what code 0, which mHandler still treats as a reply.
        mTaskThread = mBackendStub.getOAuthRequestToken(this, mUserData,
                mHandler.obtainMessage());
    }

    private void getOAuthAccessTokenAsync() {
        if (LOCAL_LOGV) {
            Log.v(TAG, "Getting access token token...");
        }


        getContentResolver();
        mTaskThread = mBackendStub.getOAuthAccessToken(this, mUserData,
                mHandler.obtainMessage());
    }

    protected void dispatchAction(Action action) {
        // Empty user data only logs a warning; the action is still attempted.
        if (mUserData.size() == 0 && action != Action.IDLE) {
            Log.e(TAG, "*** Userdata is empty! Action '" + action + "' may fail.");
        }
        // Set before the connection check, so onNetworkDisconnected sees a non-IDLE action, moves
        // it to mNextAction and arms the reconnect timeout.
        mCurrentAction = action;
        if (!mIsConnected) {
            onNetworkDisconnected();
            return;
        }
        if (LOCAL_LOGV) {
            Log.v(TAG, "Network appears to be available, dispatching action " + action);
        }
        switch (action) {
            case LOGIN:
                loginAsync();
                break;
            case CREATE_ACCOUNT:
                createAccountAsync();
                break;
            case RATE_PASSWORD:
                ratePasswordAsync();
                break;
            case CHECK_AVAIL:
                checkAvailableAsync();
                break;
            case CHECK_DOMAIN:
                checkDomainAsync();
                break;
            case IDLE:
                // IDLE starts no request and leaves mTaskThread as it was.
                if (LOCAL_LOGV) {
                    Log.v(TAG, "doing idle state");
                }
                break;
            case GET_OAUTH_REQUEST_TOKEN:
                getOAuthRequestTokenAsync();
                break;
            case GET_OAUTH_ACCESS_TOKEN:
                getOAuthAccessTokenAsync();
                break;
            default:
                if (LOCAL_LOGV) {
                    Log.e(TAG, "Internal error in dipatchAction(): unknown action " + action);
                }
                break;
        }
    }

    /**
     * Method that is invoked when an action has completed
     * successfully. Implementing activities determine how to
     * proceed depending on their 'Action'.
     *
     * @param status Status code returned from the server
     * @param result Reply message
     */
    protected abstract void onReplySuccess(Status status, Message result);

}
