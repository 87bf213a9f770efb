/*
 * The constructor registers a connectivity receiver and binds GoogleLoginService at once, so
 * close() must be called to undo both. Both the broadcasts and the binding lead to report(). That
 * method passes the current network state to the callback only while the service is bound, and
 * only when the state differs from the last one reported.
 */
package com.google.android.gsf.login;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.google.android.gsf.IGoogleLoginService;
import com.google.android.gsf.loginservice.GoogleLoginService;

/**
 * Binds the login service and watches the network for a setup screen. The screen hears of the
 * login service first, then of the network coming up or going down.
 */
public class NetworkMonitor {

    public interface Callback {
        void onNetworkConnected();

        void onNetworkDisconnected();

        void onGlsConnected(IGoogleLoginService gls);
    }

    private final Context mContext;
    private final Callback mCallback;
    private boolean mGlsConnected;
    /**
     * Null until the first report, so the first report after binding always goes out.
     */
    private Boolean mReported;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            report();
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mGlsConnected = true;
            mCallback.onGlsConnected(IGoogleLoginService.Stub.asInterface(service));
            // Right after onGlsConnected, tells the screen the current state, since broadcasts
            // before binding were dropped.
            report();
        }

        public void onServiceDisconnected(ComponentName name) {
            // Changes are not reported while unbound. mReported is kept, so a rebind reports only
            // a state that differs from the last one told.
            mGlsConnected = false;
        }
    };

    public NetworkMonitor(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
        context.registerReceiver(mReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        context.bindService(new Intent(context, GoogleLoginService.class), mConnection,
                Context.BIND_AUTO_CREATE);
    }

    public void close() {
        mContext.unregisterReceiver(mReceiver);
        mContext.unbindService(mConnection);
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Tells the screen of a change of the network, once the login service is bound. */
    private void report() {
        boolean connected = isNetworkConnected();
        // Example: connected is true and mReported is null, so TRUE.equals(null) is false and
        // onNetworkConnected fires, setting mReported to true. A later broadcast that is still
        // connected then matches and reports nothing.
        if (mGlsConnected && !Boolean.valueOf(connected).equals(mReported)) {
            mReported = connected;
            if (connected) {
                mCallback.onNetworkConnected();
            } else {
                mCallback.onNetworkDisconnected();
            }
        }
    }
}
