/*
 * Tracks whether the device has connectivity by listening to the connectivity-change broadcast.
 * startListening takes the current state from the active network and registers the receiver. Each
 * broadcast then updates the state and network info and posts an empty message to every registered
 * handler. stopListening unregisters the receiver and resets the state to UNKNOWN. Start and stop
 * lock the instance and the handler map has its own lock, while the getters read volatile fields
 * with no lock at all.
 */
package com.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows the connectivity broadcasts: keeps the last network info and state, and sends each
 * registered handler its message on every change.
 */
public class NetworkConnectivityListener {
    public enum State { UNKNOWN, CONNECTED, NOT_CONNECTED }

    private final Map<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();
    private Context mContext;
    /**
     * Volatile because onReceive and start/stop write it while getState reads it without a lock.
     */
    private volatile State mState = State.UNKNOWN;
    private volatile NetworkInfo mNetworkInfo;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra counts as connected; only an explicit true gives
            // NOT_CONNECTED.
            mState = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
                    ? State.NOT_CONNECTED : State.CONNECTED;
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // When the broadcast carries no network info, the active network is asked instead, and
            // that may still give null.
            mNetworkInfo = info != null ? info : activeNetwork(context);
            synchronized (mHandlers) {
                for (Map.Entry<Handler, Integer> entry : mHandlers.entrySet()) {
                    // The message carries only the handler's what code, so a handler must call
                    // getState or getNetworkInfo to learn the details.
                    entry.getKey().sendEmptyMessage(entry.getValue());
                }
            }
        }
    };

    /** Starts with the active network, as the sticky broadcast gives it. */
    public synchronized void startListening(Context context) {
        // A second start while listening is ignored, and the first context is kept because
        // stopListening must unregister through it.
        if (mContext == null) {
            mContext = context;
            mNetworkInfo = activeNetwork(context);
            // No active network, or one that is not connected, gives NOT_CONNECTED.
            mState = mNetworkInfo != null && mNetworkInfo.isConnected()
                    ? State.CONNECTED : State.NOT_CONNECTED;
            context.registerReceiver(mReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private static NetworkInfo activeNetwork(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
    }

    public synchronized void stopListening() {
        if (mContext != null) {
            mContext.unregisterReceiver(mReceiver);
            mContext = null;
            mNetworkInfo = null;
            mState = State.UNKNOWN;
        }
    }

    public void registerHandler(Handler target, int what) {
        synchronized (mHandlers) {
            // Registering a handler again replaces its what code; the lock keeps this put from
            // changing the map while onReceive iterates it.
            mHandlers.put(target, what);
        }
    }

    public void unregisterHandler(Handler target) {
        synchronized (mHandlers) {
            mHandlers.remove(target);
        }
    }

    public State getState() {
        return mState;
    }

    public NetworkInfo getNetworkInfo() {
        return mNetworkInfo;
    }
}
