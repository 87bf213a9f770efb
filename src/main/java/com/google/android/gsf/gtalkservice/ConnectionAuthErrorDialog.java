/*
 * Shows an authentication-error alert. When the user picks retry, it binds to the service and asks
 * the session for the account id from the launching intent to log in again under the given user
 * name. The negative button, back or cancel just finish the activity. The binding lasts only until
 * the login call has been made and the activity finishes.
 */
package com.google.android.gsf.gtalkservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gsf.R;
import com.google.android.gtalkservice.IGTalkService;
import com.google.android.gtalkservice.IImSession;

/**
 * ConnectionAuthErrorDialog is an Activity that shows an authentication error dialog.
 * Choosing retry binds to the GTalk service and logs the session for the given
 * account id back in; any other choice simply closes the activity.
 */
public class ConnectionAuthErrorDialog extends Activity {
    /**
     * Set to -1 when the launching intent has no accountId extra; loginSession skips the login for
     * any negative value.
     */
    private long mAccountId;
    private String mUsername;
    private IGTalkService mService = null;
    private Dialog mDialog;
    /**
     * True as soon as bindService succeeds, even before the service connects. onDestroy relies on
     * this flag because mService may still be null at that point.
     */
    private boolean mBound = false;

    private Dialog makeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.conn_auth_error_title);
        builder.setMessage(R.string.conn_auth_error_message);
        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The positive button starts a bind and leaves the activity open until the
                        // connection arrives; any other button closes it.
                        if (whichButton == Dialog.BUTTON_POSITIVE) {
                            bindService();
                        } else {
                            finish();
                        }
                    }
                };
        builder.setPositiveButton(R.string.conn_auth_error_button_retry, onClickListener);
        builder.setNegativeButton(R.string.conn_auth_error_button_cancel, onClickListener);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        return builder.create();
    }
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        mAccountId = intent.getLongExtra("accountId", -1);
        mUsername = intent.getStringExtra("username");

        if (LogTag.sDebug) {
            Log.d("GTalkService", "[ConnectionAuthErrorDialog]: mAccountId=" + mAccountId + 
                    ",mUsername=" + mUsername);
        }
        
        mDialog = makeDialog();
        mDialog.show();
    }
    
    /**
     * onStop dismisses the dialog, so it has to be shown again when the activity comes back.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        mDialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // Unbinds only once a connection has arrived; a bind still waiting for its connection is
        // left to onDestroy through mBound.
        if (mService != null) {
            unbindService(mConnection);
            mService = null;
            mBound = false;
        }
        mDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }
    
    private void bindService() {
        // Flags of 0 do not create the service, so onServiceConnected arrives only if the service
        // is already running. setPackage limits the intent to this app's own package.
        mBound = bindService(new Intent(IGTalkService.class.getName()).setPackage(getPackageName()),
                mConnection, 0);
    }
    
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = IGTalkService.Stub.asInterface(service);
            // The activity finishes whatever the login outcome, and the resulting onStop then
            // unbinds.
            loginSession();
            finish();
        }
        
        public void onServiceDisconnected(ComponentName className) {
        }
    };
    
    private void loginSession() {
        try {
            if (mService == null) {
                return;
            }

            // Without a valid account id or a non-empty user name, nothing is attempted.
            if (mAccountId < 0 || TextUtils.isEmpty(mUsername)) {
                return;
            }

            // If no session exists for that id, nothing is done and the activity still finishes.
            IImSession session = mService.getImSessionForAccountId(mAccountId);
            if (session != null) {
                session.login(mUsername, null, true);
            }
        } catch (RemoteException re) {
            Log.w("GTalkService", "[ConnectionAuthErrorDialog] login failed: " + re);
        }
    }
}
